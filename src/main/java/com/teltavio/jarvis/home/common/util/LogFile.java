/*
 * Appends lines of the form "time | component | message" to one app-private file while the static
 * active flag is set. All instances share one static writer, each tagging lines with its own
 * component name. write() also sends each message to logcat, opens the writer lazily in append
 * mode and flushes every line. close() and delete() are static synchronized and write() locks
 * LogFile.class, so all three use the same monitor and never interleave.
 */
package com.teltavio.jarvis.home.common.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile {
    /**
     * The shared formatter is only used inside the LogFile.class lock.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final static String FILENAME = "JarvisHome.log";
    /**
     * False until setActive(true), and while false write() does nothing.
     */
    private static boolean active;
    private static BufferedWriter stream;
    private Context context;
    private String component;

    public LogFile(Context context, String component) {
        this.context = context;
        this.component = component;
    }

    public static void setActive(boolean val) {
        active = val;
    }

    public static boolean isActive() {
        return active;
    }

    public void write(String s) {
        if (active) {
            try {
                Log.i(component, s);
                synchronized (LogFile.class) {
                    if (stream == null) {
                        try {
                            // Opened on the first write after startup or close(); if opening fails
                            // it stays null and the next write tries again.
                            stream = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(FILENAME, Context.MODE_APPEND)));
                        } catch (IOException exc) {
                            stream = null;
                        }
                    }
                    if (stream != null) {
                        stream.write(sdf.format(new Date()) + " | ");
                        stream.write(component + " | " + s + "\n");
                        stream.flush();
                    }
                }
            } catch (Exception exc) {
            }
        }
    }

    public static synchronized void close() {
        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (Exception e) {
            }
        }
    }

    public static InputStream openInputStream(Context context) throws FileNotFoundException, UnsupportedEncodingException {
        return context.openFileInput(FILENAME);
    }

    public static synchronized void delete(Context context) {
        // Closing first releases the writer, so the next write opens a fresh file.
        close();
        context.deleteFile(FILENAME);
    }

}
