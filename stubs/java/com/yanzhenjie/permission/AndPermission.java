// Stand-in for com.yanzhenjie.permission.AndPermission (1.x API; the library is served only as an AAR that
// needs the old support library). Only with(...) is called.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;

public class AndPermission {
    public static Request with(Activity activity) {
        return new Request(activity);
    }

    public static Request with(Context context) {
        return new Request(context);
    }
}
