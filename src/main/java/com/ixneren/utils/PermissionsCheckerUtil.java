/*
 * Reports whether any given permission is denied, checking each against the application context
 * kept at construction.
 */
package com.ixneren.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsCheckerUtil {

    private final Context mContext;

    public PermissionsCheckerUtil(Context context) {
        // Stores the application context, so the passed context itself is not retained.
        mContext = context.getApplicationContext();
    }

    // 判断权限是否缺失
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first denied permission; an empty list returns false.
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean lacksPermission(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) ==
                PackageManager.PERMISSION_DENIED;
    }
}
