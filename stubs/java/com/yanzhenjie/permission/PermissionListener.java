// Stand-in for com.yanzhenjie.permission.PermissionListener (AndPermission 1.x is served only as an AAR
// that needs the old support library).
package com.yanzhenjie.permission;

import java.util.List;

public interface PermissionListener {
    void onSucceed(int requestCode, List<String> grantPermissions);

    void onFailed(int requestCode, List<String> deniedPermissions);
}
