/*
 * Each mode pairs two settings: whether partial results are requested and analysed, and how many
 * words a heard sentence may have beyond the matched hotword's own words. For example, the short
 * modes allow 3 extra words and the long one allows 99.
 */
package com.teltavio.jarvis.home.common.hotword;

public enum Reactivity {
    FAST_DETECTION_IN_LONG_SENTENCE(true,99),
    FAST_DETECTION_IN_A_SHORT_SENTENCE(true,3),
    FAST_DETECTION_IN_A_VERY_SHORT_SENTENCE(true,1),
    NORMAL_DETECTION_IN_A_SHORT_SENTENCE(false,3),
    NORMAL_DETECTION_IN_A_VERY_SHORT_SENTENCE(false,1);

    private int maxSentenceSize;
    private boolean isFastDetection;

    Reactivity(boolean isFastDetection, int maxSize) {
        this.isFastDetection = isFastDetection;
        this.maxSentenceSize = maxSize;
    }

    public int getMaxSentenceSize() {
        return maxSentenceSize;
    }

    public boolean isFastDetection() {
        return isFastDetection;
    }
}
