/*
 * Captures the current activity's screen when the web socket asks for it and sends the capture
 * back with a view-tree description. getBitmap stores the activity, hands this object's handler to
 * the socket code and opens the connection. The socket later posts a message with arg1 1, and
 * handleMessage, on the handler's thread, bitmaps the window, rebuilds the static button lists,
 * drives SnapShotView and sends the result. No snapshot is sent when the new bitmap equals the
 * last one.
 */
package com.neusoft.sdk.codeless;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.neusoft.sdk.NeuSdkApplication;
import com.neusoft.sdk.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ViewInfoNeu {

	Activity activity;
	public static View rootViewBase = null;
	View rootView = null;
	
	ArrayList<String> delegate_list = new ArrayList<String>();
	
	
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	static ViewInfoNeu g_viewInfo;

	/**
	 * Lazily creates one shared instance; synchronized so two concurrent first calls cannot each
	 * create one.
	 */
	static synchronized ViewInfoNeu getViewInfo() {
		if (g_viewInfo == null) {
			g_viewInfo = new ViewInfoNeu();
		}
		return g_viewInfo;
	}

	public Bitmap bitmapOld = null;
	/**
	 * Maps activity name to button list; a new map replaces it on each snapshot, so it holds only
	 * the latest activity's entry.
	 */
	public static Map<String, ArrayList<ViewCInfo>> a_list;
	public static ArrayList<ViewCInfo> c_list;
	public static String imge;
	public static int imgeWidth;
	public static int imgeHeight;

	/**
	 * Built without a Looper, so it binds to the thread that constructs this object, which must
	 * have one; the view and bitmap work below runs there.
	 */
	public Handler handler = new Handler() {
		@Override
		@TargetApi(12)
		public void handleMessage(android.os.Message msg) {
			switch (msg.arg1) {
			case 1:
				try {
					
					 rootViewBase = activity.getWindow().getDecorView().getRootView();
					 
					 // The JSON describes the first child of the window root, while the image
					 // covers the whole root.
					 rootView = ((ViewGroup)rootViewBase).getChildAt(0);
					 
					 
				Bitmap bitMap = ImgCompressNeu.getViewBitmap(rootViewBase);
				 
				// skip sending when the screen has not changed
				if (bitmapOld != null) {
					// sameAs compares size, config and pixels; an unchanged screen sends nothing
					// and leaves the lists and JSON as they were.
					if (bitmapOld.sameAs(bitMap)) {
						return;
					}
				}
				bitmapOld = bitMap;
				imge = ImgCompressNeu.bitmapToBase64(bitMap);
				imgeWidth = bitMap.getWidth();
				imgeHeight = bitMap.getHeight();
 

				getNewList();
				getNewActivityMapList();
				String activityName = activity.getClass().getName();
				setActivityArrayList(activityName, c_list);
				
				// Order matters: SnapShotView needs the fresh list, then the screen metrics, then
				// the title bar height, before it builds the JSON.
				SnapShotView.setCList(c_list);
				SnapShotView.initHWT();
			    int status_bar_height = SnapShotView.getDeviceTitleBar(activity);
				SnapShotView.snapshotView(rootView, activity);	
			
				Context m_context = NeuSdkApplication.neuSdkContext();
				String CODELESS_APP_ID = null;
				ApplicationInfo ai = m_context.getApplicationContext().getPackageManager().getApplicationInfo(m_context.getApplicationContext().getPackageName(), 128);
				Bundle bd = ai.metaData;
				CODELESS_APP_ID = bd == null ? null : bd.getString("NeuSoftSDK_APP_ID");
				// App ids of eight characters or fewer get android appended, e.g. ab12cd34 becomes
				// ab12cd34android; longer ones are sent unchanged, the same rule as the open
				// message.
				if(CODELESS_APP_ID != null && CODELESS_APP_ID.length() <= 8){
					CODELESS_APP_ID +="android";
				}
		    	 
				JSONObject jsonMsg = new JSONObject();
				String type = "3";
				jsonMsg.put("type", type);
				jsonMsg.put("appkey",CODELESS_APP_ID);
				jsonMsg.put("viewinfo", SnapShotView.g_jsonObject);
				String msgStr = jsonMsg.toString();
				// Needs the client created by _run; a failure here or above is printed and this
				// snapshot is dropped.
				WebSocketServerC.webSocketClient.send(msgStr);
				Utils.logger("i", "web socket recieve and send");
				break;
				} catch (Exception e) {
				e.printStackTrace();
			}

			default:
				break;
			}
		};
	};

	/**
	 * Must run before the socket's snapshot request arrives, since it installs the m_handler that
	 * onMessage posts to; it then forces a global layout pass on the window's tree.
	 */
	void getBitmap(Activity activity) {
		 
		try {
			this.activity = activity;
			CreateDeviceViewNeu.handler_ = handler;
			WebSocketServerC.m_handler = handler;			
			WebSocketServerC._run();
			ViewTreeObserver viewTree =  this.activity
					.getWindow().getDecorView().getRootView()
					.getViewTreeObserver();
			if (viewTree.isAlive()) {
				viewTree.dispatchOnGlobalLayout();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void setActivityArrayList(String activityName, ArrayList<ViewCInfo> c_list2) {
		a_list.put(activityName, c_list2);
	}

	public static class ViewCInfo {
		public String nameId;
		public int top;
		public int left;
		public int width;
		public int height;
	}

	/**
	 * Replaces the static list with an empty one; lists already handed out keep their contents.
	 */
	ArrayList<ViewCInfo> getNewList() {
		ArrayList<ViewCInfo> r_list = null;
		r_list = new ArrayList<ViewCInfo>();
		c_list = r_list;
		return r_list;
	}

	public Map<String, ArrayList<ViewCInfo>> getActivityMapList() {
		return a_list;
	}

	public ArrayList<ViewCInfo> getCList() {
		return c_list;
	}

	Map<String, ArrayList<ViewCInfo>> getNewActivityMapList() {
		Map<String, ArrayList<ViewCInfo>> r_map = null;
		r_map = new HashMap<String, ArrayList<ViewCInfo>>();
		a_list = r_map;
		return r_map;
	}
}
