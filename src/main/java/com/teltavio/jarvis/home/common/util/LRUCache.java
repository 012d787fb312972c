package com.teltavio.jarvis.home.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * LinkedHashMap-based generic LRU cache.
 *
 * @param <K> - the class type for the keys identifying the elements in the cache
 * @param <V> - the class for type for the cached values
 */
public class LRUCache<K, V> {
    /**
     * Use this constant if you do not want to limit the entries in your cache.
     */
    public static final int NO_LIMIT = -1;
    private static final float hashTableLoadFactor = 0.75f;
    private int cacheSize;
    private Map<K, V> map;

    // statistic data
    private int statMaxSize = 0;
    private int statNbOfMatch = 0;
    private int statNbOfCall = 0;


    public LRUCache(int cacheSize) {
        this(cacheSize, false);
    }

    /**
     * Creates a last-recently-used cache with the specified size.
     *
     * @param cacheSize    - the maximum number of entries that will be kept in this cache.
     * @param isThreadSafe whether multiple threads will access the cache concurrently.
     */
    public LRUCache(int cacheSize, boolean isThreadSafe) {
        this.cacheSize = cacheSize;
        // Sized so cacheSize entries never trigger a rehash: 100 gives ceil(133.33) + 1 = 135.
        int hashTableCapacity = (int) Math.ceil(cacheSize / hashTableLoadFactor) + 1;
        // accessOrder true means get() moves an entry to the end, so the eldest is the least
        // recently accessed.
        map = new LinkedHashMap<K, V>(hashTableCapacity, hashTableLoadFactor, true) {
            // (an anonymous inner class)
            private static final long serialVersionUID = 1;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // A cacheSize of 0 or NO_LIMIT (-1) disables eviction. Each put removes at most
                // one eldest entry.
                boolean result = LRUCache.this.cacheSize > 0 && size() > LRUCache.this.cacheSize;
                if (result) {
                    removeEntry(eldest); // action to execute just before eldest entry is
                }
                return result;       // removed for the map.
            }
        };

        if (isThreadSafe) {
            // Only single calls become atomic. Iterating the views from getKeys() or getValues()
            // still needs the map's lock.
            map = Collections.synchronizedMap(map);
        }
    }

    /**
     * Function to implement to do an action
     * just before the eldest entry is removed for the map
     * if the cache is full
     */
    protected void removeEntry(Map.Entry<K, V> eldest) {
        // default implementation does nothing
    }

    /**
     * Removes entry associated with key
     */
    public void remove(K key) {
        map.remove(key);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /**
     * Also refreshes the key's recency. A key mapped to null counts as a miss.
     */
    public V get(K key) {
        statNbOfCall++;
        V result = map.get(key);
        if (result != null) {
            statNbOfMatch++;
        }
        return result;
    }

    public void put(K key, V val) {
        map.put(key, val);

        // High-water mark of entries since creation or the last clear().
        statMaxSize = Math.max(map.size(), statMaxSize);
    }

    public void clear() {
        map.clear();

        statMaxSize = 0;
        statNbOfMatch = 0;
        statNbOfCall = 0;
    }

    public int usedEntries() {
        return map.size();
    }

    /**
     * Live view backed by the map, unlike getAll(), which copies the entry list.
     */
    public Set<K> getKeys() {
        return map.keySet();
    }

    public Collection<V> getValues() {
        return map.values();
    }

    public Collection<Map.Entry<K, V>> getAll() {
        return new ArrayList<Map.Entry<K, V>>(map.entrySet());
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public int getStatMaxSize() {
        return statMaxSize;
    }

    public int getStatNbOfMatch() {
        return statNbOfMatch;
    }

    public int getStatNbOfCall() {
        return statNbOfCall;
    }

    /**
     * Takes effect on later puts only. Shrinking evicts nothing now, and each later put removes
     * just one eldest entry.
     */
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

}
