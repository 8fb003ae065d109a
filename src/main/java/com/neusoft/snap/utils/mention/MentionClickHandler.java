/*
 * Clickable span for one parsed link. The constructor uses the shared DefaultMentionListener when
 * given null, and onClick sends type 1 items to onUserClick and type 2 items to onTopicClick,
 * ignoring any other type.
 */
package com.neusoft.snap.utils.mention;

import android.view.View;

public class MentionClickHandler extends MentionClickableSpan {
	
	private LinkInfo item;
	private LinkListener listener;
	
	public MentionClickHandler(LinkInfo item, LinkListener listener) {
		this.item = item;
		if (listener == null) {
			this.listener  = DefaultMentionListener.getInstance();
		} else {
			this.listener = listener;
		}
	}

	@Override
	public void onClick(View widget) {
		if (listener != null && item != null) {
			switch (item.getType()) {
				case 1:
					listener.onUserClick(item);
					break;
				case 2:
					listener.onTopicClick(item);
					break;
			}
		}
	}
}
