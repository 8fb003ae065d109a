/*
 * Shows a confirm dialog about a missing permission whose buttons open this app's system settings
 * page or simply close it, optionally finishing the calling activity either way.
 */
package com.neusoft.libuicustom.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.R;

public class DialogUtils {

    /**
     * Tells that a permission is missing: the message, a button to the app's system settings and a
     * cancel button. With finishOnDeny, either button also finishes the activity the context is.
     */
    public static void showPermissionTip(final Context context, String message, final boolean finishOnDeny) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        // Neither back nor an outside touch closes the dialog, so the user can leave only through
        // the two buttons, and both of them run finishIfAsked.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(message);
        dialog.setConfirmText(R.string.snap_permission_go_to_settings);
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null));
                // Starting an activity from a context that is not an Activity, such as the
                // application context, needs a new task, or startActivity throws.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                // Runs after startActivity, so the settings screen is already requested when the
                // caller finishes.
                finishIfAsked(context, finishOnDeny);
            }
        });
        dialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishIfAsked(context, finishOnDeny);
            }
        });
        dialog.show();
    }

    private static void finishIfAsked(Context context, boolean finish) {
        // A context that is not an Activity has nothing to finish, so the flag then has no effect.
        if (finish && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

}
