/*
 * Builds and creates the SDK's folders under one storage root, laid out as
 * /neusoft/cloudpush/data/<cpId>/<type>/ for message files, plus sdk and log folders. The root is
 * chosen once and kept in the static storageDir that the path methods build on. getStorageDir
 * prefers external storage. initDirs creates the per-type folders for a cpId. The other methods
 * only compute paths, naming files after the message time, or look for a web page's index.html.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.content.Context;
import android.os.Environment;

import com.neusoft.saca.cloudpush.sdk.message.MessageType;

import java.io.File;
import java.io.FilenameFilter;

public class PathUtil {
    private static final String BASE_CLOUDPUSH_PATH = "/neusoft/cloudpush/";

    private static final String messagePathName = "/message/";
    private static final String imagePathName = "/image/";
    private static final String audioPathName = "/audio/";
    private static final String videoPathName = "/video/";
    private static final String filePathName = "/file/";
    private static final String webPathName = "/web/";
    private static final String netdiskDownloadPathName = "/netdisk/";// 网盘下载目录

    private static final String meetingPathName = "/meeting/";

    /**
     * Shared root for the paths; it is set lazily and never reset, so the first method that sets
     * it decides it.
     */
    private static File storageDir = null;

    /**
     * Cached absolute SDK folder with a trailing slash; empty means not yet computed.
     */
    private static String sdkPathDir = "";
    private static final String WEB_INDEX_FILE = "index.html";

    public static void initDirs(String cpId, Context ctx) {
        // TXT resolves to the image folder as well, so five distinct type folders result; mkdirs
        // is skipped when a folder already exists.
        initPath(MessageType.AUDIO, cpId, ctx);
        initPath(MessageType.IMAGE, cpId, ctx);
        initPath(MessageType.TXT, cpId, ctx);
        initPath(MessageType.VIDEO, cpId, ctx);
        initPath(MessageType.FILE, cpId, ctx);
        initPath(MessageType.WEBLINK, cpId, ctx);

        File file = new File(getStorageDir(ctx), BASE_CLOUDPUSH_PATH + "log/");
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static String getSdkRootPath(Context ctx) {
        if (!StringUtil.isEmpty(sdkPathDir)) {
            return sdkPathDir;
        }
        File file = new File(getStorageDir(ctx), BASE_CLOUDPUSH_PATH + "sdk/");
        if (!file.exists()) {
            file.mkdirs();
        }
        sdkPathDir = file.getAbsolutePath();
        // File paths carry no trailing slash, so lastIndexOf is below the length and a slash is
        // appended whenever the path has more than one character, e.g. .../cloudpush/sdk becomes
        // .../cloudpush/sdk/.
        if (sdkPathDir.lastIndexOf("/") < sdkPathDir.length() && (sdkPathDir.length() > 1)) {
            sdkPathDir = sdkPathDir + "/";
        }
        return sdkPathDir;
    }

    /**
     * Uses storageDir as it stands; it remains null until getStorageDir or a public
     * getLocalPathFile... method sets it.
     */
    public static File getImagePath(String cpid) {
        String localPathFile = getLocalPathFile(MessageType.IMAGE, cpid);
        return new File(storageDir, localPathFile);
    }

    public static File getAudioPath(String cpid) {
        String localPathFile = getLocalPathFile(MessageType.AUDIO, cpid);
        return new File(storageDir, localPathFile);
    }

    public static File getFilePath(String cpid) {
        String localPathFile = getLocalPathFile(MessageType.FILE, cpid);
        return new File(storageDir, localPathFile);
    }

    public static File getVideoPath(String cpid) {
        String localPathFile = getLocalPathFile(MessageType.VIDEO, cpid);
        return new File(storageDir, localPathFile);
    }

    public static File getMessagePath(String cpid) {
        String localPathFile = getLocalPathFile(MessageType.TXT, cpid);
        return new File(storageDir, localPathFile);
    }

    /**
     * Unlike its neighbours this is an instance method, so it needs a PathUtil object.
     */
    public File getWebPath(String cpid) {
        String localPathFile = getLocalPathFile(MessageType.WEBLINK, cpid);
        return new File(storageDir, localPathFile);
    }

    private static File getStorageDir(Context ctx) {
        // Caches external storage when it exists, otherwise the internal files directory.
        if (storageDir == null) {
            File sdcard = Environment.getExternalStorageDirectory();
            // When external storage is absent, ctx must be non-null to reach the internal files
            // directory.
            if (sdcard.exists()) {
                storageDir = sdcard;
            } else {
                storageDir = ctx.getFilesDir();
            }
        }

        return storageDir;
    }

    private static File initPath(MessageType msgType, String cpid, Context ctx) {
        String localPathFile = getLocalPathFile(msgType, cpid);
        File file = new File(getStorageDir(ctx), localPathFile);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getTempPath(File target) {
        // Appends .tmp to the absolute path, e.g. /x/a.jpg gives /x/a.jpg.tmp.
        return new File(target.getAbsoluteFile() + ".tmp");
    }

    private static String getLocalPathFile(MessageType msgType, String cpid) {
        String subPath = messagePathName;
        // Types not named below keep messagePathName; TXT and the other listed non-media types map
        // to the image folder. For example, IMAGE with cpid c1 gives
        // /neusoft/cloudpush/data/c1/image/.
        switch (msgType) {
            case IMAGE:
                subPath = imagePathName;
                break;
            case VIDEO:
                subPath = videoPathName;
                break;
            case WEBLINK:
                subPath = webPathName;
                break;
            case AUDIO:
                subPath = audioPathName;
                break;
            case FILE:
                subPath = filePathName;
                break;
            case TXT:
                subPath = imagePathName;
                break;
            case USERDEF:
                subPath = imagePathName;
                break;
            case LOCATION:
                subPath = imagePathName;
                break;
            case COMMAND:
                subPath = imagePathName;
                break;
            case CONFIRM:
                subPath = imagePathName;
                break;
            case NOTIFICATION:
                subPath = imagePathName;
                break;
        }
        return BASE_CLOUDPUSH_PATH + "data/" + cpid + subPath;
    }

    public static String getLocalPathFile(MessageType msgType, String cpid, long msgTime, String fileNamePath) {
        String folderPath = getLocalPathFile(msgType, cpid);
        String path;
        // Keeps only the last path segment and prefixes the message time. VIDEO, c1, 1000 and
        // a/b/clip.mp4 give /neusoft/cloudpush/data/c1/video/1000-clip.mp4 under storageDir. A
        // null fileNamePath throws.
        if (fileNamePath.contains("/")) {
            path = folderPath + String.valueOf(msgTime) + "-" + fileNamePath.substring(fileNamePath.lastIndexOf("/") + 1);
        } else {
            path = folderPath + String.valueOf(msgTime) + "-" + fileNamePath;
        }

        // Falls back to external storage without the existence check that getStorageDir makes, and
        // this choice sticks for later calls.
        if (storageDir == null) {
            storageDir = Environment.getExternalStorageDirectory();
        }
        return new File(storageDir, path).getAbsolutePath();
    }

    public static String getLocalPathFileWeb(String cpid, long msgTime) {
        // Each web message gets its own folder, named after msgTime, inside the web folder.
        String localPathFile = getLocalPathFile(MessageType.WEBLINK, cpid) + String.valueOf(msgTime);
        if (storageDir == null) {
            storageDir = Environment.getExternalStorageDirectory();
        }
        return getWebIndexFile(new File(storageDir, localPathFile).getAbsolutePath());
    }

    public static String getWebIndexFile(String rootPath) {
        File fileRoot = new File(rootPath);
        File indexFile = new File(fileRoot, "/" + WEB_INDEX_FILE);
        // A missing root still yields root/index.html, so callers get a path even before any
        // content is there.
        if (!fileRoot.exists()) {
            return indexFile.getAbsolutePath();
        }
        if (indexFile.exists()) {
            return indexFile.getAbsolutePath();
        }

        // look for an index file one level below the root
        for (File file : fileRoot.listFiles()) {
            // The first subfolder holding index.html wins, in whatever order listFiles returns.
            if (file.isDirectory()) {
                // IndexFilter is an inner class, so an enclosing PathUtil object is needed to
                // create it.
                File[] fs = file.listFiles(new PathUtil().new IndexFilter());
                if (fs.length > 0) {
                    return fs[0].getAbsolutePath();
                }
            }
        }

        return indexFile.getAbsolutePath();
    }

    /**
     * Accepts only files named exactly index.html.
     */
    class IndexFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            if (WEB_INDEX_FILE.equals(filename)) {
                return true;
            }
            return false;
        }

    }

    public static String getLocalPathFileVideoThn(String cpid, long msgTime) {
        // The thumbnail path is the message time plus .png in the video folder, e.g. c1 and 1000
        // give .../data/c1/video/1000.png.
        String localPathFile = getLocalPathFile(MessageType.VIDEO, cpid) + String.valueOf(msgTime) + ".png";
        if (storageDir == null) {
            storageDir = Environment.getExternalStorageDirectory();
        }
        return new File(storageDir, localPathFile).getAbsolutePath();
    }
}
