package com.elvavia.livechat.activity.chats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows one bitmap fitted to the view. It supports pinch zoom between the fitted scale and four
 * times it, and dragging that stops at the image edges.
 */
public class ZoomImageView extends View {

    // The current zooming mode. Defaults to TOUCH_FIT_CENTER if nothing else is
    // set
    private int touchMode = TOUCH_FIT_CENTER;

    // Used whenever we need to fit the bitmap to the current window size
    private final static int TOUCH_FIT_CENTER = 1;
    // Used when we're dynamically zooming in
    private final static int TOUCH_ZOOM_IN = 2;
    // Used when we're dynamically zooming out
    private final static int TOUCH_ZOOM_OUT = 3;
    // Used when we're moving the image by dragging the screen
    private final static int TOUCH_MOVE = 4;

    // The Bitmap we're going to be manipulating.
    private Bitmap bitmap;

    // The matrix used for drawing.
    private Matrix matrix = new Matrix();

    // The touch X and Y placement on the screen in the last onTouchEvent call.
    private float lastTouchX = -1;
    private float lastTouchY = -1;

    // The distance between the two touches
    private double lastDistance;

    // Center X and Y of the two touches
    private float centerX;
    private float centerY;

    // Used for limiting the scaling and dragging of the bitmap
    private int viewWidth;
    private int viewHeight;

    private float imageWidth;
    private float imageHeight;

    private float translateX;
    private float translateY;

    private float deltaX;
    private float deltaY;

    private float scale;

    private float baseScale;

    private float scaleRatio;

    // used to check the user single click
    private boolean isMultiTouch;
    private boolean hasMoved;
    private float downX;
    private float downY;
    private long downTime;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);
    }

    /*
     * In this function, we manipulated the matrix which was fit the window, and
     * translate the image according to user's operation (drag)
     */
    private void drawTranslated(Canvas canvas) {
        // The matrix is rebuilt from the current scale and the accumulated offset, and the offset
        // is saved back for the next frame.
        matrix.reset();

        float x = translateX + deltaX;
        float y = translateY + deltaY;
        float oldScale = scale;

        matrix.postScale(oldScale, oldScale);
        matrix.postTranslate(x, y);

        translateX = x;
        translateY = y;

        canvas.drawBitmap(bitmap, matrix, null);
    }

    /*
     * In this function, we manipulated the matrix which was fit the window, and
     * scale the image according to user's operation (pinch)
     */
    private void drawScaled(Canvas canvas) {
        matrix.reset();
        matrix.postScale(scale, scale);

        float zoomedImageWidth = bitmap.getWidth() * scale;
        float zoomedImageHeight = bitmap.getHeight() * scale;

        // Prepare our width and height so that the bitmap will not move off
        // view when we're zooming out
        float x = 0;
        float y = 0;

        // imageWidth still holds the width before this step. If that was narrower than the view,
        // the image is centred instead of zoomed about the pinch.
        if (imageWidth < viewWidth) {
            x = (viewWidth - zoomedImageWidth) / 2;
        } else {
            // Keeps the point under the pinch centre fixed. For example, offset -100, ratio 1.5
            // and centre 200 give -150 + 200 * -0.5 = -250.
            x = translateX * scaleRatio + centerX * (1 - scaleRatio);

            /* Prevent the image from being dragged to too much left and right */
            if (x > 0) {
                x = 0;
            } else if (viewWidth - x > zoomedImageWidth) {
                x = viewWidth - zoomedImageWidth;
            }
        }

        if (imageHeight < viewHeight) {
            y = (viewHeight - zoomedImageHeight) / 2;
        } else {
            y = translateY * scaleRatio + centerY * (1 - scaleRatio);

            /* Prevent the image from being dragged to too much up and down */
            if (y > 0) {
                y = 0;
            } else if (viewHeight - y > zoomedImageHeight) {
                y = viewHeight - zoomedImageHeight;
            }
        }

        matrix.postTranslate(x, y);

        translateX = x;
        translateY = y;
        imageWidth = zoomedImageWidth;
        imageHeight = zoomedImageHeight;

        canvas.drawBitmap(bitmap, matrix, null);
    }

    /*
     * When the image is first display in the screen, there are two cases: The
     * image is fit the window The image is larger than the window so we need to
     * fit the window
     */
    private void drawFitted(Canvas canvas) {
        if (bitmap != null) {
            matrix.reset();

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // An image that already fits is shown at scale 1 and centred, so it is never enlarged.
            if (bitmapWidth <= viewWidth && bitmapHeight <= viewHeight) {
                // Centering image.
                float translateX = (viewWidth - bitmap.getWidth()) / 2f;
                float translateY = (viewHeight - bitmap.getHeight()) / 2f;

                matrix.postTranslate(translateX, translateY);

                this.translateX = translateX;
                this.translateY = translateY;

                baseScale = 1;
                scale = baseScale;

                imageWidth = bitmapWidth;
                imageHeight = bitmapHeight;

            } else {
                // Fit the screen
                if (bitmapWidth / (1.0f * viewWidth) > bitmapHeight / (1.0f * viewHeight)) {

                    // It needs scaling since the image is more width than
                    // height (relative to the view), size cap by width

                    float scale = viewWidth / (1.0f * bitmapWidth);

                    matrix.postScale(scale, scale);

                    float translateY = (viewHeight - bitmapHeight * scale) / 2f;

                    matrix.postTranslate(0, translateY);

                    this.translateX = 0;
                    this.translateY = translateY;
                    baseScale = scale;
                    this.scale = baseScale;

                } else {
                    // size capped by height
                    float scale = viewHeight / (1.0f * bitmapHeight);

                    matrix.postScale(scale, scale);

                    float translateX = (viewWidth - bitmapWidth * scale) / 2f;

                    matrix.postTranslate(translateX, 0);

                    this.translateX = translateX;
                    this.translateY = 0;
                    baseScale = scale;
                    this.scale = baseScale;
                }

                // imageWidth and imageHeight track the displayed size, which the drag and zoom
                // clamps compare against.
                imageWidth = bitmapWidth * baseScale;
                imageHeight = bitmapHeight * baseScale;
            }

            canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    /**
     * get the center between two fingers, it will be changed when the user
     * scale the image
     */
    private void updateCenter(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);

        centerX = (x0 + x1) / 2;
        centerY = (y0 + y1) / 2;
    }

    private double getPinchDistance(MotionEvent event) {
        float x = Math.abs(event.getX(0) - event.getX(1));
        float y = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(x * x + y * y);
    }

    /**
     * isLongPress() use the time duration of the user's operation and the variable
     * hasMoved to decide if the action is a single-finger press held in place
     */
    public boolean isLongPress() {
        // True only if no second finger came down, the finger never left the 10 px threshold, and
        // more than 500 ms have passed since the down event.
        if (!isMultiTouch && System.currentTimeMillis() - downTime > 500
                && !hasMoved) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.TRANSPARENT);

        switch (touchMode) {
        case TOUCH_FIT_CENTER:
            drawFitted(canvas);
            return;
        case TOUCH_ZOOM_IN:
        case TOUCH_ZOOM_OUT:
            // Either zooming in or zooming out is using the same logic.
            drawScaled(canvas);
            return;
        case TOUCH_MOVE:
            // Dragging the view
            drawTranslated(canvas);
            return;
        }

        canvas.drawBitmap(bitmap, matrix, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The size is refreshed only when the layout changes. All fitting and clamping use
            // these values.
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {

        case MotionEvent.ACTION_UP:
            // -1 marks "no previous point". The next move then takes its own position as the
            // start, so the first step has a zero delta.
            lastTouchX = -1;
            lastTouchY = -1;
            break;

        case MotionEvent.ACTION_DOWN:
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            downX = event.getX();
            downY = event.getY();
            downTime = System.currentTimeMillis();
            isMultiTouch = false;
            hasMoved = false;
            // The down event goes to the default handling. Later events follow it only while the
            // gesture stays a single finger that has not moved (see the end of this method).
            super.onTouchEvent(event);
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // The count still includes the finger being lifted, so 2 means one finger remains.
            // Clearing the last point stops that finger's next move from jumping.
            if (event.getPointerCount() == 2) {
                // Set invalid position since we already used the touch
                // position
                lastTouchX = -1;
                lastTouchY = -1;
            }
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            if (event.getPointerCount() == 2) {
                // This is the baseline for the first pinch step.
                lastDistance = getPinchDistance(event);
            }
            isMultiTouch = true;
            break;

        case MotionEvent.ACTION_MOVE: // a pointer was moved

            /* Drag the screen by one finger */
            if (event.getPointerCount() == 1) {
                float x = event.getX();
                float y = event.getY();

                // initialize
                if (lastTouchX == -1 && lastTouchY == -1) {
                    lastTouchX = x;
                    lastTouchY = y;
                }

                // Calculate the distance moved
                touchMode = TOUCH_MOVE;
                deltaX = x - lastTouchX;
                deltaY = y - lastTouchY;

                // Make sure the bitmap does not go out of bounds
                if (translateX + deltaX > 0) {
                    deltaX = 0;
                } else if (viewWidth - (translateX + deltaX) > imageWidth) {
                    deltaX = 0;
                }
                if (translateY + deltaY > 0) {
                    deltaY = 0;
                } else if (viewHeight - (translateY + deltaY) > imageHeight) {
                    deltaY = 0;
                }

                // Invalidate so we can force a call to onDraw()
                invalidate();

                lastTouchX = x;
                lastTouchY = y;

                if ((Math.abs(x - downX) > 10 || Math.abs(lastTouchY - downY) > 10)
                        && !hasMoved) {
                    hasMoved = true;
                }
            } else if (event.getPointerCount() == 2) {

                /* Scale the screen by two fingers */

                updateCenter(event);

                // Calculate the distance between the two fingers
                double distance = getPinchDistance(event);
                // Set the touch mode depending on its original distance
                // compared to now
                if (distance > lastDistance) {
                    touchMode = TOUCH_ZOOM_IN;
                } else {
                    touchMode = TOUCH_ZOOM_OUT;
                }

                // Set the scaling ratio so that the image will be zoomed out
                // the appropriate amount
                if ((touchMode == TOUCH_ZOOM_IN && scale < baseScale * 4)
                        || (touchMode == TOUCH_ZOOM_OUT && scale > baseScale)) {
                    scaleRatio = (float) (distance / lastDistance);
                    scale = scale * scaleRatio;

                    if (scale > baseScale * 4) {
                        scale = baseScale * 4;
                    } else if (scale < baseScale) {
                        scale = baseScale;
                    }

                    invalidate();

                    // Reassign the distance to us
                    lastDistance = distance;
                }
            }
            break;
        }

        if (!isMultiTouch && !hasMoved) {
            super.onTouchEvent(event);
        }

        // Always consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    public void setImageBitmap(Bitmap bitmap) {
        // touchMode is not reset, so the new bitmap is fitted to the view only if the view is
        // still in fit mode.
        this.bitmap = bitmap;
        invalidate();
    }
}
