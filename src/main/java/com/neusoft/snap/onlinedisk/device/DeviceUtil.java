/*
 * Static helpers that report whether any network is connected, using the application context from
 * SnapApplication, and how many bytes are free on external storage.
 */
package com.neusoft.snap.onlinedisk.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.neusoft.snap.SnapApplication;

import java.io.File;

/**
 * 判断设备网络状态和外部存储空间的工具类
 */

public class DeviceUtil {

    /**
     * 判断是否有网络
     *
     * @return 有已连接的网络时返回true
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) SnapApplication.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {

            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();

            if (networkInfos != null && networkInfos.length > 0) {

                // Returns true at the first network in CONNECTED state. It returns false when the
                // service is unavailable, the list is null or empty, or no network is connected.
                for (int i = 0; i < networkInfos.length; i++) {

                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {

                        return true;

                    }

                }

            }
        }

        return false;
    }


    /**
     * 获得外部存储可用空间 大小,返回为bytes 例如SDcard
     *
     * @return 可用空间的字节数
     */
    public static long getAvailableStorage() {

        File sdcardDir = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(sdcardDir.getPath());
        // Both values are held as long before they are multiplied. For example, 1,000,000 blocks
        // of 4096 bytes give 4,096,000,000 without overflowing an int.
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        return availCount * blockSize;

    }
}
