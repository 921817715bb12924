// Stand-in for the Firebase JobDispatcher's Trigger (the library is not served by any registry):
// an execution window, in seconds from scheduling (or from the end of the previous run). A job
// runs at the window's start, so only the start is kept.
package com.firebase.jobdispatcher;

public final class Trigger {
    private final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }

    public int getWindowStart() {
        return windowStart;
    }
}
