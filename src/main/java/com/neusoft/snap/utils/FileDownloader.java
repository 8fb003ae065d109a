/*
 * Makes sure a remote file exists in a local directory. An existing file is reused; otherwise the
 * file is streamed over HTTP and saved through FileUtils. The integer result tells callers which
 * case happened: 1 already cached, 0 newly saved, -1 save failed.
 */
package com.neusoft.snap.utils;

import com.neusoft.nmaf.util.FileUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    /**
     * 文件缓存或下载（文件地址，本地目录，文件名称）
     */
    public static int cacheOrDownload(String fileAdress, String localDir, String fileName) {
        // 文件已缓存，直接使用缓存文件数据
        if (FileUtils.existsInStorage(localDir + fileName)) {
            return 1;
        }// 文件未缓存，下载文件并缓存（失败返回-1，成功返回0）
        else {
            String filePath = null;
            // The stream is null when the connection failed, and FileUtils.saveStream receives it
            // regardless; its returned path alone decides between 0 and -1.
            InputStream inputStream = openStream(fileAdress);
            filePath = FileUtils.saveStream(localDir, fileName, inputStream);
            if (filePath == null) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * 文件下载（文件地址）
     */
    public static InputStream openStream(String fileAdress) {
        InputStream in = null;
        try {
            URL url = new URL(fileAdress);
            // Opening the input stream sends the GET request. HttpURLConnection throws an
            // IOException here for error status codes.
            HttpURLConnection httpConnect = (HttpURLConnection) url.openConnection();
            in = httpConnect.getInputStream();
        } catch (Exception e) {
            in = null;
            // Any failure, such as a malformed URL, a network error or an HTTP error, is printed
            // and reported as a null stream, not rethrown.
            e.printStackTrace();
        }
        return in;
    }
}
