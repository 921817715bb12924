// Stand-in for the Firebase JobDispatcher's Trigger (the library is not served by any registry):
// an execution window, in seconds from scheduling (or from the end of the previous run).
package com.firebase.jobdispatcher;

public final class Trigger {
    private final int windowStart;
    private final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }

    public int getWindowStart() {
        return windowStart;
    }

    public int getWindowEnd() {
        return windowEnd;
    }
}
