/*
 * Maps one row of the messagesenc SQLite table to and from a plain object. toCreateSql builds the
 * table definition, getValues turns the fields into ContentValues for an insert or update, and
 * setValues loads them back from a Cursor positioned on a row. Column names are the public
 * constants, so other queries can use them.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;

public class MessageEncTable extends CloudPushBaseTable {

    public static final String MSG_ID = "msg_id";
    public static final String APP_KEY = "appkey";
    public static final String MSG_RECV_TIME = "receive_time";
    public static final String MSG_CONTENT = "content";
    public static final String MSG_TIMES = "times";

    public static final int MAX_TIMES = 3;

    
    private String content;
    /** 收到消息次数*/
    private int times = 0;
    private Long receiveTime;
    private Long msgId;

    private String appKey;

    @Override
    public String getTableName() {
        return "messagesenc";
    }

    @Override
    public String toCreateSql() {
    	StringBuilder sql = new StringBuilder();
        // The column list follows whatever createTableHeader(true) emits, and this method closes
        // it with ');'. SQLite gives the declared type Long NUMERIC affinity, so whole numbers are
        // stored as integers.
        sql.append(createTableHeader(true));
        sql.append(MSG_ID).append(" Long NOT NULL, ");
        sql.append(APP_KEY).append(" TEXT, ");
        sql.append(MSG_RECV_TIME).append(" Long NOT NULL, ");
        sql.append(MSG_CONTENT).append(" TEXT, ");
        sql.append(MSG_TIMES).append(" INTEGER ");
        sql.append(");");
        return sql.toString();
    }

    @Override
    public ContentValues getValues() {
        ContentValues ret = new ContentValues();
        ret.put("_ID", id);
        // Null fields are left out instead of being written as NULL, so an update keeps the stored
        // value. An insert needs msgId and receiveTime set, because their columns are NOT NULL.
        if (msgId != null) {
            ret.put(MSG_ID, msgId);
        }
        if (appKey != null) {
            ret.put(APP_KEY, appKey);

        }
        if (receiveTime != null) {
            ret.put(MSG_RECV_TIME, receiveTime);
        }
        if (content != null) {
            ret.put(MSG_CONTENT, content);

        }

        // times is a primitive, so it is written on every call, as 0 if it was never set.
        ret.put(MSG_TIMES, times);


        return ret;
    }

    @Override
    public void setValues(Cursor c) {
        // Each column is looked up by name, so the cursor must contain all of them; getColumnIndex
        // returns -1 for a missing one.
        id = c.getLong(c.getColumnIndex("_ID"));
        msgId = c.getLong(c.getColumnIndex(MSG_ID));

        appKey = c.getString(c.getColumnIndex(APP_KEY));
        receiveTime = c.getLong(c.getColumnIndex(MSG_RECV_TIME));
        content = c.getString(c.getColumnIndex(MSG_CONTENT));
        times = c.getInt(c.getColumnIndex(MSG_TIMES));
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getTime() {
        return times;
    }

    public void setTime(int times) {
        this.times = times;
    }

    public Long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Long receiveTime) {
        this.receiveTime = receiveTime;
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
