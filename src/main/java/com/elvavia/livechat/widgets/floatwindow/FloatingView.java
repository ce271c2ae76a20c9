/*
 * Draggable floating button drawn in its own overlay window through WindowManager. show and hide
 * add and remove that window, guarded by the attached flag. layoutParams holds the window position
 * and is shared by show, snapToEdge and the touch handler. A touch becomes a drag only once a move
 * arrives more than 200 ms after the press; the first such move vibrates, later moves shift the
 * window, and release snaps it to the nearer side edge. The direction field records that side, or
 * move while dragging, and onDraw picks the half to square from it.
 */
package com.elvavia.livechat.widgets.floatwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.livehelp100.livechat.R;

public class FloatingView extends View {
    private final String tag = FloatingView.class.getSimpleName();

    /**
     * Starts at right, which show uses to place the first appearance at the top right.
     */
    private Direction direction = Direction.right;

    private int screenWidth;//屏幕的宽 用于判断靠边
    /**
     * With lastRawY, the screen point of the press or last applied move; each drag step adds only
     * the difference since then.
     */
    private int lastRawX; //moved point last time x coordinate.
    private int lastRawY;
    /**
     * Orientation at the last metric refresh, compared on each touch to notice rotation.
     */
    private int orientation;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private PorterDuffXfermode xfermode;//画笔属性
    private Paint paint;//画笔
    private Bitmap bitmap;//logo图标

    private int defaultWidth;
    private int defaultHeight;

    private boolean attached;

    private int measuredWidth;
    private int measuredHeight;

    /**
     * Press time and latest move time in ms, compared to tell a drag from a tap.
     */
    long downTime;
    long moveTime;

    /**
     * Set once a move passes the 200 ms threshold; it gates vibration, snapping and consuming the
     * event.
     */
    boolean isLongClick;

    public enum Direction{
        left, right, move
    }

    public FloatingView(Context context) {
        super(context);
        init();
    }

    /**
     * EXACTLY takes the spec size, AT_MOST caps the default by it, and UNSPECIFIED keeps the
     * default; for example, default 180 under AT_MOST 150 gives 150.
     */
    private int measureDimension(int defaultSize, int heightMeasureSpec) {
        int result = defaultSize;

        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        }

        return result;
    }

    private void refreshMetrics() {
        // Saved so onTouchEvent can detect a rotation and re-read the width that snapping depends
        // on.
        orientation = getResources().getConfiguration().orientation;
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(localDisplayMetrics);
        screenWidth = localDisplayMetrics.widthPixels;
    }

    private void init() {
        //获取WindowManager
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        //设置LayoutParams(全局变量）相关参数
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on; earlier versions use
            // TYPE_PHONE.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // The window never takes key focus, and touches outside it pass to the windows behind.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


        paint = new Paint();
        paint.setAntiAlias(true);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
        Drawable drawable = getResources().getDrawable(R.drawable.b8e);
        // The drawable must be a BitmapDrawable or this cast throws.
        bitmap = ((BitmapDrawable) drawable).getBitmap();

        defaultWidth = 120 ;
        defaultHeight = 180 ;

        // Needs windowManager, so it runs after that is set.
        refreshMetrics();
    }

    private void snapToEdge(int rawX, int rawY){
        // Only the horizontal half decides: with screenWidth 1080, rawX 600 is past 540, so the
        // window goes right at x = 1080 minus the view width.
        if (rawX > screenWidth / 2) {// x坐标大于屏幕宽的一半
            direction = Direction.right;
            layoutParams.x = screenWidth - getMeasuredWidth();
        } else {// x坐标小于屏幕宽的一半
            direction = Direction.left;
            layoutParams.x = 0;
        }
    }

    public void show(){
        if(!attached){
            // Still at the origin with the initial right direction means it was never placed, so
            // it goes to the top right, using defaultHeight because that is the unconstrained
            // drawn width.
            if(layoutParams.x == 0 && layoutParams.y == 0 && direction == Direction.right){
                layoutParams.x = screenWidth - defaultHeight;
                layoutParams.y = 0;
            }
            // A window left in the move state is snapped to an edge from its stored x before it is
            // re-added.
            if(direction == Direction.move){
                snapToEdge(layoutParams.x, layoutParams.y);
            }
            // The attached flag keeps this from adding the view twice.
            windowManager.addView(this, layoutParams);
            attached = true;
        }
    }

    public void hide(){
        if(attached){
            windowManager.removeView(this);
            attached = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clears every pixel so nothing from the last frame remains.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 完全清除画布
        //画背景
        paint.setColor(Color.parseColor("#00000000"));
        // The float-coordinate drawRoundRect overload exists only from API 21; older versions go
        // through a RectF.
        if (Build.VERSION.SDK_INT > 20) {
           canvas.drawRoundRect(0, 0, measuredWidth, measuredHeight, 20, 20, paint);
        } else {
            RectF rectF1 = new RectF(0, 0, measuredWidth, measuredHeight);
            canvas.drawRoundRect(rectF1, 20, 20, paint);
        }

        // Direction picks which half gets a square-cornered rectangle drawn in DST_ATOP mode;
        // while moving, neither half is squared.
        switch (direction) {
            case left://左半矩形变成直角
                paint.setXfermode(xfermode);
                if (Build.VERSION.SDK_INT > 20) {
                    canvas.drawRoundRect(0, 0, measuredWidth / 2, measuredHeight, 0, 0, paint);
                } else {
                    RectF rectF1 = new RectF(0, 0, measuredWidth / 2, measuredHeight);
                    canvas.drawRoundRect(rectF1, 0, 0, paint);
                }
                break;
            case right://右半矩形变成直角
                paint.setXfermode(xfermode);
                if (Build.VERSION.SDK_INT > 20) {
                    canvas.drawRoundRect(measuredWidth / 2, 0, measuredWidth, measuredHeight, 0, 0, paint);
                } else {
                    RectF rectF1 = new RectF(measuredWidth / 2, 0, measuredWidth, measuredHeight);
                    canvas.drawRoundRect(rectF1, 0, 0, paint);
                }
                break;
            case move:
                break;
        }
        // Reset so the inner panel and logo draw without the transfer mode.
        paint.setXfermode(null);
        paint.setColor(Color.WHITE);
        //画背景内部矩形
        if (Build.VERSION.SDK_INT > 20) {
            // White panel inset 10 px from each side, e.g. 10 to 170 across a 180-wide view.
            canvas.drawRoundRect(10, 10, measuredWidth - 10, measuredHeight- 10, 20, 20, paint);
        } else {
            RectF rectF = new RectF(10, 10, measuredWidth - 10, measuredHeight- 10);
            canvas.drawRoundRect(rectF, 20, 20, paint);
        }
        //画logo
        canvas.drawBitmap(bitmap, (measuredWidth - bitmap.getWidth()) / 2, (measuredHeight- bitmap.getHeight()) / 2, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from defaultHeight and the height spec, height from defaultWidth and the
        // width spec, so unconstrained the view is 180 wide and 120 tall.
        measuredWidth = measureDimension(defaultHeight, heightMeasureSpec);
        measuredHeight = measureDimension(defaultWidth, widthMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (windowManager != null) {
            // Rotation changes the screen width, so it is re-read before any edge snapping.
            if (getResources().getConfiguration().orientation != orientation) {
                refreshMetrics();
            }
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(tag, "onTouch: ACTION_DOWN");
                    // Resetting isLongClick here means each press starts as a possible tap.
                    downTime = System.currentTimeMillis();
                    isLongClick = false;
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveTime  = System.currentTimeMillis();
                    // Moves within 200 ms of the press are ignored and leave lastRawX/Y at the
                    // press point, so the first accepted move carries all motion so far: a press
                    // at x 500 and a first move at 250 ms to 540 shift the window by 40.
                    if(moveTime - downTime > 200 ){
                        // Vibrates only on the first accepted move, because isLongClick is still
                        // false until the next line.
                        vibrate2();
                        isLongClick = true;
                        Log.d(tag, "onTouch: isLongClick=" + isLongClick);
                        int rawX = (int) event.getRawX();
                        int rawY = (int) event.getRawY();

                        int diffX = rawX - lastRawX;
                        int diffY = rawY - lastRawY;

                        lastRawX = rawX;
                        lastRawY = rawY;
                        // 更新悬浮球控件位置
                        layoutParams.x += diffX;
                        layoutParams.y += diffY;
                        // Clamped at zero so the window does not go past the left or top edge.
                        if(layoutParams.x < 0)
                            layoutParams.x = 0;
                        if(layoutParams.y < 0)
                            layoutParams.y = 0;

                        // Redraws only on the change into move, not on every step.
                        if(direction != Direction.move){
                            direction = Direction.move;
                            invalidate();
                        }
                        windowManager.updateViewLayout(this, layoutParams);
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    Log.d(tag, "onTouch: ACTION_UP");
                    if(isLongClick){
                        // Snaps by the release point, not the window's x, and redraws so the
                        // squared half matches the new side.
                        snapToEdge((int)event.getRawX(), (int)event.getRawY());
                        invalidate();
                        windowManager.updateViewLayout(this, layoutParams);
                    }

                    break;

            }
        }
        // A drag consumes the event and skips View's default handling, so releasing after a drag
        // is not a click; a short press falls through to it.
        if(isLongClick)
            return true;
        else
            return super.onTouchEvent(event);

    }
    private void vibrate2() {
        if(!isLongClick) {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        }
    }


}
