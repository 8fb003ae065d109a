package com.neusoft.snap.utils.mention;

/**
 * Told when a mentioned user or a topic in a highlighted text is tapped.
 */
public interface LinkListener {

	void onUserClick(LinkInfo item);

	void onTopicClick(LinkInfo item);
}
