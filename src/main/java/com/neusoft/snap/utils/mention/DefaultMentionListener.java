/*
 * Handles mention clicks when no listener is supplied, opening a user's home page or a topic page.
 * One lazily created instance is shared through the synchronized getInstance.
 */
package com.neusoft.snap.utils.mention;

import android.content.Intent;

import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.feed.PersonalNewHomePageActivity;
import com.neusoft.snap.activities.feed.TopicActivity;

public class DefaultMentionListener implements LinkListener {
	
	private static DefaultMentionListener instance = null;
	
	private DefaultMentionListener() {
	}
	
	public static synchronized DefaultMentionListener getInstance() {
		if (instance == null) {
			instance = new DefaultMentionListener();
		}
		return instance;
	}

	@Override
	public void onUserClick(LinkInfo item) {
		Intent intent = new Intent();
		intent.putExtra("userId", item.getUserId());
		// The application context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK
		// for startActivity to succeed from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(SnapApplication.appContext, PersonalNewHomePageActivity.class);
		SnapApplication.appContext.startActivity(intent);
	}

	@Override
	public void onTopicClick(LinkInfo item) {
		Intent intent = new Intent();
		// The topic here is the item text without its first and last characters, or null when the
		// item was shorter than three characters.
		intent.putExtra("topic", item.getTopic());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(SnapApplication.appContext, TopicActivity.class);
		SnapApplication.appContext.startActivity(intent);

	}

}
