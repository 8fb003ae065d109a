/*
 * Helpers for sharing files as message beans. They provide an extension whitelist with lookup
 * checks, and a converter from a file or content URI to a filesystem path. Two builders wrap a
 * local path in a ReceivedMessageBodyBean → ReceivedMessageBaseBean → ReceivedMessageFileBean
 * chain. Each builder passes the result to the main tab under the extra "shareDataBean".
 */
package com.neusoft.snap.nanjingwenlian.commontab;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.SnapApplication;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

public class ShareFileHelper {

    /**
     * The set itself is case-sensitive, but isSupportedExtension lowercases before the lookup, so
     * "PDF" matches through "pdf".
     */
    public static final HashSet<String> SUPPORTED_EXTENSIONS;
    static {
        SUPPORTED_EXTENSIONS = new HashSet<>();
        SUPPORTED_EXTENSIONS.add("doc");
        SUPPORTED_EXTENSIONS.add("docx");
        SUPPORTED_EXTENSIONS.add("ppt");
        SUPPORTED_EXTENSIONS.add("pptx");
        SUPPORTED_EXTENSIONS.add("xls");
        SUPPORTED_EXTENSIONS.add("xlsx");
        SUPPORTED_EXTENSIONS.add("rar");
        SUPPORTED_EXTENSIONS.add("zip");
        SUPPORTED_EXTENSIONS.add("pdf");
        SUPPORTED_EXTENSIONS.add("txt");
        SUPPORTED_EXTENSIONS.add("PNG");
        SUPPORTED_EXTENSIONS.add("JPG");
        SUPPORTED_EXTENSIONS.add("png");
        SUPPORTED_EXTENSIONS.add("jpg");
    }

    public static boolean isSupportedExtension(String extension){
        // Null gives false. Locale.ROOT keeps the lowercasing independent of the device language.
        return extension != null && SUPPORTED_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT));
    }

    public static boolean isImageExtension(String extension) {
        // The comparison ignores case, and null gives false.
        return "png".equalsIgnoreCase(extension) || "jpg".equalsIgnoreCase(extension);
    }

    /**
     * 分享图片的方法
     * @param context 当前环境
     * @param url 文件路径
     * @param fileExtension 文件扩展名
     */
    public static void shareImageFile(Context context, String url, String fileExtension){
        ReceivedMessageBodyBean body = new ReceivedMessageBodyBean();
        ReceivedMessageBaseBean baseBean = new ReceivedMessageBaseBean();
        ReceivedMessageFileBean fileBean = new ReceivedMessageFileBean();

        File file = new File(url);
        fileBean.setRealPath(url);
        // Each call gets a fresh random markId, so sharing the same file twice yields two distinct
        // beans.
        fileBean.setMarkId(UUID.randomUUID().toString());
        // The name is the text after the last "/"; for example, "/sdcard/a/b.jpg" gives "b.jpg".
        // With no slash, lastIndexOf returns -1 and the whole string is kept.
        fileBean.setName(url.substring(url.lastIndexOf("/") + 1, url.length()));
        fileBean.setFrom("image");
        fileBean.setExt(fileExtension);

        //文件大小
        long fileSize = file.length();
        // File.length returns 0 for a missing file, so such a file is shared with size 0.
        fileBean.setSize(fileSize);
        fileBean.setSelfFlag(true);
        fileBean.setHaveOriginal(0);
        baseBean.setFmfb(fileBean);
        body.setMessage(baseBean);
        Bundle bundleExtras  =new Bundle();
        bundleExtras.putSerializable("shareDataBean",body);
        ContactHelper.openMainTabWithExtras(context,bundleExtras);
    }

    /**
     * 分享云盘文件的方法
     * @param context 当前环境
     * @param url 文件路径
     * @param fileExtension 文件扩展名
     */
    public static void shareCloudFile(Context context, String url, String fileExtension){

        ReceivedMessageBodyBean body = new ReceivedMessageBodyBean();
        ReceivedMessageBaseBean baseBean = new ReceivedMessageBaseBean();
        ReceivedMessageFileBean fileBean = new ReceivedMessageFileBean();

        File file = new File(url);
        // Unlike shareImageFile, this stores the path in pathId rather than realPath and takes the
        // name from File.getName. It also fixes id to "UPLOAD" with an empty uId.
        fileBean.setMarkId(UUID.randomUUID().toString());
        fileBean.setName(file.getName());
        fileBean.setFrom("CloudFile");
        fileBean.setExt(fileExtension);
        long fileSize = file.length();
        fileBean.setSize(fileSize);
        fileBean.setId("UPLOAD");
        fileBean.setuId("");
        fileBean.setPathId(url);
        baseBean.setFmfb(fileBean);
        body.setMessage(baseBean);
        Bundle bundleExtras  =new Bundle();
        bundleExtras.putSerializable("shareDataBean", body);
        ContactHelper.openMainTabWithExtras(context,bundleExtras);
    }

    /**
     * 从URI获取文件路径
     * @param uri 文件的 uri 路径
     * @return url路径
     */
    public static String getPathFromUri(Uri uri){
        String path = null;

        // A null URI yields null.
        if (uri == null) {
            return path;
        }

        String scheme = uri.getScheme();
        // A URI without a scheme is treated as a plain path, the same as "file".
        if (scheme == null)
            path = uri.getPath();
        else if ("file".equals(scheme)) {
            path = uri.getPath();
        } else if ("content".equals(scheme)) {
            // Content URIs are resolved by reading the MediaStore DATA column. If the provider
            // returns no cursor, no row or no such column, the result stays null.
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = SnapApplication.appContext.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (columnIndex > -1) {
                        path = cursor.getString(columnIndex);
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        // Any other scheme falls through and returns null.
        return path;

    }
}
