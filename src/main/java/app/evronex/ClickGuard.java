/*
 * Debounces taps across the whole process with one shared timestamp.
 */
package app.evronex;

import android.os.SystemClock;

/**
 * Debounces the floating window's taps: a tap within 800 ms of the previous one is a fast click.
 */
class ClickGuard {
    /**
     * Starting at -800 makes the first tap never fast, because elapsedRealtime is never negative:
     * now - (-800) >= 800.
     */
    private static long lastClickTime = -800;

    static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < 800;
        lastClickTime = now;
        return fast;
    }
}
