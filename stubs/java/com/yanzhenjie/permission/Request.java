// Stand-in for com.yanzhenjie.permission.Request (AndPermission 1.x, AAR only). start() checks each
// permission with checkSelfPermission and reports onSucceed (all granted) or onFailed (the denied ones).
package com.yanzhenjie.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Request {
    private final Context context;
    private String[] permissions = new String[0];
    private int requestCode;
    private Object callback;

    Request(Context context) {
        this.context = context;
    }

    public Request permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public Request requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Request callback(Object callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Never shows the system dialog. Permissions not yet granted go straight to onFailed, while
     * the library first asks the user.
     */
    public void start() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (!(callback instanceof PermissionListener)) {
            return;
        }
        PermissionListener listener = (PermissionListener) callback;
        if (denied.isEmpty()) {
            listener.onSucceed(requestCode, Arrays.asList(permissions));
        } else {
            listener.onFailed(requestCode, denied);
        }
    }
}
