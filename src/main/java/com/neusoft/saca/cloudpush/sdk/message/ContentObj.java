/*
 * Gson model of the structured body of media-type messages. It holds an optional GP group key and
 * a DTL list of DataObj entries, each with a thumbnail link, a main link and text. toString and
 * fromString convert through JsonUtil, using the JSON keys named in @SerializedName.
 */
package com.neusoft.saca.cloudpush.sdk.message;

import com.google.gson.annotations.SerializedName;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;

import java.util.LinkedList;

public class ContentObj {

	/** 分组字段，此推送消息的分组KEY GP 1 String 可以为空 */
	@SerializedName("GP")
	private String group;
	/** 消息对象集合 DTL */
	@SerializedName("DTL")
	private LinkedList<DataObj> dataList;

	public ContentObj() {
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * May be null when DTL was absent; CloudPushMessage.getContentData checks for null and for an
	 * empty list before reading the first entry.
	 */
	public LinkedList<DataObj> getDataList() {
		return dataList;
	}

	public void setDataList(LinkedList<DataObj> dataList) {
		this.dataList = dataList;
	}

	@Override
	public String toString() {
		return JsonUtil.toJson(this);

	}

	public static ContentObj fromString(String json) {
		return JsonUtil.fromJson(json, ContentObj.class);
	}

	public class DataObj {

		/** 缩略图 THN 1 String */
		@SerializedName("THN")
		private String thumbnailUrl;
		/** 内容对象的连接 LNK 1 String */
		@SerializedName("LNK")
		private String mainUrl;
		/** 文本 TXT 1 String */
		@SerializedName("TXT")
		private String text;

		public String getThumbnailUrl() {
			return thumbnailUrl;
		}

		public void setThumbnailUrl(String thumbnailUrl) {
			this.thumbnailUrl = thumbnailUrl;
		}

		public String getMainUrl() {
			return mainUrl;
		}

		public void setMainUrl(String mainUrl) {
			this.mainUrl = mainUrl;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

	}
}
