/*
 * Shared helpers for the online disk activities: a static registry of activities that can be
 * finished together, two UI event broadcasts, an extension-to-icon mapping, local storage paths
 * keyed by file id, and parsing of a folder listing response into FileVO objects. addActivity and
 * removeActivity maintain the registry, and finishActivities finishes and empties whatever list it
 * is given. parseFileList builds one flat list with folder entries before file entries, tagging
 * each with fileType "dir" or "file".
 */
package com.neusoft.snap.onlinedisk.file;

import android.app.Activity;
import android.os.Environment;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.onlinedisk.util.DiskLogger;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.vo.FileVO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网盘辅助类
 *
 */
public class DiskHelper {


    //所有需要finish的activity
    private static final List<Activity> activities = new ArrayList<Activity>();

    /**
     * Returns the live static list, not a copy, so passing it to finishActivities also empties the
     * registry itself.
     */
    public static List<Activity> getActivities() {
        return activities;
    }

    /**
     * The contains check keeps each activity in the list at most once, so registering the same
     * instance twice has no further effect.
     */
    public static void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * Removing an activity that was never added leaves the list unchanged.
     */
    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Works on whatever list is passed; a null list is ignored, and the passed list is cleared
     * afterwards, which empties the registry when the argument came from getActivities.
     */
    public static void finishActivities(List<Activity> activities) {
        if (activities == null) {
            return;
        }
        // Walks from the end of the list, so the most recently added activity is finished first.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            activity.finish();
        }
        activities.clear();
    }

    /**
     * 发送批量删除成功的广播
     */
    public static void broadcastMultiDeleteSuccess() {
        // The event has only its type set and carries no other data.
        UIEvent uiEvent = new UIEvent();
        uiEvent.setType(UIEventType.MultiDeleteFileSuccess);
        UIEventManager.getInstance().broadcast(uiEvent);
    }

    /**
     * 发送移动成功的广播
     */
    public static void broadcastPanMoveSuccess() {
        UIEvent uiEvent = new UIEvent();
        uiEvent.setType(UIEventType.PanMoveSuccess);
        UIEventManager.getInstance().broadcast(uiEvent);
    }

    /**
     * 根据文件类型获取对应的图标
     *
     * @param extension 后缀名
     * @return 图标的资源id
     */
    public static int getFileIconRes(String extension) {
        // Extensions are matched case-insensitively, so "PDF" picks the pdf icon, and anything not
        // listed below, such as "mp3", keeps this default file icon.
        int iconRes = R.drawable.pan_file_icon;
        if (StringUtils.equalsIgnoreCase(extension, "doc") || StringUtils.equalsIgnoreCase(extension, "docx")) {
            iconRes = R.drawable.online_disk_file_detail_word;
        } else if (StringUtils.equalsIgnoreCase(extension, "ppt") || StringUtils.equalsIgnoreCase(extension, "pptx")) {
            iconRes = R.drawable.online_disk_file_detail_ppt;
        } else if (StringUtils.equalsIgnoreCase(extension, "xls") || StringUtils.equalsIgnoreCase(extension, "xlsx")) {
            iconRes = R.drawable.online_disk_file_detail_xlsx;
        } else if (StringUtils.equalsIgnoreCase(extension, "rar")) {
            iconRes = R.drawable.online_disk_file_detail_rar;
        } else if (StringUtils.equalsIgnoreCase(extension, "zip")) {
            iconRes = R.drawable.online_disk_file_detail_zip;
        } else if (StringUtils.equalsIgnoreCase(extension, "pdf")) {
            iconRes = R.drawable.online_disk_file_detail_pdf;
        } else if (StringUtils.equalsIgnoreCase(extension, "txt")) {
            iconRes = R.drawable.online_disk_file_detail_txt;
        }
        return iconRes;
    }

    /**
     * 获取文件目录，如果没有就自动创建
     *
     * @return 文件目录
     */
    public static File getFileDir(String fileId) {
        // The path is the external storage root plus /snap_im/file/ plus the file id, the same
        // path getFilePath returns, so each file id gets its own directory.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snap_im/file/" + fileId);
        // The result of mkdirs is not checked, so the File is returned even if the directory could
        // not be created.
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 获取文件的路径
     *
     * @return 文件的路径
     */
    public static String getFilePath(String fileId) {
        // Builds the same path as getFileDir but does not touch the file system.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/snap_im/file/" + fileId;
    }

    /**
     * 网盘 解析文件夹/文件数据
     *
     * @param jsonObject
     * @return
     */
    public static List<FileVO> parseFileList(JSONObject jsonObject) {
        // Folder entries are added first, then file entries, and the returned list keeps that
        // order.
        List<FileVO> fileVOs = new ArrayList<>();
        try {
            // The response is expected to hold a "dir" array and a "file" array, each element of
            // which is cast to JSONObject.
            JSONArray dirJsonArray = JsonUtils.getJSONArray(jsonObject, "dir");
            for (int i = 0; i < dirJsonArray.length(); i++) {
                FileVO fileVO = new FileVO();

                JSONObject object = (JSONObject) dirJsonArray.get(i);
                fileVO.setFileType("dir");
                // JSONObject.getString throws JSONException when a key is missing, which stops
                // parsing of the rest of the response.
                fileVO.setFileAmount(object.getString("fileAmount"));
                fileVO.setId(object.getString("id"));
                fileVO.setName(object.getString("name"));
                fileVO.setOrderNumber(object.getString("orderNumber"));
                fileVO.setOwner(object.getString("owner"));
                // Only creator is read through JsonUtils.getString instead of
                // JSONObject.getString.
                fileVO.setCreator(JsonUtils.getString(object, "creator"));
                fileVO.setParent(object.getString("parent"));
                fileVOs.add(fileVO);
            }
            JSONArray fileJSonArray = JsonUtils.getJSONArray(jsonObject, "file");
            for (int i = 0; i < fileJSonArray.length(); i++) {
                FileVO fileVO = new FileVO();

                JSONObject object = (JSONObject) fileJSonArray.get(i);
                fileVO.setFileType("file");
                // File entries read a different set of keys from folders and never set fileAmount,
                // orderNumber or parent, while folder entries never set uploadTime.
                fileVO.setCompressed(object.getString("compressed"));
                fileVO.setDescription(object.getString("description"));
                fileVO.setId(object.getString("id"));
                fileVO.setUid(object.getString("uid"));
                fileVO.setName(object.getString("name"));
                fileVO.setOwner(object.getString("owner"));
                fileVO.setPath(object.getString("path"));
                fileVO.setPreview(object.getString("preview"));
                fileVO.setPublisherName(object.getString("publisherName"));
                fileVO.setSizeInBytes(object.getString("sizeInBytes"));
                fileVO.setType(object.getString("type"));
                fileVO.setUid(object.getString("uid"));
                fileVO.setUploadTime(object.getString("uploadTime"));
                fileVO.setIsImage(object.getString("isImage"));
                fileVOs.add(fileVO);
            }
        } catch (JSONException e) {
            // On a JSONException the entries parsed before the failure stay in the list, so
            // callers get a partial result rather than an error.
            e.printStackTrace();
            DiskLogger.log("parseFileListJson", "parseFileListJson err");
        }
        // The returned list is never null; it is empty when both arrays are empty or the first
        // entry fails to parse.
        return fileVOs;
    }
}
