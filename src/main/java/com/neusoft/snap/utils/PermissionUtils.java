/*
 * Shows confirmation dialogs that explain a missing runtime permission and offer to open the app's
 * settings screen through IntentHelper.openAppSettings. The voice, location, contact and
 * audio/video dialogs report the outcome through PermissionCallback.onDenied on both buttons,
 * while the QR code dialog reports it only on cancel. The camera dialog depends on the shared
 * static lastClickTime, and permissionMethods holds reflectively looked-up methods keyed by
 * request code. getDeniedPermissionCount asks PermissionRequester how many of a fixed list of
 * permissions are still denied.
 */
package com.neusoft.snap.utils;

import android.app.Activity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.permission.runtime.request.PermissionRequester;

import java.lang.reflect.Method;

public class PermissionUtils {
    /**
     * Epoch milliseconds read by showCameraPermissionDialog. It starts at 0, so the camera dialog
     * never appears until a caller sets it.
     */
    public static long lastClickTime;
    /**
     * Maps an int request code to a Method; the static block below registers code 101.
     */
    public static SparseArray<Method> permissionMethods = new SparseArray<>();

    /**
     * Called when the user leaves a permission dialog. A null callback is accepted by every dialog
     * method.
     */
    public interface PermissionCallback {
        void onDenied();
    }

    static {
        try {
            // Looks up a public gotoCamera(Activity) method on class q by name. If either lookup
            // fails, the stack trace is printed and code 101 stays unregistered.
            permissionMethods.put(101, Class.forName("com.neusoft.snap.utils.q").getMethod("gotoCamera", new Class[]{Activity.class}));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e2) {
            e2.printStackTrace();
        }
    }

    // Only shown when lastClickTime was set within the last 50 ms.
    public static void showCameraPermissionDialog(final Activity activity) {
        // For example, with lastClickTime set 30 ms earlier the dialog shows, and at 80 ms nothing
        // happens. The confirm button only opens settings and no callback exists.
        if (System.currentTimeMillis() - lastClickTime <= 50) {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setContentGravity(Gravity.CENTER);
            dialog.setMessage(R.string.permission_camera);
            dialog.setConfirmText(R.string.permission_go_to_set);
            dialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentHelper.openAppSettings(activity);
                }
            });
            dialog.show();
        }
    }

    /**
     * The confirm button opens settings and then calls onDenied. The cancel button only calls
     * onDenied, so either button reports the result to the caller.
     */
    public static void showVoicePermissionDialog(final Activity activity, final PermissionCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setContentGravity(Gravity.CENTER);
        dialog.setMessage(R.string.permission_voice);
        dialog.setConfirmText(R.string.permission_go_to_set);
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.openAppSettings(activity);
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.show();
    }

    /**
     * Follows the same pattern as the voice dialog, with the location message: both buttons call
     * onDenied and confirm also opens settings.
     */
    public static void showLocationPermissionDialog(final Activity activity, final PermissionCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setContentGravity(Gravity.CENTER);
        dialog.setMessage(R.string.permission_location);
        dialog.setConfirmText(R.string.permission_go_to_set);
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.openAppSettings(activity);
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.show();
    }

    /**
     * Follows the same pattern as the voice dialog, with the contacts message.
     */
    public static void showContactPermissionDialog(final Activity activity, final PermissionCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setContentGravity(Gravity.CENTER);
        dialog.setMessage(R.string.permission_contact);
        dialog.setConfirmText(R.string.permission_go_to_set);
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.openAppSettings(activity);
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.show();
    }

    /**
     * Follows the same pattern as the voice dialog, with the combined audio and video message.
     */
    public static void showAudioVideoPermissionDialog(final Activity activity, final PermissionCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setContentGravity(Gravity.CENTER);
        dialog.setMessage(R.string.permission_audio_video);
        dialog.setConfirmText(R.string.permission_go_to_set);
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.openAppSettings(activity);
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.show();
    }

    public static void showQrCodePermissionDialog(final Activity activity, final PermissionCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setContentGravity(Gravity.CENTER);
        dialog.setMessage(R.string.permission_qrcode);
        dialog.setConfirmText(R.string.permission_go_to_set);
        // Unlike the other callback dialogs, confirm only opens settings and does not call
        // onDenied. Only cancel reports back.
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.openAppSettings(activity);
            }
        });
        dialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.show();
    }

    /**
     * Takes no callback and sets no cancel listener, so only confirm has an action here: opening
     * settings.
     */
    public static void showStoragePermissionDialog(final Activity activity) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setContentGravity(Gravity.CENTER);
        dialog.setMessage(R.string.permission_storage);
        dialog.setConfirmText(R.string.permission_go_to_set);
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.openAppSettings(activity);
            }
        });
        dialog.show();
    }

    public static int getDeniedPermissionCount(Activity activity) {
        // Returns the size of what getDeniedPermissions returns for this fixed list of 24 permission
        // names, so editing the list changes what is counted.
        return PermissionRequester.getDeniedPermissions(activity, "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.CAMERA", "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE", "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission.USE_SIP", "android.permission.PROCESS_OUTGOING_CALLS", "android.permission.BODY_SENSORS", "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_SMS", "android.permission.RECEIVE_WAP_PUSH", "android.permission.RECEIVE_MMS", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE").size();
    }
}
