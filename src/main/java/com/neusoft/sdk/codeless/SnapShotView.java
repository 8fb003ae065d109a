/*
 * Flattens an activity's view hierarchy into JSON and collects on-screen buttons with
 * screen-relative bounds, all through static state. snapshotView builds the shared g_jsonObject
 * header (activity, scale, root hash, and the screenshot fields read from ViewInfoNeu).
 * snapshotViewH then appends one node per visible view to a single flat views array, linking
 * parents to children by hashCode. snapshotButtons walks the same tree, summing ancestor positions
 * and scroll, and adds buttons that fit the screen to cList. Callers must call setCList and
 * initHWT, then getDeviceTitleBar, before snapshotButtons, because its bounds test reads cList and
 * the m_ fields.
 */
package com.neusoft.sdk.codeless;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.util.Log;

import com.neusoft.sdk.NeuSdkApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(14)
public class SnapShotView {
	/**
	 * Target list for snapshotButtons; nothing here clears it, only adds to it, so the caller
	 * supplies a fresh list for each snapshot.
	 */
	static ArrayList<ViewInfoNeu.ViewCInfo> cList;
	static int m_iheight = 0;
	static int m_iwidth = 0;
	/**
	 * Status bar height in pixels, or -1 when the platform resource is not found; together with
	 * m_istitleBar it sets the lowest top a kept button may have.
	 */
	static int m_istatusBar = 0;
	public static int m_istitleBar = 0;

	public static void setCList(ArrayList<ViewInfoNeu.ViewCInfo> arrL) {
		cList = arrL;
	}

	/**
	 * Caches the default display size and the status bar height; until this runs all three are 0,
	 * and with m_iwidth at 0 snapshotButtons rejects any button of positive width.
	 */
	public static void initHWT() {
		m_iheight = SnapShotView.getDeviceHeight();
		m_iwidth = SnapShotView.getDeviceWidth();
		m_istatusBar = SnapShotView.getDeviceStatusBar();
	}

	/**
	 * Rebuilt by each snapshotView call and read by ViewInfoNeu right after to send it, so a later
	 * call replaces what an earlier one built.
	 */
	public static JSONObject g_jsonObject = null;

	@TargetApi(14)
	public static void snapshotView(View child, Activity activity) {
		// An INVISIBLE root leaves g_jsonObject unchanged; a GONE root passes here, but
		// snapshotViewH then skips it, giving a header with an empty views array.
		if (child.getVisibility() == View.INVISIBLE) {
			return;
		}
		g_jsonObject = new JSONObject();
		String packageName = null;
		if (packageName == null) {
			packageName = activity.getPackageName();
		}
		JSONArray virtual_view = new JSONArray();

		try {
			String activityName = activity.getClass().getCanonicalName();
			g_jsonObject.put("activity", activityName);
			String scale = "" + ImgCompressNeu.scale;
			g_jsonObject.put("scale", scale);
			g_jsonObject.put("views", virtual_view);
			// Matches the hashCode field of the first views entry, which is this same view when it
			// is VISIBLE.
			g_jsonObject.put("rootid", child.hashCode());
			JSONObject screenshot = new JSONObject();
			g_jsonObject.put("screenshot", screenshot);
			screenshot.put("width", ViewInfoNeu.imgeWidth);
			screenshot.put("height", ViewInfoNeu.imgeHeight);
			// Read from the static fields ViewInfoNeu sets just before calling here; a failing put
			// is swallowed and the tree walk still runs.
			screenshot.put("image", ViewInfoNeu.imge);
		} catch (Exception e) {

		}
		snapshotViewH(virtual_view, child, activity);


	}

	/**
	 * Appends this view's node, then in pre-order the nodes of its visible descendants, to the one
	 * flat array; a node names its children only by hashCode in subviews, so readers rebuild the
	 * tree by matching those values.
	 */
	public static void snapshotViewH(JSONArray virtual_view, View child,
			Activity activity) {
		// Only VISIBLE views get a node; INVISIBLE and GONE ones are dropped together with their
		// whole subtree.
		if (child.getVisibility() == View.INVISIBLE) {
			return;
		}
		if (child.getVisibility() != View.VISIBLE) {
			return;
		}
		String packageName = null;
		try {
			JSONObject childJson = new JSONObject();
			// The node is added before its fields are filled, so an exception below leaves a
			// partial node in the array and ends this subtree's walk.
			virtual_view.put(childJson);
			int id = child.getId();
			String idName = null;
			if (packageName == null) {
				packageName = activity.getPackageName();
			}
			ResourceIds curIdsObj = new ResourceReader.Ids(packageName,
					activity);

			// -1 is View.NO_ID, so only views with an id get a name lookup; otherwise idName stays
			// null.
			if (-1 != id) {
				idName = curIdsObj.nameForId(id);
			}
			childJson.put("hashCode", child.hashCode());
			childJson.put("idName", idName);
			childJson.put("id", id);
			if (child.getContentDescription() == null) {
				childJson.put("contentDescription", "");
			} else {
				childJson.put("contentDescription", child.getContentDescription().toString());
			}
			Object tag = child.getTag();
			// A null tag becomes an empty string, while a tag that is not text adds no tag key at
			// all.
			if (tag == null) {
				childJson.put("tag", "");
			} else {
				if (tag instanceof CharSequence) {
					String tagStr = tag.toString();
					childJson.put("tag", tagStr);
				}
			}
			childJson.put("top", child.getTop());
			childJson.put("left", child.getLeft());
			childJson.put("width", child.getWidth());
			childJson.put("height", child.getHeight());
			childJson.put("scrollX", child.getScrollX());
			childJson.put("scrollY", child.getScrollY());
			childJson.put("visibility", child.getVisibility());
			float translationX = 0;
			float translationY = 0;
			// The translation getters exist from Honeycomb on; older devices report 0.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				translationX = child.getTranslationX();
				translationY = child.getTranslationY();
			}

			childJson.put("translationX", translationX);
			childJson.put("translationY", translationY);
			JSONArray jsonclasses = new JSONArray();
			// Records the runtime class chain up to but not including Object; a plain Button gives
			// android.widget.Button, android.widget.TextView, android.view.View.
			Class superClass = child.getClass();
			do {
				jsonclasses.put(superClass.getName());
				superClass = superClass.getSuperclass();
			} while (!(superClass == Object.class || superClass == null));
			childJson.put("classes", jsonclasses);

			JSONArray subViews = new JSONArray();
			childJson.put("subviews", subViews);
			// Child hashes are listed with the same visibility filter the recursion below uses, so
			// the listed hashes match the nodes it appends.
			if (child instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) child;
				int childCount = viewGroup.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View tChild = viewGroup.getChildAt(i);
					if (tChild != null
							&& tChild.getVisibility() == View.VISIBLE) {
						subViews.put(tChild.hashCode());
					}
				}
			}
			if (child instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) child;
				int childCount = viewGroup.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View tChild = viewGroup.getChildAt(i);
					if (tChild != null
							&& tChild.getVisibility() == View.VISIBLE) {
						snapshotViewH(virtual_view, tChild, activity);
					}
				}
			}
		} catch (Exception e) {
			Log.w("SnapShotView", "snapshot of view node incomplete", e);
		}
	}

	/**
	 * Collects each visible, non-transparent Button in the subtree; offsetLeft/offsetTop sum the
	 * left and top of ancestors below the first call and offsetX/offsetY sum their scroll, so left
	 * + offsetLeft - offsetX is relative to the starting view's parent.
	 */
	@TargetApi(14)
	public static void snapshotButtons(View child, Activity activity,
			int offsetX, int offsetY, int offsetLeft, int offsetTop) {
		// INVISIBLE views skip their subtree; GONE groups are still walked, but GONE buttons are
		// rejected below.
		if (child.getVisibility() == View.INVISIBLE) {
			return;
		}

		if (child instanceof Button) {
			int top = child.getTop();
			int left = child.getLeft();
			int right = child.getRight();
			int bottom = child.getBottom();
			if (child.getVisibility() != View.VISIBLE) {
				return;
			}
			if (child.getAlpha() == 0) {
				return;
			}
			String txt = "";
			if (child instanceof Button) {
				Button textView = (Button) child;
				txt = textView.getText().toString();
			}
			String tagStr = "";
			Object tag = child.getTag();
			if (tag != null) {
				if (tag instanceof CharSequence) {
					tagStr = tag.toString();
				}
			}
			if (null == tagStr)
				tagStr = "";
			if (null == txt)
				txt = "";

			Class<?> clzz = child.getClass();

			int idd = child.getId();
			String idStr = "" + idd;

			String compNameStr = clzz.getName();
			// Joins class name, id, text tag and button text with ->, e.g.
			// android.widget.Button->-1->->OK for an untagged button without an id labelled OK.
			String key = compNameStr + "->" + idStr + "->" + tagStr + "->"
					+ txt;

			ViewInfoNeu.ViewCInfo viewInfo = new ViewInfoNeu.ViewCInfo();
			viewInfo.top = top + offsetTop;
			viewInfo.left = left + offsetLeft;
			viewInfo.width = right - left;
			viewInfo.height = bottom - top;
			viewInfo.nameId = key;

			// only buttons lying fully inside the visible screen area are kept
			boolean location = true;
			int lW = viewInfo.width;
			int lH = viewInfo.height;
			// Example: a button with left 10 and width 80, in a parent at left 20 scrolled by 5,
			// gets x 25 and is kept only if 25 >= 0 and 25 + 80 <= m_iwidth.
			if (left + offsetLeft - offsetX < 0) {
				location = false;
			} else if (lW + left + offsetLeft - offsetX > m_iwidth) {
				location = false;
			}
			viewInfo.left = left + offsetLeft - offsetX;

			// The top must clear status bar plus title bar; with 63 and 147 a button whose screen
			// top is 200 passes and one at 150 is dropped.
			if (top + offsetTop - offsetY < m_istatusBar + m_istitleBar) {
				location = false;
			} else if (lH + top + offsetTop - offsetY > m_iheight) {
				location = false;
			}

			viewInfo.top = top + offsetTop - offsetY;
			if (location) {
				cList.add(viewInfo);
			}

		}
		if (child instanceof ViewGroup) {

			ViewGroup viewGroup = (ViewGroup) child;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View tChild = viewGroup.getChildAt(i);
				// Each child gets this group's scroll and position added to the running totals.
				int tOffsetX = offsetX + viewGroup.getScrollX();
				int tOffsetY = offsetY + viewGroup.getScrollY();
				int tOffsetLeft = offsetLeft + viewGroup.getLeft();
				int tOffsetTop = offsetTop + viewGroup.getTop();
				if (tChild != null) {
					snapshotButtons(tChild, activity, tOffsetX, tOffsetY,
							tOffsetLeft, tOffsetTop);
				}

			}
		}
	}

	@TargetApi(14)
	public static void snapshotViewDelegate(View child) {
		if (child.getVisibility() == View.INVISIBLE) {
			return;
		}
		if (child instanceof TextView) {

		}
		if (child instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) child;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View tChild = viewGroup.getChildAt(i);
				if (tChild != null) {
					snapshotViewDelegate(tChild);
				}
			}
		}
	}

	/**
	 * Uses the deprecated Display.getHeight of the default display reached through the SDK
	 * context, in pixels; that context must be available.
	 */
	public static int getDeviceHeight() {
		Context context = NeuSdkApplication.neuSdkContext();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		return display.getHeight();
	}

	public static int getDeviceWidth() {
		Context context = NeuSdkApplication.neuSdkContext();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		return display.getWidth();
	}

	/**
	 * Looks up the platform status_bar_height dimen; getIdentifier gives 0 when it is missing, so
	 * the method returns -1.
	 */
	public static int getDeviceStatusBar() {
		Resources res = NeuSdkApplication.neuSdkContext().getResources();
		int resourceId = res.getIdentifier("status_bar_height", "dimen",
				"android");
		if (resourceId > 0) {
			int statusBarHeight = NeuSdkApplication.neuSdkContext()
					.getResources().getDimensionPixelSize(resourceId);
			return statusBarHeight;
		}
		return -1;
	}

	/**
	 * The title bar height is the content frame's top minus m_istatusBar, so initHWT must run
	 * first; a content top of 210 and a status bar of 63 give 147, stored in m_istitleBar for
	 * snapshotButtons.
	 */
	@SuppressWarnings({ "deprecation" })
	public static int getDeviceTitleBar(Activity activity) {
		View rootVV = activity.getWindow()
				.findViewById(android.R.id.content);
		
		m_istitleBar = activity.getWindow()
				.findViewById(android.R.id.content).getTop()
				- m_istatusBar;
		return m_istitleBar;
	}
}
