/*
 * Builds the small floating window shown for a video or audio call. A show method inflates the
 * layout, keeps its chronometer, root view and remote renderer in fields, and passes the view to a
 * FloatWindow that it builds but does not display; callers reach that window through
 * getFloatWindow() to show it. Later, resumeCallView or restoreCallView swap the preview layout
 * for the main one and restart the timer. Taps on either layout raise the app's task. The static
 * flags are shared with FloatWindow and with callers.
 */
package app.evronex;

import app.util.ProxyVideoSink;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;

import com.elvavia.livechat.entity.Chat;
import com.livehelp100.livechat.R;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import java.util.List;

public class FloatChatController {


    /**
     * Set true by FloatWindow.show() and false by FloatWindow.hide(); being static, it is shared
     * by every instance.
     */
    public static boolean floatShown = false;

    /**
     * False after each show call and true once the call view is resumed or restored.
     */
    public static boolean callVisible = false;
    /**
     * Replaced by each show call and null until the first one.
     */
    FloatWindow floatWindow = null;
    private Chronometer timer;

    private View previewView;
    private SurfaceViewRenderer remoteRenderer;

    /**
     * Raises each running task whose base activity string contains "package/canonical class name"
     * of the given context, so a match needs the context to be the activity that started that
     * task; with no match nothing moves.
     */
    protected void bringToFront(Context context) {

        ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am
                .getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo info : runningTaskInfos) {

            Log.e("xk", "  " + info.baseActivity.toShortString() + "   ID: " + info.id);


            Log.e("xk", "@@@@  " + info.baseActivity.toShortString());

            if (info.baseActivity.toShortString().indexOf(context.getPackageName() + "/" + context.getClass().getCanonicalName()) > -1) {
                am.moveTaskToFront(info.id, ActivityManager.MOVE_TASK_WITH_HOME);
            }
        }
    }

    /**
     * Routes remote video into the floating renderer; does nothing until a show call has set one.
     */
    public void attachRenderer(ProxyVideoSink remoteProxyRenderer) {
        if (remoteRenderer != null) {
            remoteProxyRenderer.setTarget(remoteRenderer);
        }
    }

    /**
     * The timer is null until a show call has run, and previewView is set in that same call, so
     * this guard covers both. Setting the base to the current elapsed time makes the chronometer
     * count from zero.
     */
    public void resumeCallView() {
        callVisible = true;
        if (timer != null) {
            previewView.findViewById(R.id.layout_chat_main).setVisibility(View.VISIBLE);
            previewView.findViewById(R.id.layout_chat_preview).setVisibility(View.GONE);
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
        }

    }

    /**
     * Performs the same steps as resumeCallView.
     */
    public void restoreCallView() {
        callVisible = true;
        if (timer != null) {
            previewView.findViewById(R.id.layout_chat_main).setVisibility(View.VISIBLE);
            previewView.findViewById(R.id.layout_chat_preview).setVisibility(View.GONE);
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
        }
    }

    public void showVideoFloat(final Context context, final Chat chat, EglBase rootEglBase) {
        callVisible = false;
        View view = LayoutInflater.from(context).inflate(R.layout.float_video_view, null);
        // The renderer of an earlier show call is released before it is replaced.
        if (remoteRenderer != null) remoteRenderer.release();
        remoteRenderer = view.findViewById(R.id.float_remote_view);
        timer = view.findViewById(R.id.float_video_cm);

        // The renderer is bound to the shared EGL context, drawn as a media overlay above other
        // surfaces, fitted inside its bounds at its own aspect ratio, and mirrored.
        remoteRenderer.init(rootEglBase.getEglBaseContext(), null);
        remoteRenderer.setZOrderMediaOverlay(true);
        remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        remoteRenderer.setMirror(true);
        remoteRenderer.setEnableHardwareScaler(false);


        // The window opens on the preview layout; the main layout stays hidden until
        // resumeCallView or restoreCallView runs.
        view.findViewById(R.id.layout_chat_main).setVisibility(View.GONE);
        view.findViewById(R.id.layout_chat_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored whenever ClickGuard.isFastClick() reports a fast click.
                if (!ClickGuard.isFastClick()) {
                    bringToFront(context);
                }
            }
        });

        view.findViewById(R.id.layout_chat_preview).setVisibility(View.VISIBLE);
        view.findViewById(R.id.layout_chat_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!ClickGuard.isFastClick()) {
                    bringToFront(context);
                }

            }
        });

        previewView = view;

        // Both coordinates come from the screen width: on a 1080-pixel-wide screen the window
        // starts at x 864, y 108. The window is only built here and stays hidden until its show()
        // is called.
        floatWindow = new FloatWindow.Builder(context, view)
                .setDraggable(true)
                .setFocusable(false)
                .setTouchable(true)
                .setPosition((int) (getScreenWidth(context) * 0.80), (int) (getScreenWidth(context) * 0.1))
                .build();


    }

    /**
     * Same setup as showVideoFloat but with the audio layout; the renderer found here is released
     * on the next show call but is not initialized.
     */
    public void showAudioFloat(final Context context, final Chat chat) {
        callVisible = false;
        View view = LayoutInflater.from(context).inflate(R.layout.float_audio_view, null);
        timer = view.findViewById(R.id.float_audio_cm);
        if (remoteRenderer != null) remoteRenderer.release();
        remoteRenderer = view.findViewById(R.id.float_remote_view);


        view.findViewById(R.id.layout_chat_main).setVisibility(View.GONE);
        view.findViewById(R.id.layout_chat_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!ClickGuard.isFastClick()) {
                    bringToFront(context);
                }

            }
        });

        view.findViewById(R.id.layout_chat_preview).setVisibility(View.VISIBLE);
        view.findViewById(R.id.layout_chat_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!ClickGuard.isFastClick()) {
                    bringToFront(context);
                }

            }
        });

        previewView = view;

        floatWindow = new FloatWindow.Builder(context, view)
                .setDraggable(true)
                .setFocusable(false)
                .setTouchable(true)
                .setPosition((int) (getScreenWidth(context) * 0.80), (int) (getScreenWidth(context) * 0.1))
                .build();

    }

    public FloatWindow getFloatWindow() {
        return floatWindow;
    }

    /**
     * Returns the default display's width in pixels as reported by Display.getSize.
     */
    public int getScreenWidth(Context context) {
        Point outSize = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(outSize);
        return outSize.x;

    }
}
