/*
 * Holds the shared state and helpers for the online-disk screens. It provides fixed string keys,
 * each equal to its own field name, plus a size limit and numeric error codes. A static list
 * records open activities so they can be closed together. A static selection callback receives
 * chosen files along with that list. Other methods broadcast typed UI events through the
 * UIEventManager singleton or classify a file type string as a document.
 */
package com.neusoft.nmaf.util;

import android.app.Activity;

import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskSelectCallback;
import com.neusoft.snap.vo.FileVO;

import java.util.ArrayList;
import java.util.List;

public class OnlineDiskUtils {

	public static String currentPathId = "currentPathId";
	public static String currentPathName = "currentPathName";
	public static String moveUIdList = "moveUIdList";
	public static String moveFileList = "moveFileList";
	public static String multiFileList = "multiFileList";

	public static String filePath = "filePath";

	public static String fileName = "fileName";
	public static String parentFileName = "parentFileName";
	public static String isRoot = "isRoot";

	public static String selectedFilePathList = "selectedFilePathList";

	public static String asc = "asc";
	public static String desc = "desc";
	
	public static String panType = "panType";
	
	public static String personalPan = "personalPan";
	
	public static String groupPan = "groupPan";
	
	public static String groupId = "groupId";
	
	public static String creatorId = "creatorId";
	
	public static String personalId = "personalId";
	
	public static String targetUserId = "targetUserId";
	
	public static String msgType = "msgType";
	
	public static String multiMode = "multiMode";
	
	public static String panSendMode = "panSendMode";
	
	/**
	 * 1024 * 1024 * 50 = 52,428,800 bytes (50 MiB); the product fits in an int before widening to
	 * long.
	 */
	public static long maxFileSize = 1024 * 1024 * 50;
	
	/**
	 * Process-wide list in push order; it keeps a reference to each activity until removeActivity
	 * or finishActivities clears it.
	 */
	private static final List<Activity> activityStack = new ArrayList<Activity>();
	
	/**
	 * Returns the live shared list rather than a copy, so finishActivities(getActivities())
	 * empties the shared stack itself.
	 */
	public static List<Activity> getActivities() {
		return activityStack;
	}
	
	/**
	 * The contains check (by equals) keeps each activity in the list at most once, so repeated
	 * pushes do not make duplicate finish calls later.
	 */
	public static void pushActivity(Activity activity) {
		if (!activityStack.contains(activity)) {
			activityStack.add(activity);
		}
	}
	
	public static void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}
	
	
    /**
     * Each notify method broadcasts an event that carries only its type; listeners must fetch any
     * changed data themselves.
     */
    public static void notifyCreateFolderSuccess() {
    	UIEvent e = new UIEvent();
        e.setType(UIEventType.CreateFolderSuccess);
        UIEventManager.getInstance().broadcast(e);
    }
    
    public static void notifyMultiDeleteSuccess() {
    	UIEvent e = new UIEvent();
        e.setType(UIEventType.MultiDeleteFileSuccess);
        UIEventManager.getInstance().broadcast(e);
    }
    
    
    public static void notifyPanMoveSuccess() {
    	UIEvent e = new UIEvent();
        e.setType(UIEventType.PanMoveSuccess);
        UIEventManager.getInstance().broadcast(e);
    }
    
    public static void notifyRenameSuccess() {
    	UIEvent e = new UIEvent();
        e.setType(UIEventType.RenameFileSuccess);
        UIEventManager.getInstance().broadcast(e);
    }
    
    public static void notifyDeleteSuccess() {
   	 UIEvent e = new UIEvent();
        e.setType(UIEventType.DeleteFileSuccess);
        UIEventManager.getInstance().broadcast(e);
   }
    
	/**
	 * Finishes from the last element to the first, so the most recently pushed activity closes
	 * first, then empties the list; a null list is ignored.
	 */
	public static void finishActivities(List<Activity> activities) {
		if (activities != null) {
			for(int i = activities.size()-1; i >= 0; i --) {
				activities.get(i).finish();
			}
			activities.clear();
		}
	}
	
	/**
	 * A single shared receiver: setting a new one replaces the old, and null turns dispatching
	 * into a no-op.
	 */
	private static OnlineDiskSelectCallback callback;
	public static void setCallback(OnlineDiskSelectCallback c) {
		callback = c;
	}
	
	/**
	 * Also passes the shared activity list so the receiver can close the selection screens it came
	 * through.
	 */
	public static void dispatchFiles(List<FileVO> files) {
		if (callback != null) {
			callback.onSelect(files,getActivities());
		}
	}
	
	/**
	 * Wraps one file in a one-element list; a null file is passed on as a null entry.
	 */
	public static void dispatchFile(FileVO file) {
		List<FileVO> files = new ArrayList<FileVO>(1);
		files.add(file);
		dispatchFiles(files);
	}
	
	/**
	 * Matching goes through StringUtils.equalsIgnoreCase, which trims and uppercases, so " PDF "
	 * matches while a null type gives false; eight extensions are accepted.
	 */
	public static boolean isDocument(String type) {
		boolean result = false;
		if (StringUtils.equalsIgnoreCase(type, "pdf") || StringUtils.equalsIgnoreCase(type, "doc") || StringUtils.equalsIgnoreCase(type, "docx")
				|| StringUtils.equalsIgnoreCase(type, "xlsx") || StringUtils.equalsIgnoreCase(type, "ppt") || StringUtils.equalsIgnoreCase(type, "pptx")
				|| StringUtils.equalsIgnoreCase(type, "xls") || StringUtils.equalsIgnoreCase(type, "txt")) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Each constant's value is the negative of the number in its name, e.g. errorCode4001 is
	 * -4001.
	 */
	public static class ErrorCode  {

        public static int errorCode4001 = -4001;
        public static int errorCode4002 = -4002;
        public static int errorCode4003 = -4003;
        public static int errorCode4004 = -4004;
        public static int errorCode4005 = -4005;
        public static int errorCode4006 = -4006;
        public static int errorCode4007 = -4007;
        public static int errorCode4008 = -4008;
        public static int errorCode4009 = -4009;
        public static int errorCode4010 = -4010;
        public static int errorCode4011 = -4011;
        public static int errorCode4012 = -4012;
        public static int errorCode4013 = -4013;
        public static int errorCode4014 = -4014;
        public static int errorCode4015 = -4015;
        public static int errorCode4016 = -4016;
        public static int errorCode4017 = -4017;

    }
}
