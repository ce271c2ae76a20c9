/*
 * Callback receiving one MotionEvent, used for touches outside the float window.
 */
package app.evronex;

import android.view.MotionEvent;

public interface FloatTouchListener {
    void onTouchEvent(MotionEvent event);
}
