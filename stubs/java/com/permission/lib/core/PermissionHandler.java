/* Stand-in for the permission helper library: asks for runtime permissions and reports the answer
 * to an OnHandlerPermissionListener, through PermissionRequester (so the activity's
 * onRequestPermissionsResult must reach PermissionRequester.onRequestPermissionsResult). */
package com.permission.lib.core;

import android.app.Activity;

import com.permission.runtime.request.PermissionRequester;

public class PermissionHandler {

    public interface OnHandlerPermissionListener {
        void onGrantedPermission(int checkCode);

        void onDeniedPermission(int checkCode);
    }

    private final PermissionRequester requester;

    private PermissionHandler(Activity activity) {
        this.requester = PermissionRequester.with(activity);
    }

    public static PermissionHandler getInstance(Activity activity) {
        return new PermissionHandler(activity);
    }

    public PermissionHandler permissions(String... permissions) {
        requester.permissions(permissions);
        return this;
    }

    public void request(final OnHandlerPermissionListener listener) {
        requester.request(new PermissionRequester.Callback() {
            @Override
            public void onGranted(int requestCode) {
                listener.onGrantedPermission(requestCode);
            }

            @Override
            public void onDenied(int requestCode) {
                listener.onDeniedPermission(requestCode);
            }
        });
    }
}
