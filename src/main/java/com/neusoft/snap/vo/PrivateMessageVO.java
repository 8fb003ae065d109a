/*
 * One-to-one message holder built from a received message body, like MessageVO but not Parcelable
 * and without id, recordState, msgType, msg or msgCount. Its bean constructor takes date from the
 * device clock at construction instead of the message time, serializes the bean into body with a
 * new Gson instance, and starts sendState and mediaType at 0.
 */
package com.neusoft.snap.vo;

import com.google.gson.Gson;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.snap.utils.MessageUtils2;

import java.util.Date;

/**
 * 1对1 消息VO
 */
public class PrivateMessageVO {
    private long oid; // 消息oid
    private String mid; // 消息id
    private String bothId; // singleChatId
    private int readState;
    private int sendState;
    private long date; // 消息发送时间
    private String body; // json消息体
    private byte[] data;

    /**
     * 话转时间
     */
    private long ttl;

    /**
     * 话转结束时间
     */
    private long endDate;

    /**
     * An int here, while MessageVO stores mediaType as a String category; the bean constructor
     * sets it to 0.
     */
    private int mediaType;

    private int liveState;

    public PrivateMessageVO() {

    }

    public PrivateMessageVO(ReceivedMessageBodyBean message) {
        this.mid = message.getId();
        // Same bothId derivation as MessageVO, so both classes produce the same key for the same
        // recipient and sender.
        this.bothId =MessageUtils2.makeSortedPairKey(message.getRecipient(), message.getSender());
        this.readState = 0;
        this.sendState = 0;
        // Milliseconds at the moment of construction, so two objects built from one message at
        // different moments get different dates.
        this.date = new Date().getTime();
        this.body = new Gson().toJson(message);
        this.data = constructData(message);
        // 20 * 1000 = 20000, equal to the ttl MessageVO sets.
        this.ttl = 20 * 1000;
        this.endDate = 0;
        this.mediaType = 0;
        this.liveState = 0;
    }

    private byte[] constructData(ReceivedMessageBodyBean message) {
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

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getLiveState() {
        return liveState;
    }

    public void setLiveState(int liveState) {
        this.liveState = liveState;
    }

    @Override
    public String toString() {
        // Same format as MessageVO.toString, covering only these five fields.
        return "oid:" + oid + ",readState:" + readState + ",date:" + date + ",ttl:" + ttl + ",endDate:" + endDate;
    }
}
