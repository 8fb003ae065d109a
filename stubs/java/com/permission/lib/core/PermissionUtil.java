/* Stand-in for the permission helper library: asks for runtime permissions and reports the answer
 * to a PermissionListener, through PermissionRequester (so the activity's onRequestPermissionsResult
 * must reach PermissionRequester.onRequestPermissionsResult). */
package com.permission.lib.core;

import android.app.Activity;

import com.permission.runtime.request.PermissionRequester;

public class PermissionUtil {

    public interface PermissionListener {
        void onGranted(int requestCode);

        void onDenied(int requestCode);
    }

    private final PermissionRequester requester;

    private PermissionUtil(Activity activity) {
        this.requester = PermissionRequester.with(activity);
    }

    public static PermissionUtil getInstancePermission(Activity activity) {
        return new PermissionUtil(activity);
    }

    public PermissionUtil permission(String... permissions) {
        requester.permissions(permissions);
        return this;
    }

    public void request(final PermissionListener listener) {
        requester.request(new PermissionRequester.Callback() {
            @Override
            public void onGranted(int requestCode) {
                listener.onGranted(requestCode);
            }

            @Override
            public void onDenied(int requestCode) {
                listener.onDenied(requestCode);
            }
        });
    }
}
