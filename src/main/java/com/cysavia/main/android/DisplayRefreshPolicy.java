package com.cysavia.main.android;

/**
 * The game's refresh policy: it keeps the display's current resolution and runs at most at
 * MAX_REFRESH_RATE.
 */
final class DisplayRefreshPolicy {
    static final float MAX_REFRESH_RATE = 60f;
    /**
     * Reported rates are not exact, so 60.0001 Hz counts as 60.
     */
    private static final float TOLERANCE = 0.01f;

    private DisplayRefreshPolicy() {}

    /**
     * Among the modes of the current physical size, the index of the one with the highest rate
     * not above the cap; -1 when there is none, which keeps the current mode.
     */
    static int selectMode(int width, int height, int[] widths, int[] heights, float[] refreshRates) {
        int selected = -1;
        for (int index = 0; index < refreshRates.length; index++) {
            if (widths[index] != width || heights[index] != height
                    || refreshRates[index] > MAX_REFRESH_RATE + TOLERANCE) continue;
            if (selected < 0 || refreshRates[index] > refreshRates[selected]) selected = index;
        }
        return selected;
    }

    /**
     * A positive rate not above the cap is kept; anything else, 0 and NaN included, gives the cap.
     */
    static float capRefreshRate(float rate) {
        return rate > 0f && rate <= MAX_REFRESH_RATE ? rate : MAX_REFRESH_RATE;
    }
}
