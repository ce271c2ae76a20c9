/*
 * Builds 300 ms horizontal slide animations for tab switches, measured in widths of the parent.
 */
package app.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Horizontal slide animations for switching tabs.
 */
public class TabAnimations {
    private static final long DURATION = 300;

    public static Animation inFromRight() {
        return slide(1.0f, 0.0f);
    }

    public static Animation inFromLeft() {
        return slide(-1.0f, 0.0f);
    }

    public static Animation outToLeft() {
        return slide(0.0f, -1.0f);
    }

    public static Animation outToRight() {
        return slide(0.0f, 1.0f);
    }

    /**
     * With RELATIVE_TO_PARENT, 1.0 is one parent width, so inFromRight moves from x = width to 0.
     * Y stays 0, and each call returns a new Animation.
     */
    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }
}
