/*
 * Wraps a caller's view in a window added to the WindowManager, with optional dragging and
 * snapping to a side edge. The Builder gathers options, and the constructor fetches the
 * WindowManager and display metrics, makes the layout params, and moves the content view into a
 * TouchInterceptLayout container. show() attaches the container once and after that only toggles
 * its visibility; hide() makes it GONE and remove() detaches it. When touchable, the container
 * steals moves larger than 5 pixels on both axes, and the drag listener moves the window with the
 * finger and, if draggable, snaps it to an edge on release.
 */
package app.evronex;

import app.helper.ViewStateHelper;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;

/**
 * @Description 悬浮窗口类
 */
public class FloatWindow {

    private ViewStateHelper stateHelper = new ViewStateHelper();
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private TouchInterceptLayout container;
    private DisplayMetrics metrics;

    private View contentView;

    private Context context;

    /**
     * Touch position inside the container at the last down, copied in by TouchInterceptLayout; the
     * drag subtracts it so the touched point stays under the finger.
     */
    private float downX, downY;
    /**
     * Last touch position on screen, with the status-bar height already taken off the Y value.
     */
    private float rawX, rawY;
    /**
     * shown follows show() and hide(); added tracks whether the container is attached to the
     * WindowManager, so hide() leaves it true and only remove() clears it.
     */
    private boolean shown;
    private boolean added;

    private boolean draggable;
    private boolean focusable;
    private boolean touchable;


    private int initialX;


    private int initialY;
    private int height;
    private int width;

    private float alpha;
    private boolean overlay;
    private FloatTouchListener touchListener;


    public static class Builder {
        private boolean draggable;
        private boolean touchable;
        private boolean focusable;
        /**
         * No setter assigns overlay, alpha, height or width, so every window gets false, 1f and
         * WRAP_CONTENT for them.
         */
        private boolean overlay;
        private float alpha = 1f;
        private Context context;
        private View view;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int x;
        private int y;

        /**
         * @param context 上下文
         * @param view    浮动窗口显示的View
         */
        public Builder(Context context, View view) {
            this.context = context;
            this.view = view;
        }

        /**
         * @param draggable 是否可拖拽
         * @return Builder
         */
        public Builder setDraggable(boolean draggable) {

            this.draggable = draggable;
            return this;
        }

        /**
         * @param focusable 是否能获取焦点
         * @return Builder
         */
        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        /**
         * @param touchable 是否可触摸
         * @return Builder
         */
        public Builder setTouchable(boolean touchable) {
            this.touchable = touchable;
            return this;
        }



        /**
         * @param x 初始x坐标 (向右)
         * @param y 初始y坐标 (向下)
         * @return Builder
         */
        public Builder setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }


        /**
         * @return FloatWindow
         */
        public FloatWindow build() {
            return new FloatWindow(this);
        }
    }

    /**
     * contentView must be assigned before createContainer(), whose layout moves it into the
     * container; the display metrics loaded by initWindowManager() are read later when snapping.
     */
    private FloatWindow(Builder builder) {
        this.context = builder.context;
        this.draggable = builder.draggable;
        this.focusable = builder.focusable;
        this.touchable = builder.touchable;
        this.overlay = builder.overlay;
        this.initialX = builder.x;
        this.initialY = builder.y;
        this.alpha = builder.alpha;
        this.height = builder.height;
        this.width = builder.width;
        this.contentView = builder.view;
        initWindowManager();
        createLayoutParams();
        createContainer();
    }


    /**
     * Looks up the platform's status_bar_height dimension and returns 0 when the resource is
     * absent; onTouch calls it on every event.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;

        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;

    }

    /**
     * The drag listener is attached only when touchable, so a non-touchable window never moves or
     * forwards outside touches, though its children still get events.
     */
    private void createContainer() {
        container = new TouchInterceptLayout(context);
        if (touchable) container.setOnTouchListener(new DragTouchListener());
    }


    /**
     * 创建LayoutParams
     */
    private void createLayoutParams() {

        layoutParams = new WindowManager.LayoutParams();
        // By default the window takes no focus, lets touches outside it reach the windows behind,
        // and gets ACTION_OUTSIDE events for them.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // A focusable window clears both NOT flags, so it can take focus and also consumes pointer
        // events outside its bounds.
        if (focusable) {
            layoutParams.flags = layoutParams.flags
                    & ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Any size other than WRAP_CONTENT becomes MATCH_PARENT, so exact pixel sizes are not
        // kept.
        if (height != WindowManager.LayoutParams.WRAP_CONTENT) {
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (width != WindowManager.LayoutParams.WRAP_CONTENT) {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }

        // With START and TOP gravity, x and y are offsets of the window's top-left corner from the
        // screen's top-left.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.format = PixelFormat.RGBA_8888;

        if (overlay) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The call floats stay above other apps too, so this is the pre-O TYPE_PHONE's successor.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Nothing behind the window is dimmed; alpha applies to the whole window.
        layoutParams.dimAmount = 0.0f;
        layoutParams.alpha = alpha;
        layoutParams.x = initialX;
        layoutParams.y = initialY;
    }


    /**
     * 创建WindowManager
     */
    private void initWindowManager() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * 隐藏悬浮窗
     */
    public void hide() {
        // The container stays attached and added stays true, so a later show() only makes it
        // visible again.
        shown = false;
        FloatChatController.floatShown = false;
        if (container != null) container.setVisibility(View.GONE);
    }

    /**
     * 悬浮窗是否正在显示
     */
    public boolean isShowing() {
        // All three must hold, so a container that is visible but not marked shown still counts as
        // hidden and show() proceeds.
        return container != null && container.getVisibility() == View.VISIBLE && shown;
    }


    /**
     * 将View从ViewGroup移除
     */
    public void remove() {
        // Acts while the container is attached, shown or hidden.
        if (added) {
            // The content view is taken out first, which lets a later show() put it back into the
            // container before attaching again.
            container.removeView(contentView);
            windowManager.removeView(container);
            shown = false;
            added = false;
        }
    }

    public void setTouchListener(FloatTouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * 显示悬浮窗
     */
    public void show() {

        // floatShown is set even when the window is already showing.
        FloatChatController.floatShown = true;
        if (!isShowing()) {
            container.setVisibility(View.VISIBLE);
            // The container is handed to the WindowManager only once until remove(); after hide()
            // only its visibility changes.
            if (!added) {
                // remove() took the content out of the container.
                if (contentView.getParent() == null) container.addView(contentView);
                windowManager.addView(container, layoutParams);
                added = true;
            }
            shown = true;
        }
    }

    /**
     * 触摸拦截FrameLayout
     */
    class TouchInterceptLayout extends FrameLayout {
        /**
         * Whole-pixel copy of the down position, used only for the intercept threshold.
         */
        int downX, downY = 0;

        public TouchInterceptLayout(Context context) {
            super(context);
            // A view can have only one parent, so the content is detached from any earlier
            // ViewGroup before it is added here.
            if (null != contentView.getParent() && contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            addView(contentView);
        }

        /**
         * Records the down position for dragging and steals the gesture once a move passes 5
         * pixels on both axes, so taps and small or straight moves still reach the children. After
         * a down at (10, 10), a move to (20, 12) gives dx 10 and dy 2 and is not taken; a move to
         * (20, 20) is, and later events go to the container's drag listener.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) ev.getX();
                    downY = (int) ev.getY();

                    FloatWindow.this.downX = ev.getX();
                    FloatWindow.this.downY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = ev.getX();
                    float y = ev.getY();
                    float dx = Math.abs(x - downX);
                    float dy = Math.abs(y - downY);
                    if (dx > 5 && dy > 5) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            return false;
        }
    }

    /**
     * 拖拽Touch
     */
    class DragTouchListener implements View.OnTouchListener {

        /**
         * 处理Down事件
         */
        private void handleDown(MotionEvent event) {
        }


        /**
         * 处理Up事件
         */
        private void handleUp(MotionEvent event) {
            // On release a draggable window is animated to a side edge.
            if (draggable) {
                snapToEdge();
            }
        }

        /**
         * 处理Move事件
         */
        private void handleMove(MotionEvent event) {
            if (draggable) {
                // The window's left edge goes to the finger's screen X minus its offset inside the
                // window: a finger at raw X 300 that went down 40 pixels from the left edge puts
                // the window at x 260. Y works the same way, with the status-bar height already
                // removed.
                moveTo(rawX - downX, rawY - downY);
            }
        }

        /**
         * 处理Outside事件
         */
        private void handleOutside(MotionEvent event) {
            // Outside touches arrive because of FLAG_WATCH_OUTSIDE_TOUCH and go to the listener
            // given to setTouchListener, if any.
            if (touchListener != null) touchListener.onTouchEvent(event);
        }

        /**
         * 将悬浮窗移动到新的位置
         */
        private void moveTo(float newX, float newY) {

            layoutParams.x = (int) newX;
            layoutParams.y = (int) newY;
            // Needs the container to be attached, which show() does.
            windowManager.updateViewLayout(container, layoutParams);
        }

        /**
         * 悬浮窗自动靠边动画
         */
        private void snapToEdge() {
            // The side is chosen by the release X against half the display width, using integer
            // division: on a 1080-pixel display a release at 500 is at most 540, so the target is
            // 0, while 600 gives 1080. layoutParams.x is set to the target at once, but each
            // animation frame overwrites it through moveTo.
            final float source = layoutParams.x;
            if (rawX <= metrics.widthPixels / 2) {
                layoutParams.x = 0;
            } else {
                layoutParams.x = metrics.widthPixels;
            }
            // Animates from the old x to the target over 500 ms with a bounce at the end, keeping
            // y unchanged.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(source, layoutParams.x);
            valueAnimator.setDuration(500);
            valueAnimator.setInterpolator(new BounceInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float rawX = (float) animation.getAnimatedValue();
                    moveTo(rawX, layoutParams.y);
                }
            });
            valueAnimator.start();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //获取相对屏幕的坐标，即以屏幕左上角为原点
            rawX = event.getRawX();
            // The status-bar height is taken off here, so handleMove subtracts only the touch
            // offset from rawY.
            float rawY1 = event.getRawY();
            rawY = rawY1 - getStatusBarHeight();


            switch (event.getAction()) {
                // handleDown does nothing; the down offset has already been recorded by
                // TouchInterceptLayout.
                case MotionEvent.ACTION_DOWN:
                    handleDown(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleMove(event);
                    break;
                case MotionEvent.ACTION_UP:
                    handleUp(event);
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    handleOutside(event);
                    break;
            }
            // Returning true keeps the moves and the up coming after a down that no child took.
            return true;
        }
    }
}
