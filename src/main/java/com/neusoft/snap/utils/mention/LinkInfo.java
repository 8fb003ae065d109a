package com.neusoft.snap.utils.mention;

/**
 * One piece of a parsed text: plain text (type 0), a mentioned user (type 1) or a topic (type 2),
 * with its inclusive start and end offsets in the displayed text.
 */
public class LinkInfo {

	private String text;
	private String userId;
	private String topic;
	private int start;
	private int end;
	private int type;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
