/* Stand-in for the runtime-permission helper: asks for runtime permissions through the Activity API
 * and reports the answer to a Callback. Permissions already held are granted at once; otherwise the
 * activity's onRequestPermissionsResult must pass its arguments to onRequestPermissionsResult here. */
package com.permission.runtime.request;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionRequester {

    public interface Callback {
        void onGranted(int requestCode);

        void onDenied(int requestCode);
    }

    /** Request codes stay in the low 16 bits, which FragmentActivity leaves to the activity. */
    private static final int FIRST_REQUEST_CODE = 0x4000;
    private static final SparseArray<Callback> pending = new SparseArray<Callback>();
    private static int nextRequestCode = FIRST_REQUEST_CODE;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<String>();

    private PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    public static PermissionRequester with(Activity activity) {
        return new PermissionRequester(activity);
    }

    public PermissionRequester permissions(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(Callback callback) {
        int requestCode = nextRequestCode();
        List<String> denied = getDeniedPermissions(activity, permissions.toArray(new String[0]));
        if (denied.isEmpty()) {
            callback.onGranted(requestCode);
            return;
        }
        pending.put(requestCode, callback);
        activity.requestPermissions(denied.toArray(new String[0]), requestCode);
    }

    /**
     * The permissions among the given ones that the app does not hold; none below Android 6.
     */
    public static List<String> getDeniedPermissions(Activity activity, String... permissions) {
        List<String> denied = new ArrayList<String>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return denied;
        }
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * Reports the user's answer to the callback of that request: granted only if every permission was.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Callback callback = pending.get(requestCode);
        if (callback == null) {
            return;
        }
        pending.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onGranted(requestCode);
        } else {
            callback.onDenied(requestCode);
        }
    }

    private static synchronized int nextRequestCode() {
        int code = nextRequestCode;
        nextRequestCode = code >= 0xffff ? FIRST_REQUEST_CODE : code + 1;
        return code;
    }
}
