package com.neusoft.nmaf.im.beans;

import com.neusoft.nmaf.util.StringUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 聊天消息体
 */
public class ChatMessage {
	List<String> referUserIdList = null;

	private String title;

	private String destination;

	private String recipient;

	private MessageContent body;

	public ChatMessage(String title, String destination, String recipient,
			MessageContent body) {
		this.title = title;
		this.destination = destination;
		this.recipient = recipient;
		this.body = body;
	}

	public void setReferUserIdList(List<String> userIdList) {
		referUserIdList = userIdList;
	}

	public String getTitle() {
		return title;
	}

	public String getDestination() {
		return destination;
	}

	public String getRecipient() {
		return recipient;
	}

	public MessageContent getBody() {
		return body;
	}

	@Override
	public String toString() {
		return formatMessage();
	}

	private String formatMessage() {
		StringBuffer message = new StringBuffer();
		message.append("[\"").append(getTitle()).append("\\ndestination:")
				.append(getDestination()).append("\\n\\n")
				.append(buildPayload()).append("\\u0000\"]");
		return message.toString();
	}

	/** Builds the JSON payload and returns it escaped for embedding in a quoted frame. */
	private String buildPayload() {
		try {
			JSONObject messagecontext = new JSONObject();
			messagecontext.put("msg", getBody().getMsg());
			if (getBody().getFile() != null && !getBody().getFile().getId().isEmpty()) {
				messagecontext.put("file", getBody().getFile().toJson());
			}
			JSONObject json = new JSONObject();
			json.put("message", messagecontext.toString());
			json.put("recipient", getRecipient());
			json.put("id", getBody().getId());
			if(referUserIdList != null&&referUserIdList.size() > 0){
				json.put("referUserIdList",
						StringUtils.joinWithSeparator(referUserIdList, ",", ""));
			}
			return JSONObject.quote(json.toString()).substring(1,
					JSONObject.quote(json.toString()).length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
