package com.neusoft.sdk.codeless;

import android.app.Activity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.neusoft.sdk.NeuService;
import com.neusoft.sdk.util.Const;
import com.neusoft.sdk.util.FileInputOutput;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies the saved autotrack config (Const.pathMatchConfInfo) to an activity. Each entry of the
 * config's "events" array names an activity class ("activity"), a view ("idName", as the codeless
 * view tree names it) and an event id ("eventId"); a click on that view is recorded as
 * NeuService.eventCustom(eventId). The app's own click listener is left in place.
 */
public class ListenOnEvent {

	public ListenOnEvent(Activity activity) {
		if (activity == null) {
			return;
		}
		JSONObject conf = FileInputOutput.onReadFile(Const.pathMatchConfInfo);
		JSONArray events = conf == null ? null : conf.optJSONArray("events");
		if (events == null) {
			return;
		}
		View root = activity.getWindow().getDecorView().getRootView();
		String activityName = activity.getClass().getName();
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.optJSONObject(i);
			if (event == null || !activityName.equals(event.optString("activity"))) {
				continue;
			}
			int id = activity.getResources().getIdentifier(event.optString("idName"), "id",
					activity.getPackageName());
			View view = id == 0 ? null : root.findViewById(id);
			if (view != null) {
				view.setAccessibilityDelegate(new ClickDelegate(event.optString("eventId")));
			}
		}
	}

	/**
	 * View.performClick reports TYPE_VIEW_CLICKED through the view's delegate, whether or not
	 * accessibility is on.
	 */
	private static class ClickDelegate extends View.AccessibilityDelegate {

		private final String eventId;

		ClickDelegate(String eventId) {
			this.eventId = eventId;
		}

		@Override
		public void sendAccessibilityEvent(View host, int eventType) {
			super.sendAccessibilityEvent(host, eventType);
			if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
				NeuService.eventCustom(eventId);
			}
		}
	}
}
