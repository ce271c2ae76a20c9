/*
 * A Runnable that shows a long, centered toast, using either a literal message or a string
 * resource looked up when it runs.
 */
package app.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 这个类是一个多用弹出toast类，传入的是String或者是strings里资源的id，比较灵活。
 */
public class ToastRunnable implements Runnable {
    private int stringResId;
    private String message;
    private int mode = 0;//0代表是String， 1代表是stringResid

    private Context context;

    public ToastRunnable(Context context, String messageString) {
        this.context = context;
        this.message = messageString;
        mode = 0;
    }

    public ToastRunnable(Context context, int stringResId) {
        this.context = context;
        this.stringResId = stringResId;
        mode = 1;
    }

    private void showToast(Context context, String text) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Toast creation needs a thread with a Looper, so post this runnable to the main thread.
     */
    @Override
    public void run() {
        try {
            if (mode == 0) {
                // An empty message shows nothing; a null message throws inside the try, and the
                // exception is only printed.
                if (!message.equals("")) {
                    showToast(context, message);
                }
            } else {
                // The resource is resolved only when run is called; an unknown id throws and is
                // caught below.
                String text = context.getResources().getString(stringResId);
                showToast(context, text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
