/*
 * Maps one row of the messages table, which tracks a received message's id, app key, receive time
 * and acknowledgement state, to and from ContentValues and a Cursor. The content field lives only
 * on the object: toCreateSql declares no column for it, and neither getValues nor setValues
 * touches it.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;

public class MessageTable extends CloudPushBaseTable {


    public static final String MSG_ID = "msg_id";
    public static final String APP_KEY = "appkey";
    public static final String MSG_ACK = "ack";
    public static final String MSG_RECV_TIME = "receive_time";
    public static final String MSG_ACK_TIME = "ack_time";
    public static final String MSG_CONTENT = "content";

    private String content;
    /** ACK（确认状态，0-已收到；1-接收到消息 （对于推送流通点击，单点ACK置为1）；2-已点击推送消息（WEB-LINK）；3-确认推送（回执） */
    private int ack = 0;
    private Long receiveTime;
    private Long ackTime;
    private Long msgId;
    private String appKey;

    @Override
    public String getTableName() {
        return "messages";
    }

    @Override
    public String toCreateSql() {
    	StringBuilder sql = new StringBuilder();
        // Columns are declared in this order. ack_time has no NOT NULL, so a row can be inserted
        // before any acknowledgement time exists.
        sql.append(createTableHeader(true));
        sql.append(MSG_ID).append(" Long NOT NULL, ");
        sql.append(APP_KEY).append(" TEXT, ");
        sql.append(MSG_RECV_TIME).append(" Long NOT NULL, ");
        sql.append(MSG_ACK).append(" INTEGER, ");
        sql.append(MSG_ACK_TIME).append(" Long ");
        sql.append(");");
        return sql.toString();
    }

    @Override
    public ContentValues getValues() {
        ContentValues ret = new ContentValues();
        ret.put("_ID", id);
        // Only non-null boxed fields are put, which lets an update change some columns and leave
        // the rest. msgId and receiveTime must be set for an insert, because their columns are NOT
        // NULL.
        if (msgId != null) {
            ret.put(MSG_ID, msgId);
        }
        if (appKey != null) {
            ret.put(APP_KEY, appKey);

        }
        if (receiveTime != null) {
            ret.put(MSG_RECV_TIME, receiveTime);
        }
        if (ackTime != null) {
            ret.put(MSG_ACK_TIME, ackTime);

        }

        // ack is a primitive and goes in on every call, defaulting to 0 when it was never set.
        ret.put(MSG_ACK, ack);


        return ret;
    }

    @Override
    public void setValues(Cursor c) {
        // Reads by column name, so the cursor's projection must include _ID, msg_id, appkey,
        // receive_time, ack_time and ack.
        id = c.getLong(c.getColumnIndex("_ID"));
        msgId = c.getLong(c.getColumnIndex(MSG_ID));

        appKey = c.getString(c.getColumnIndex(APP_KEY));
        receiveTime = c.getLong(c.getColumnIndex(MSG_RECV_TIME));
        ackTime = c.getLong(c.getColumnIndex(MSG_ACK_TIME));
        ack = c.getInt(c.getColumnIndex(MSG_ACK));
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getAck() {
        return ack;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }

    public Long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public Long getAckTime() {
        return ackTime;
    }

    public void setAckTime(Long ackTime) {
        this.ackTime = ackTime;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
