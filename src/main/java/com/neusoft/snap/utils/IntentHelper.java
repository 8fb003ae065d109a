package com.neusoft.snap.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import com.neusoft.androidlib.util.FileProviderUtils;
import com.neusoft.libuicustom.utils.MimeTypeUtils;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.qrcode.QrcodeLoginResultActivity;
import com.neusoft.snap.activities.qrcode.QrcodeResultActivity;
import com.neusoft.snap.config.AppPaths;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Starts the system screens the app hands work to: camera, file viewers, app settings, and the
 * screens a scanned QR text leads to.
 */
public class IntentHelper {

    /**
     * Opens the camera writing its photo to outFile, or to a new file in the camera folder when
     * outFile is null. The path is kept in AppPreferences, where onActivityResult reads it back.
     */
    public static void startCameraCapture(Activity activity, File outFile, int requestCode) {
        if (outFile == null) {
            outFile = new File(AppPaths.getCameraDir(), System.currentTimeMillis() + ".jpg");
        }
        AppPreferences.getInstance().setChatCameraPicPath(outFile.getAbsolutePath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderUtils.getUriForFile(activity, outFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the file in an app that views its type; a toast tells when there is none.
     */
    public static void openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProviderUtils.getUriForFile(context, file), MimeTypeUtils.getMimeType(file.getName()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "无法打开文件：" + file.getName(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the picture to the system gallery and tells the media scanner about it.
     */
    public static void saveImageToGallery(Context context, File file) throws FileNotFoundException {
        MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * Opens the system settings page of this app, where denied permissions can be granted.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Starts the app again from its launcher screen in a new task and closes this activity.
     */
    public static void restartToSplash(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    /**
     * Acts on a scanned QR text as the scanner on the "mine" tab does: a web login code opens the
     * login confirmation, a web address opens in the browser screen, a personal or group card opens
     * the contact or the group application, anything else is shown as text.
     */
    public static void handleScanResult(Context context, String result) {
        if (StringUtils.startsWithSafe(result, "WEBIM")) {
            Intent intent = new Intent(context, QrcodeLoginResultActivity.class);
            intent.putExtra("qrCodeStr", result);
            startActivity(context, intent);
        } else if (StringUtils.startsWithIgnoreCase(result, "http://") || StringUtils.startsWithIgnoreCase(result, "https://")) {
            ContactHelper.openUrl(context, result);
        } else if (StringUtils.startsWithSafe(result, "QRCard") || StringUtils.startsWithSafe(result, "GroupQRCard")) {
            QrCardUtils.handleQrCard(context, result);
        } else {
            Intent intent = new Intent(context, QrcodeResultActivity.class);
            intent.putExtra("qrCodeStr", result);
            startActivity(context, intent);
        }
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
