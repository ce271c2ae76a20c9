/*
 * Checks and requests the system permission to draw overlays for the call screens' floating
 * window.
 */
package app.listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Overlay permission of the call screens' floating window: checks it, and opens the system page that grants it.
 */
public class ChatCallback {

    public boolean checkOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public boolean hasOverlayPermission(Context context) {
        return checkOverlayPermission(context);
    }

    public void requestOverlayPermission(Activity activity) {
        // Opens the system overlay-permission page scoped to this package. The grant is not
        // returned here, so callers must check again, for instance when the activity resumes.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
