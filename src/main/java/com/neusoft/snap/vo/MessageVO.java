/*
 * Message record built from a received message body by the bean constructor or the two factory
 * methods, which also fill default read, send, record and live states. The whole source bean is
 * serialized to JSON and kept in body, so the structured fields and that JSON travel together. As
 * a Parcelable it can move between Android components: writeToParcel and the Parcel constructor
 * handle the same fields in the same order, leaving out id. The last constructor sets every field
 * directly, id included.
 */
package com.neusoft.snap.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.JsonUtils;

/**
 * 私聊、公众号、微聊群通用消息VO
 *
 */
public class MessageVO implements Parcelable {
    
    /**
     * Boxed, so it may be null; it is not written to a Parcel, so a parceled copy comes back with
     * id null.
     */
    private Long id; // 数据库主键id
    
    private long oid; // 消息oid
	
	private String mid; // 消息id
	
	private String bothId; // singleChatId
	
	private int readState;
	
	private int sendState;
	
	private int recordState;
	
	private long date; // 消息发送时间
	
	private String body; // json消息体
	
	private byte[] data;
	
	private long ttl; // 话转时间
	
	private long endDate; // 话转结束时间
	
	private String mediaType; // 话转消息的mediaType
	
	private String msgType;

	private int liveState; // 话转消息的liveState

	private String msg; // 消息字段

	private int msgCount; // 每次接受消息消息数量
	
    public MessageVO(){
	}
	
	/**
	 * Copies id, time and type from the bean, derives bothId from recipient and sender through
	 * MessageUtils2.makeSortedPairKey and mediaType through getMessageCategory; oid, msgCount and
	 * id keep their defaults of 0, 0 and null. message.getMessage() must not be null, since
	 * getMsg() is called on its result.
	 */
	public MessageVO(ReceivedMessageBodyBean message){
		this.mid = message.getId();
		this.bothId = MessageUtils2.makeSortedPairKey(message.getRecipient(), message.getSender());
		this.readState = 0;
		this.sendState = 1;
		this.recordState = 0;
		this.date = message.getTime();
		this.body = JsonUtils.toJson(message);
		this.data = constructData(message);
		// Fixed at 20000 for every message built here, the same value PrivateMessageVO computes as
		// 20 * 1000.
		this.ttl = 20000;
		this.endDate = 0;
		this.mediaType = MessageUtils2.getMessageCategory(message);
		this.liveState = 0;
		this.msgType = message.getType();
		this.msg = message.getMessage().getMsg();
	}
	public static MessageVO createUserSendMsg(ReceivedMessageBodyBean messageBodyBean){
		return createSendMessage(messageBodyBean,"user");
	}

	/**
	 * Sets type on the caller's bean before building, so the caller's bean stays changed and the
	 * new type shows in both msgType and the JSON body; createUserSendMsg, for example, yields
	 * msgType "user".
	 */
	public static MessageVO createSendMessage(ReceivedMessageBodyBean messageBodyBean,String type){
		messageBodyBean.setType(type);
		return new MessageVO(messageBodyBean);
	}

	private byte[] constructData(ReceivedMessageBodyBean message){
		return null;
	}

	public long getOid() {
		return oid;
	}

	public void setOid(long oid) {
		this.oid = oid;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getBothId() {
		return bothId;
	}

	public void setBothId(String bothId) {
		this.bothId = bothId;
	}

	public int getReadState() {
		return readState;
	}

	public void setReadState(int readState) {
		this.readState = readState;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public int getRecordState() {
		return recordState;
	}

	public void setRecordState(int recordState) {
		this.recordState = recordState;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public long getTtl() {
		return ttl;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public int getLiveState() {
		return liveState;
	}

	public void setLiveState(int liveState) {
		this.liveState = liveState;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}

	/**
	 * Prints only oid, readState, date, ttl and endDate; mid, body and msg are left out.
	 */
	@Override
	public String toString() {
		return "oid:"+oid+",readState:"+readState+",date:"+date+",ttl:"+ttl+",endDate:"+endDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes must stay identical to the reads in the Parcel constructor; adding,
		// removing or moving one write without its matching read shifts every later value.
		dest.writeLong(this.oid);
		dest.writeString(this.mid);
		dest.writeString(this.bothId);
		dest.writeInt(this.readState);
		dest.writeInt(this.sendState);
		dest.writeInt(this.recordState);
		dest.writeLong(this.date);
		dest.writeString(this.body);
		dest.writeByteArray(this.data);
		dest.writeLong(this.ttl);
		dest.writeLong(this.endDate);
		dest.writeString(this.mediaType);
		dest.writeString(this.msgType);
		dest.writeInt(this.liveState);
		dest.writeString(this.msg);
		dest.writeInt(this.msgCount);
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Reads fields back in exactly the writeToParcel order; createByteArray is the read
	 * counterpart of writeByteArray.
	 */
	protected MessageVO(Parcel in) {
		this.oid = in.readLong();
		this.mid = in.readString();
		this.bothId = in.readString();
		this.readState = in.readInt();
		this.sendState = in.readInt();
		this.recordState = in.readInt();
		this.date = in.readLong();
		this.body = in.readString();
		this.data = in.createByteArray();
		this.ttl = in.readLong();
		this.endDate = in.readLong();
		this.mediaType = in.readString();
		this.msgType = in.readString();
		this.liveState = in.readInt();
		this.msg = in.readString();
		this.msgCount = in.readInt();
	}

	/**
	 * Parcelable needs this public static CREATOR, which rebuilds instances through the Parcel
	 * constructor.
	 */
	public static final Creator<MessageVO> CREATOR = new Creator<MessageVO>() {
		@Override
		public MessageVO createFromParcel(Parcel source) {
			return new MessageVO(source);
		}

		@Override
		public MessageVO[] newArray(int size) {
			return new MessageVO[size];
		}
	};

	public MessageVO(Long id, long oid, String mid, String bothId, int readState, int sendState, int recordState, long date, String body, byte[] data, long ttl, long endDate, String mediaType, String msgType, int liveState, String msg, int msgCount) {
		this.id = id;
		this.oid = oid;
		this.mid = mid;
		this.bothId = bothId;
		this.readState = readState;
		this.sendState = sendState;
		this.recordState = recordState;
		this.date = date;
		this.body = body;
		this.data = data;
		this.ttl = ttl;
		this.endDate = endDate;
		this.mediaType = mediaType;
		this.msgType = msgType;
		this.liveState = liveState;
		this.msg = msg;
		this.msgCount = msgCount;
	}
}
