/*
 * Builds file system paths for the security module under the app's private files directory.
 */
package com.neusoft.snap.security.screenlock.storage;

import com.neusoft.snap.SnapApplication;

/**
 * 安全模块路径工具
 */
public class SecurityPaths {
    /**
     * 获取应用的files目录，获取失败时返回空字符串
     */
    public static String getFilesDirPath() {
        String filesDirPath;
        try {
            filesDirPath = SnapApplication.appContext.getFilesDir().getAbsolutePath();
        } catch (Exception e) {
            // Both exceptions and Errors fall back to an empty string, so building a path never
            // throws here.
            filesDirPath = "";
        } catch (Error e) {
            filesDirPath = "";
        }
        return filesDirPath;
    }

    /**
     * 获得安全配置文件目录
     */
    public static String getSecurityConfigPath() {
        return getFilesDirPath() + "/securityConfig/";
    }
}
