/*
 * Stores a chat client's local data in SQLite through one shared manager: messages,
 * recent-conversation rows with drafts and pin state, contacts, and file upload tasks. Most data
 * methods follow the same steps: call openDatabase, run a query or write, call closeDatabase in a
 * finally block or straight after, and turn cursor rows into value objects with the cursorTo
 * helpers. openDatabase and closeDatabase count how many callers hold the single SQLiteDatabase
 * kept in the database field. Nested calls, such as saveMessage calling hasMessage and execSql,
 * therefore reuse the open connection, and only the outermost close shuts it. Most methods are
 * synchronized on the singleton and log and swallow errors, returning defaults such as false, 0,
 * an empty list or null.
 */
package com.neusoft.snap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.upload.UploadTaskVO;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.RecentChatVO;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A process-wide singleton. Every method reads and reassigns the shared database field, so calls
 * on the one instance are serialized through synchronized methods. The few unsynchronized methods
 * still go through the synchronized openDatabase and closeDatabase.
 */
public class SnapDBManager {
    /**
     * Set on the first getInstance call. release clears it, so the next getInstance builds a fresh
     * manager with that caller's context.
     */
    private static SnapDBManager instance;
    /**
     * The one connection shared by every method. Methods reassign it from openDatabase on entry,
     * and closeDatabase nulls it once the open count drops to zero.
     */
    private SQLiteDatabase database;
    private AppDatabaseHelper dbHelper;
    /**
     * Only ever closed, in release, and only when it is not null.
     */
    private UpgradeAwareDatabaseHelper cache;
    private Context context;
    /**
     * Number of callers currently holding the connection. The connection is opened when this goes
     * from 0 to 1 and closed when it comes back to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Keeps the context so that openDatabase can fetch the helper again if dbHelper is ever null.
     */
    private SnapDBManager(Context context) {
        this.context = context;
        dbHelper = AppDatabaseHelper.getInstance(context);
    }

    /**
     * The first caller's context is the one kept. Later calls return the same instance whatever
     * context they pass, until release clears it.
     */
    public static synchronized SnapDBManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SnapDBManager.class) {
                if (instance == null)
                    instance = new SnapDBManager(context);
            }
        }
        return instance;
    }

    /**
     * Called at the start of every operation and always paired with closeDatabase. Any exception
     * from opening is printed, and the current field value is returned, which may be null or a
     * closed handle. That is why callers test isOpen before use.
     */
    private synchronized SQLiteDatabase openDatabase() {
        if (dbHelper == null) {
            dbHelper = AppDatabaseHelper.getInstance(context);
        }
        try {
            // Only the first concurrent holder opens a connection. Nested holders, for example
            // hasMessage running inside saveMessage, get the handle that is already open and only
            // raise the count.
            if (openCount.incrementAndGet() == 1) {
                if (database == null || !database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return database;
    }

    /**
     * Undoes one openDatabase. The handle is closed and dropped only when the last holder leaves,
     * so an inner method closing does not pull the connection out from under its caller.
     */
    private synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            try {
                if (database != null && database.isOpen()) {
                    database.close();
                    database = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (openCount.get() < 0) {
            openCount.set(0);
        }
    }

    /**
     * 释放资源
     */
    public synchronized void release() {

        // Lets go of the helper singleton, closes the cache if one was set, and clears the manager
        // singleton so later getInstance calls start over.
        if (dbHelper != null)
            dbHelper.releaseInstance();
        if (cache != null)
            cache.close();
        if (instance != null) {
            instance = null;
        }

    }

    /**
     * 执行sql语句
     *
     * @param sql
     * @param object
     * @return
     */
    private synchronized boolean execSql(String sql, Object[] object) {
        // Returns true only when execSQL finishes without throwing. A closed handle or a SQL error
        // gives false, and the open count is balanced only inside the isOpen branch.
        boolean success = false;
        database = openDatabase();
        if (database.isOpen()) {
            try {
                database.execSQL(sql, object);
                success = true;
            } catch (Exception e) {
                Log.e("SnapDBManager", "修复数据异常", e);
            } finally {
                closeDatabase();
            }
        }
        return success;
    }

    /**
     * 查询是否存在此mid的消息
     *
     * @param mid
     * @return
     */
    public boolean hasMessage(String mid) {

        // Matches on mid alone, in any conversation. It only checks that at least one row exists
        // and never reads any column values.
        boolean hasMsg = false;
        Cursor cursor = null;

        database = openDatabase();
        if (database.isOpen()) {
            String sql = "SELECT * from messages where mid=?";
            String args[] = new String[]{mid};

            cursor = database.rawQuery(sql, args);
            try {
                hasMsg = cursor.moveToFirst();
            } catch (Exception e) {
                Log.e("SnapDBManager", "获取消息列表异常", e);
            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
        return hasMsg;
    }

    /**
     * 保存消息
     *
     * @param message
     * @return
     */
    public synchronized boolean saveMessage(MessageVO message) {
        // Acts as an upsert keyed by mid. The existence check and the insert both run nested
        // inside this method's own open, so the connection stays up for the whole sequence.
        boolean success = true;
        database = openDatabase();
        if (database.isOpen()) {

            // The insert passes null for the leading id column so SQLite assigns it. The 14
            // placeholders must line up position by position with buildMessageArgs and with the
            // table's column order.
            if (!hasMessage(message.getMid()))
                success = execSql("INSERT INTO messages VALUES (null," +
                        "?,?,?,?,?,?,?,?,?,?,?,?,?,?)", buildMessageArgs(message));
            else {
                ContentValues values = constructUpdateArgs(message);
                String[] args = new String[]{message.getBothId(), message.getMid()};
                // The update filters on both bothid and mid, while hasMessage checked mid only. If
                // the stored row has a different bothid, no rows change and the method returns
                // false.
                long result = database.update("messages", values, "bothid = ? AND mid = ? ", args);
                if (result <= 0) {
                    success = false;
                }
            }
        } else
            success = false;
        closeDatabase();
        return success;
    }

    /**
     * The order is the insert column order after id: mid, bothid, read_state, send_state, date,
     * body, data, ttl, end_date, media_type, live_state, msg_type, record_state, msg. record_state
     * comes after msg_type here, so reordering this array shifts values into the wrong columns. A
     * null message gives null args.
     */
    private Object[] buildMessageArgs(MessageVO message) {

        Object[] args = null;
        if (message != null) {
            args = new Object[]{message.getMid(), message.getBothId(),
                    message.getReadState(), message.getSendState(), message.getDate(),
                    message.getBody(), message.getData(), message.getTtl(),
                    message.getEndDate(), message.getMediaType(), message.getLiveState(),
                    message.getMsgType(), message.getRecordState(), message.getMsg()
            };
        }
        return args;
    }

    /**
     * 根据bothId获取消息
     *
     * @param mid
     * @return
     */
    public synchronized MessageVO getMessage(String bothId, String msgType, String mid) {

        Cursor cursor = null;
        // Starts as an empty MessageVO, so callers get an empty object rather than null when
        // nothing matches or the query fails.
        MessageVO message = new MessageVO();
        database = openDatabase();
        if (database.isOpen()) {
            String sql = "SELECT * from messages where bothid = ? and msg_type = ? and mid = ?";
            try {
                cursor = database.rawQuery(sql, new String[]{bothId, msgType, mid});
                // If several rows match, each one replaces the previous result, so the last row
                // the cursor returns wins.
                while (cursor.moveToNext()) {
                    message = cursorToMessage(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
        return message;
    }

    /**
     * 根据userId获取消息
     *
     * @param bothId
     * @param date
     * @return
     */
    public synchronized List<MessageVO> getMessages(String bothId, String msgType, long date) {

        // Fixes the page size at 20 and passes date straight through. Date 0 means the newest
        // page.
        return getMessagesLimited(bothId, msgType, date, 20);
    }

    /**
     * 根据userId获取消息
     *
     * @param bothId
     * @param date
     * @param limit
     * @return
     */
    public synchronized List<MessageVO> getMessagesLimited(String bothId, String msgType, long date, int limit) {

        Cursor cursor = null;
        List<MessageVO> messages = new ArrayList<MessageVO>();
        database = openDatabase();
        if (database.isOpen()) {
            String sql;
            // The date value and the limit are concatenated into the SQL text, and only bothid and
            // msgType are bound. With date 0 the query starts from the newest row. Otherwise only
            // rows strictly older than date are taken, which is how callers page backwards.
            if (date == 0)
                sql = "SELECT * from messages where bothid = ? and msg_type = ? ORDER BY date DESC LIMIT " + limit;
            else
                sql = "SELECT * from messages where bothid = ? and msg_type = ? and date < "
                        + date + " ORDER BY date DESC LIMIT " + limit;
            try {
                cursor = database.rawQuery(sql, new String[]{bothId, msgType});
                while (cursor.moveToNext()) {
                    MessageVO message = cursorToMessage(cursor);
                    messages.add(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
        // The query orders newest first so that LIMIT keeps the most recent rows, and reversing
        // gives chronological order. Example: rows dated 1 to 50, date 30, limit 20 select 29 down
        // to 10, which come back as 10 to 29.
        Collections.reverse(messages);
        return messages;
    }

    /**
     * 根据bothId获取指定时间点（含）以后的消息
     *
     * @param bothId
     * @param date
     * @return
     */
    public synchronized List<MessageVO> getMessagesAfter(String bothId, String msgType, long date) {

        Cursor cursor = null;
        List<MessageVO> messages = new ArrayList<MessageVO>();
        database = openDatabase();
        if (database.isOpen()) {
            String sql;
            // The bound is inclusive (>=), unlike the strict < in getMessagesLimited, and there is
            // no limit, so every row from date onward is read.
            sql = "SELECT * from messages where bothid = ? and msg_type = ? and date >= "
                    + date + " ORDER BY date ";
            try {
                cursor = database.rawQuery(sql, new String[]{bothId, msgType});
                while (cursor.moveToNext()) {
                    MessageVO message = cursorToMessage(cursor);
                    messages.add(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
        // Rows come out of SQL oldest first, so after this reverse the list is newest first. That
        // is the opposite of what getMessagesLimited returns. Example: dates 5, 7, 9 with date 6
        // give 9 then 7.
        Collections.reverse(messages);
        return messages;
    }

    /**
     * 根据文件类型获取消息
     *
     * @param bothId
     * @param mediaType
     * @return
     */
    public synchronized List<MessageVO> getMessagesByMediaType(String bothId, String msgType, String mediaType) {

        Cursor cursor = null;
        List<MessageVO> messages = new ArrayList<MessageVO>();
        database = openDatabase();
        if (database.isOpen()) {
            // Ordered oldest first and not reversed, so the list stays in chronological order.
            String sql = "SELECT * from messages where bothid = ? and msg_type = ?" +
                    " and media_type = ? ORDER BY date ASC";
            try {
                cursor = database.rawQuery(sql, new String[]{bothId, msgType, mediaType});
                while (cursor.moveToNext()) {
                    MessageVO message = cursorToMessage(cursor);
                    messages.add(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return messages;
    }

    /**
     * 根据userId获取最新一条消息
     *
     * @param userId
     * @return
     */
    public synchronized MessageVO getLatestMessage(String userId, String msgType) {

        MessageVO message = null;
        // Maps userId and msgType to the stored bothid through MessageUtils2.resolveTargetId, then
        // asks for a page of one with date 0, which is the single newest row. Null when the
        // conversation has no rows.
        List<MessageVO> messageVOs = getMessagesLimited(MessageUtils2.resolveTargetId(userId, msgType), msgType, 0, 1);
        if (messageVOs != null && messageVOs.size() > 0)
            message = messageVOs.get(0);
        return message;
    }

    /**
     * 删除 bothid 不在 ids 中的群聊消息
     *
     * @param ids
     * @return 删除的条数
     */
    public synchronized int deleteMessagesNotIn(Set<String> ids) {

        int deleteNum = 0;
        database = openDatabase();
        if (database.isOpen()) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                // With null or empty ids no delete runs and 0 is returned. The delete never runs
                // without its bothid condition.
                if (ids != null && ids.size() > 0) {
                    stringBuilder.append(" bothid not in (" + placeholders(ids.size()) + ")");
                    stringBuilder.append(" and (msg_type = 'group' or msg_type = 'teamGroup')");
                    // One placeholder per id. For example, ids {a, b, c} give "bothid not in
                    // (?,?,?)", and only group and teamGroup rows can be removed.
                    deleteNum = database.delete("messages", stringBuilder.toString(), ids.toArray(new String[0]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
        return deleteNum;
    }

    /**
     * 根据targetId删除固定群聊消息
     *
     * @param targetId
     */
    public synchronized void deleteGroupMessages(String targetId) {

        database = openDatabase();
        if (database.isOpen()) {
            try {
                // Both group message types are removed for the target in a single delete.
                database.delete("messages", "bothid = ? and (msg_type = ? or msg_type = ?)", new String[]{targetId, "group", "teamGroup"});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 根据targetId删除公众号消息
     *
     * @param targetId
     */
    public synchronized void deletePublicAccountMessages(String targetId) {

        database = openDatabase();
        if (database.isOpen()) {
            try {
                // Only rows whose msg_type is public_account_1 are removed for this target.
                database.delete("messages", "bothid = ? and (msg_type = ?)", new String[]{targetId, "public_account_1"});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 搜索消息
     *
     * @param userId
     * @param message
     * @return
     */
    public synchronized List<MessageVO> searchMessages(String userId, String message) {

        Cursor cursor = null;
        List<MessageVO> messages = new ArrayList<MessageVO>();
        database = openDatabase();
        if (database.isOpen()) {
            // The search text is wrapped in % on both sides, so it matches anywhere inside msg.
            // The query is limited to the given bothid and leaves out security messages. It has no
            // ORDER BY, so the later reverse only flips the order SQLite returns.
            String sql = "SELECT * from messages where msg like ? and media_type = " + "\"\"" + " and bothid=? and msg_type != 'security'";
            String args[] = new String[]{"%" + message + "%", userId};
            try {
                cursor = database.rawQuery(sql, args);
                while (cursor.moveToNext()) {
                    MessageVO message2 = new MessageVO();
                    // Column 0 is read as the row id, as in cursorToMessage, and every other field
                    // is read by column name.
                    message2.setOid(cursor.getLong(0));
                    message2.setMid(cursor.getString(cursor
                            .getColumnIndex("mid")));
                    message2.setBothId(cursor.getString(cursor
                            .getColumnIndex("bothid")));
                    message2.setReadState(cursor.getInt(cursor
                            .getColumnIndex("read_state")));
                    message2.setSendState(cursor.getInt(cursor
                            .getColumnIndex("send_state")));
                    message2.setRecordState(cursor.getInt(cursor
                            .getColumnIndex("record_state")));
                    message2.setDate(cursor.getLong(cursor
                            .getColumnIndex("date")));
                    message2.setBody(cursor.getString(cursor
                            .getColumnIndex("body")));
                    message2.setData(cursor.getBlob(cursor
                            .getColumnIndex("data")));
                    message2.setTtl(cursor.getLong(cursor
                            .getColumnIndex("ttl")));
                    message2.setEndDate(cursor.getLong(cursor
                            .getColumnIndex("end_date")));
                    message2.setMediaType(cursor.getString(cursor
                            .getColumnIndex("media_type")));
                    message2.setLiveState(cursor.getInt(cursor
                            .getColumnIndex("live_state")));
                    message2.setMsgType(cursor.getString(cursor
                            .getColumnIndex("msg_type")));
                    message2.setMsg(cursor.getString(cursor
                            .getColumnIndex("msg")));
                    messages.add(message2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        Collections.reverse(messages);
        return messages;
    }

    /**
     * 消息搜索结果分组
     *
     * @param message
     * @return
     */
    public synchronized List<MessageVO> getGroupedLatestMessages(String message) {

        Cursor cursor = null;
        String sql;
        List<MessageVO> messages = new ArrayList<MessageVO>();
        database = openDatabase();
        if (database.isOpen()) {
            // Groups by bothid so that each conversation appears once, and count(*) gives how many
            // of its messages match. It keeps user, group and teamGroup rows and leaves out the
            // three pair keys built from the current user's id and the meeting, work and mail
            // types.
            sql = "SELECT count(*),* from messages where msg like ? and media_type = " + "\"\"" + " and (msg_type = 'user' or msg_type = 'group' or msg_type = 'teamGroup') and (bothid not in (?,?,?)) group by bothid order by date asc";
            // The three excluded bothids are built by pairing this id with each special type
            // through makeSortedPairKey, the same way stored keys are formed.
            String myBothId = UserConfigManager.getInstance().getUserId4();
            String args[] = {
                    "%" + message + "%",
                    MessageUtils2.makeSortedPairKey(myBothId, MessageUtils2.getMeetingType()),
                    MessageUtils2.makeSortedPairKey(myBothId, MessageUtils2.getWorkType()),
                    MessageUtils2.makeSortedPairKey(myBothId, MessageUtils2.getMailType())};
            try {
                cursor = database.rawQuery(sql, args);
                while (cursor.moveToNext()) {
                    MessageVO vo = new MessageVO();
                    // count(*) is the first column, so every column after it moves right by one.
                    // The id is therefore read at index 1, not 0, which is why this loop cannot
                    // reuse cursorToMessage.
                    vo.setMsgCount(cursor.getInt(0));
                    vo.setOid(cursor.getLong(1));
                    vo.setMid(cursor.getString(cursor
                            .getColumnIndex("mid")));
                    vo.setBothId(cursor.getString(cursor
                            .getColumnIndex("bothid")));
                    vo.setReadState(cursor.getInt(cursor
                            .getColumnIndex("read_state")));
                    vo.setSendState(cursor.getInt(cursor
                            .getColumnIndex("send_state")));
                    vo.setRecordState(cursor.getInt(cursor
                            .getColumnIndex("record_state")));
                    vo.setDate(cursor.getLong(cursor
                            .getColumnIndex("date")));
                    vo.setBody(cursor.getString(cursor
                            .getColumnIndex("body")));
                    vo.setData(cursor.getBlob(cursor
                            .getColumnIndex("data")));
                    vo.setTtl(cursor.getLong(cursor
                            .getColumnIndex("ttl")));
                    vo.setEndDate(cursor.getLong(cursor
                            .getColumnIndex("end_date")));
                    vo.setMediaType(cursor.getString(cursor
                            .getColumnIndex("media_type")));
                    vo.setLiveState(cursor.getInt(cursor
                            .getColumnIndex("live_state")));
                    vo.setMsgType(cursor.getString(cursor
                            .getColumnIndex("msg_type")));
                    vo.setMsg(cursor.getString(cursor
                            .getColumnIndex("msg")));
                    messages.add(vo);
                }
                // SQL sorts ascending by date, so reversing puts the newest conversation first.
                // The reverse is inside the try, so if an exception occurs part way through, the
                // partial list comes back unreversed.
                Collections.reverse(messages);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return messages;
    }

    /**
     * 获取未读消息个数
     *
     * @param bothId
     * @param msgType
     * @return
     */
    public synchronized int getUnreadCount(String bothId, String msgType) {

        Cursor cursor = null;
        int count = 0;
        database = openDatabase();
        if (database.isOpen()) {
            // Counts every row that is not yet read in the conversation. getCount walks the whole
            // result instead of running COUNT(*) in SQL.
            String sql = "SELECT * from messages where bothid = ? and msg_type = ? and read_state = '0'";
            try {
                cursor = database.rawQuery(sql, new String[]{bothId, msgType});
                count = cursor.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return count;
    }

    /**
     * 更新语音状态
     *
     * @param bothId
     * @param mid
     */
    public synchronized void updateVoiceState(String bothId, String mid) {

        // Marks a voice message as played in two places: the record_state column and the
        // voiceState inside the JSON body.
        MessageVO message = null;
        String[] args = {bothId, mid};
        ContentValues values = new ContentValues();
        values.put("record_state", 1);

        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            try {
                String sql = "SELECT * from messages where bothid = ? and mid = ?";
                cursor = database.rawQuery(sql, args);
                // If several rows match, the last one read is used. If none match, message stays
                // null, the next line throws, the catch takes over, and nothing is updated.
                while (cursor.moveToNext()) {
                    message = cursorToMessage(cursor);
                }
                // The body is parsed, given voiceState 1 on its nested fmfb object, and serialized
                // back. If parsing gives null, only record_state is written.
                ReceivedMessageBodyBean bean = new Gson().fromJson(message.getBody(), ReceivedMessageBodyBean.class);
                if (bean != null) {
                    bean.getMessage().getFmfb().setVoiceState(1);
                    values.put("body", JsonUtils.toJson(bean));
                }
                // Reuses the same bothid and mid arguments as the lookup, so exactly the rows that
                // were read get updated.
                long updateLine = database.update("messages", values, "bothid = ? AND mid = ? ", args);
                Log.d("snap_im_db", "updateMessageStatus:" + updateLine);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
    }

    /**
     * 消息不存在时保存，存在时更新发送状态、时间和内容
     *
     * @param status
     * @param userId
     * @param mid
     * @param body
     */
    public synchronized void saveOrUpdateMessage(int status, String userId, String mid, long date, String body) {

        // The existence test goes by mid alone. A new message is built from the JSON body, and an
        // existing one only gets its send state, date and body replaced.
        if (!hasMessage(mid)) {
            ReceivedMessageBodyBean bodybean = JsonUtils.fromJson(body, ReceivedMessageBodyBean.class);
            MessageVO msg = new MessageVO(bodybean);
            msg.setBody(body);
            msg.setDate(date);
            msg.setSendState(status);
            String msgType = bodybean.getType();
            // One-to-one and security messages are keyed by the sorted pair of recipient and
            // sender, so both directions of a conversation share one bothid.
            if (msgType.equals("user") || msgType.equals("security")) {
                msg.setBothId(MessageUtils2.makeSortedPairKey(bodybean.getRecipient(), bodybean.getSender()));
            } else if (msgType.equals("group") || msgType.equals("teamGroup")) {
                // Group messages use the discussion group id when it is non-empty and otherwise
                // the recipient. Any other type is stored with an empty bothid.
                if (!bodybean.getDiscussionGroupId().isEmpty())
                    msg.setBothId(bodybean.getDiscussionGroupId());
                else
                    msg.setBothId(bodybean.getRecipient());
            } else {
                msg.setBothId("");
            }
            saveMessage(msg);
        } else {
            // The userId argument is used only here, as the bothid filter. The update changes
            // nothing if it differs from the stored bothid.
            String[] args;
            args = new String[]{userId, mid};
            ContentValues values = new ContentValues();
            values.put("send_state", status);
            values.put("date", date);
            values.put("body", body);

            database = openDatabase();
            if (database.isOpen()) {
                try {
                    database.update("messages", values, "bothid = ? AND mid = ? ", args);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeDatabase();
                }
            }
        }
    }

    /**
     * 删除所有聊天记录
     */
    public synchronized void deleteAllMessages() {
        database = openDatabase();
        if (database.isOpen()) {
            try {
                // Removes every message row in one statement. Only SQLException is caught.
                database.execSQL("delete from messages");
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Empties every table of the user's database (recent chats, messages, contacts, upload
     * tasks) in one transaction; the tables themselves stay.
     */
    public synchronized void clearAll() {
        database = openDatabase();
        if (database.isOpen()) {
            try {
                // All four deletes share one transaction. An SQLException skips
                // setTransactionSuccessful, so endTransaction rolls back and all four tables keep
                // their rows.
                database.beginTransaction();
                database.execSQL("delete from recent");
                database.execSQL("delete from messages");
                database.execSQL("delete from contact");
                database.execSQL("delete from upload_task");
                database.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // endTransaction must run whether or not the deletes succeed. It commits only if
                // setTransactionSuccessful was reached, and closeDatabase follows to balance the
                // open.
                database.endTransaction();
                closeDatabase();
            }
        }
    }

    /**
     * 删除消息
     *
     * @param mid
     */
    public synchronized void deleteMessage(String mid) {

        String[] args = {mid};
        database = openDatabase();
        if (database.isOpen()) {
            try {
                // There is no catch, so a delete error reaches the caller. The finally still
                // balances the open count.
                database.delete("messages", "mid = ?", args);
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 通过mid集合删除消息
     *
     * @param ids
     */
    public synchronized void deleteMessagesByIds(ArrayList<String> ids) {
        try {
            database = openDatabase();
            String arg = "";
            if (database.isOpen()) {
                // Builds one placeholder per mid, so three mids give "mid in ( ?,?,?)". Any
                // Throwable, including a null list, is printed and the count is still balanced in
                // the finally.
                arg = " mid in ( " + placeholders(ids.size()) + ")";
                database.delete("messages", arg + "", ids.toArray(new String[0]));
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    /**
     * 删除某聊天记录
     *
     * @param bothId
     */
    public synchronized void deleteMessagesByType(String bothId, String msgType) {

        // The stored bothid comes from resolveTargetId, but clearLastMessage below receives the
        // original bothId, because the recent table is keyed by target id.
        String[] args = {MessageUtils2.resolveTargetId(bothId, msgType), msgType};
        database = openDatabase();
        if (database.isOpen()) {
            try {
                database.delete("messages", "bothid = ? "
                        + " AND msg_type = ? ", args);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
        // Runs after this method's own close, so it opens and closes on its own. It empties the
        // recent row's last-message fields once the history is gone.
        clearLastMessage(bothId, msgType);
    }

    /**
     * 删除指定时间前的聊天记录
     *
     * @param bothId
     */
    public synchronized void deleteMessagesBefore(String bothId, String msgType, String endDate) {

        // endDate is bound as text and compared with the date column, and the bound is inclusive
        // (<=). Afterwards the recent row's last message is cleared, just as in
        // deleteMessagesByType.
        String[] args = {MessageUtils2.resolveTargetId(bothId, msgType), msgType, endDate};
        database = openDatabase();
        if (database.isOpen()) {
            try {
                database.delete("messages", "bothid = ? "
                        + " AND msg_type = ? AND date<= ?", args);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
        clearLastMessage(bothId, msgType);
    }

    /**
     * 获取消息信息
     *
     * @param cursor
     * @return
     */
    public MessageVO cursorToMessage(Cursor cursor) {

        MessageVO message = new MessageVO();
        // Expects the cursor to already be on a row, with the id in column 0 as in a SELECT * on
        // messages. Every other field is read by column name.
        message.setOid(cursor.getLong(0));
        message.setMid(cursor.getString(cursor.getColumnIndex("mid")));
        message.setBothId(cursor.getString(cursor.getColumnIndex("bothid")));
        message.setReadState(cursor.getInt(cursor.getColumnIndex("read_state")));
        message.setSendState(cursor.getInt(cursor.getColumnIndex("send_state")));
        message.setRecordState(cursor.getInt(cursor.getColumnIndex("record_state")));
        message.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        message.setBody(cursor.getString(cursor.getColumnIndex("body")));
        message.setData(cursor.getBlob(cursor.getColumnIndex("data")));
        message.setTtl(cursor.getLong(cursor.getColumnIndex("ttl")));
        message.setEndDate(cursor.getLong(cursor.getColumnIndex("end_date")));
        message.setMediaType(cursor.getString(cursor.getColumnIndex("media_type")));
        message.setLiveState(cursor.getInt(cursor.getColumnIndex("live_state")));
        message.setMsgType(cursor.getString(cursor.getColumnIndex("msg_type")));
        message.setMsg(cursor.getString(cursor.getColumnIndex("msg")));
        return message;
    }

    /**
     * 根据 bothId 获取 id 大于指定值的安全消息
     *
     * @param bothId
     * @param date
     * @return
     */
    public synchronized List<MessageVO> getSecurityMessages(String bothId, long date) {
        List<MessageVO> messages = new ArrayList<MessageVO>();
        // The argument named date is bound to the id > ? condition, so rows whose id is above that
        // value are returned, ordered oldest first.
        String sql = "SELECT * FROM messages WHERE id > ? AND bothid = ? AND msg_type = 'security' ORDER BY date asc";
        String params[] = new String[]{Long.toString(date), bothId};
        messages = queryMessages(sql, params);
        return messages;
    }

    /**
     * 获取未读的安全消息
     *
     * @param bothId
     * @return
     */
    public synchronized List<MessageVO> getUnreadSecurityMessages(String bothId) {
        // AND binds tighter than OR, so a row qualifies if read_state = 0, or if record_state = 0
        // and media_type = 'file', or if read_state = 1 and end_date is later than now. The
        // current time is taken in milliseconds from Date.
        String sql = "SELECT * FROM messages WHERE (read_state = 0  " +
                "OR record_state = 0 AND media_type = 'file' " +
                "OR read_state = 1 AND end_date > ?) AND " +
                "bothid = ? AND " +
                "msg_type = 'security' ORDER BY date asc";
        String params[] = new String[]{Long.toString(new Date().getTime()), bothId};

        return queryMessages(sql, params);
    }

    /**
     * 根据SQL查询消息
     *
     * @param sql
     * @param params
     */
    private synchronized List<MessageVO> queryMessages(String sql, String[] params) {
        // A shared runner for the security queries. It binds the given parameters, maps every row
        // with cursorToMessage, and returns an empty list on failure.
        database = openDatabase();

        Cursor cursor = null;
        List<MessageVO> notReadMessages = new ArrayList<MessageVO>();
        if (database.isOpen()) {
            try {
                cursor = database.rawQuery(sql, params);
                while (cursor.moveToNext()) {
                    MessageVO message = cursorToMessage(cursor);
                    notReadMessages.add(message);
                }
            } catch (Exception e) {
                Log.e("SnapDBManager", "获取数据异常", e);
            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
        return notReadMessages;
    }

    /**
     * 更新list中的消息
     *
     * @param messages
     * @return
     */
    public synchronized boolean updateMessages(List<MessageVO> messages) {

        boolean isSuccess = false;
        try {
            // The helper methods are found by their name strings through reflection. Renaming
            // constructUpdateArgs or constructUpdateWhere makes getDeclaredMethod throw, and the
            // update then returns false instead of failing at compile time.
            Method constructArgs = getClass().getDeclaredMethod("constructUpdateArgs", MessageVO.class);
            Method constructWhere = getClass().getDeclaredMethod("constructUpdateWhere", MessageVO.class);
            // Each message is updated in place by its id (oid), with all of its columns rewritten,
            // inside a single transaction.
            isSuccess = executeBatch(ClauseType.update, "messages", constructArgs, messages, "id = ?", constructWhere);
        } catch (Exception e) {
            Log.e("SnapDBManager", "更新消息出错", e);
        }

        return isSuccess;
    }

    /**
     * Covers every message column except id. It is used by the update branch of saveMessage and,
     * through reflection, by updateMessages.
     */
    private ContentValues constructUpdateArgs(MessageVO message) {
        ContentValues values = new ContentValues();
        values.put("mid", message.getMid());
        values.put("bothid", message.getBothId());
        values.put("read_state", message.getReadState());
        values.put("send_state", message.getSendState());
        values.put("record_state", message.getRecordState());
        values.put("date", message.getDate());
        values.put("body", message.getBody());
        values.put("data", message.getData());
        values.put("ttl", message.getTtl());
        values.put("end_date", message.getEndDate());
        values.put("media_type", message.getMediaType());
        values.put("live_state", message.getLiveState());
        values.put("msg_type", message.getMsgType());
        values.put("msg", message.getMsg());
        return values;
    }

    private String[] constructUpdateWhere(MessageVO message) {
        // Supplies the one argument for the "id = ?" clause that updateMessages uses.
        return new String[]{String.valueOf(message.getOid())};
    }

    /**
     * 批处理list
     *
     * @param action               操作类型
     * @param tableName            表名
     * @param constructArgsMethod  更新需要的参数
     * @param data                 待处理数据
     * @param constructWhereClause where子句
     * @param constructWhereMethod 获取where子句的参数
     * @return
     */
    public synchronized <T> boolean executeBatch(ClauseType action, String tableName, Method constructArgsMethod, List<T> data, String constructWhereClause, Method constructWhereMethod) {

        boolean success = false;
        // The transaction begins before the isOpen check, and the whole list shares it. Any
        // exception from a reflective call or from SQL skips setTransactionSuccessful, so every
        // row done so far is rolled back.
        database = openDatabase();
        try {
            database.beginTransaction();
            if (database.isOpen()) {
                // Each item goes through constructArgsMethod to build its ContentValues. For
                // updates, constructWhereMethod supplies the where arguments. Both are invoked on
                // this instance, so they must take exactly one argument of the item's type.
                for (T v : data) {
                    ContentValues values = (ContentValues) constructArgsMethod.invoke(this, v);
                    switch (action) {
                        case update:
                            String[] args = (String[]) constructWhereMethod.invoke(this, v);
                            database.update(tableName, values, constructWhereClause, args);
                            break;
                        case insert:
                            database.insert(tableName, null, values);
                            break;
                        default:
                            break;
                    }
                }
                // Success means the loop finished without throwing. The number of rows each update
                // touched is not checked, so items that match no row still count as success.
                database.setTransactionSuccessful();
                success = true;
            }
        } catch (Exception e) {
            Log.e("SnapDBManager", "处理数据异常", e);
        } finally {
            if (database != null) {
                // Commits or rolls back, then balances the open count. This runs only when a
                // handle was obtained.
                database.endTransaction();
                closeDatabase();
            }
        }

        return success;
    }

    /**
     * The batch switch acts only on insert and update. delete falls to the default branch and does
     * nothing.
     */
    private static enum ClauseType {
        insert,
        update,
        delete
    }

    /**
     * Builds a list of comma-separated placeholders for an IN clause. A count of 3 gives "?,?,?"
     * and a count of 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /***************************
     * 最近消息联系人
     ************************************/

    /**
     * 查询是否存在此联系人
     *
     * @param targetId
     * @return
     */
    public boolean hasRecent(String targetId, String type) {
        boolean hasMsg = false;
        Cursor cursor = null;

        database = openDatabase();
        if (database.isOpen()) {
            // A recent row is identified by the pair of targetid and msgtype, so the same target
            // can have separate rows for different message types.
            String sql = "SELECT * from recent where targetid=? and msgtype=?";
            String args[] = new String[]{targetId, type};

            cursor = database.rawQuery(sql, args);
            try {
                hasMsg = cursor.moveToFirst();
            } catch (Exception e) {
                Log.e("SnapDBManager", "获取最近会话列表异常", e);
            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
        return hasMsg;
    }

    /**
     * 获取草稿
     *
     * @return
     */
    public String getDraft(String targetId, String type) {
        Cursor cursor = null;
        String draft = "";
        database = openDatabase();
        if (database.isOpen()) {
            try {
                cursor = database.rawQuery("select draft from recent where targetid=?  and msgtype =?",
                        new String[]{targetId, type});
                // When no row matches, moveToNext returns false and the getString that follows
                // throws. The catch then leaves the empty-string default in place. A null or empty
                // draft also returns "".
                cursor.moveToNext();
                String drafttmp = cursor.getString(cursor.getColumnIndex("draft"));
                if (!TextUtils.isEmpty(drafttmp)) {
                    draft = drafttmp;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return draft;
    }


    /**
     * 保存草稿
     *
     * @return
     */
    public void saveDraft(RecentChatVO vo) {
        String[] args = {vo.getTargetId(), vo.getMsgType()};
        ContentValues values = new ContentValues();
        values.put("draft", vo.getDraft());
        // draftTime is written only when the draft is non-empty, so clearing a draft leaves the
        // old draftTime in the row.
        if (!TextUtils.isEmpty(vo.getDraft())) {
            values.put("draftTime", vo.getDraftTime());
        }

        database = openDatabase();
        if (database.isOpen()) {
            try {
                // Tries an update first. If no row changed, the same values plus identity and
                // display columns are inserted, which creates the recent row together with its
                // draft.
                long result = database.update("recent", values, "targetid = ? AND msgtype = ? ", args);
                if (result <= 0) {
                    values.put("targetid", vo.getTargetId());
                    values.put("targetname", vo.getTargetName());
                    values.put("msgtype", vo.getMsgType());
                    values.put("avatar", vo.getAvatar());
                    values.put("discussionGroupId", vo.getDiscussionGroupId());
                    values.put("creatorId", vo.getCreatorId());
                    values.put("lastmessage", vo.getMessage());
                    database.insert("recent", null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 保存或更新最新一条联系人消息
     *
     * @param recentChatVOList
     */
    public synchronized void saveRecentChats(List<RecentChatVO> recentChatVOList) {
        database = openDatabase();
        ContentValues values = new ContentValues();
        try {
            if (database.isOpen()) {
                boolean isExist;
                // The existing rows are loaded before the transaction starts, through a nested
                // open and close that keeps the connection up. Public-account rows are not loaded,
                // so incoming public-account entries are always inserted.
                List<RecentChatVO> recentChatList = getAllRecentChats();
                database.beginTransaction();
                for (RecentChatVO vo : recentChatVOList) {
                    isExist = false;
                    // One ContentValues object is reused for every item, so it is cleared each
                    // time to stop keys from the previous item leaking into this update.
                    values.clear();
                    for (RecentChatVO recentChatVO : recentChatList) {
                        if (vo.equals(recentChatVO)) {
                            isExist = true;
                            // The last message, its display text, time and send state are
                            // overwritten only when the stored row's localSendState is 0. A stored
                            // row with any other state keeps its own last message.
                            if (recentChatVO.getLocalSendState() == 0) {
                                values.put("lastmessage", vo.getMessage());
                                values.put("lastMessageShow", vo.getMsgShow());
                                values.put("time", vo.getTime());
                                values.put("localSendState", vo.getLocalSendState());
                            }
                            break;
                        }
                    }
                    // Matching uses RecentChatVO.equals. An unmatched entry goes to insertRecent,
                    // which opens nested on the same connection and so joins this transaction.
                    if (!isExist) {
                        insertRecent(vo);
                    } else {
                        String[] args = {vo.getTargetId(), vo.getMsgType()};
                        values.put("targetname", vo.getTargetName());
                        values.put("newmsgnum", vo.getNewMsgCount());
                        values.put("discussionGroupId", vo.getDiscussionGroupId());
                        values.put("dept", vo.getDept());
                        values.put("creatorId", vo.getCreatorId());
                        values.put("avatar", vo.getAvatar());
                        values.put("msgUrlType", vo.getMsgUrlType());
                        values.put("topTime", vo.getTopTime());
                        values.put("topFlag", vo.getTopFlag());

                        // Name, unread count, group, department, creator, avatar, URL type and pin
                        // fields are always written for an existing row, keyed by targetid and
                        // msgtype.
                        long result = database.update("recent", values, "targetid = ? and msgtype = ? ", args);
                    }
                }
                // The inserts and updates are committed together. An exception anywhere before
                // this line rolls back the whole batch in the finally.
                database.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }
    }

    /**
     * 保存或更新最新一条联系人消息
     *
     * @param recentChatVOList
     */
    public synchronized void updateRecentChats(List<RecentChatVO> recentChatVOList) {
        database = openDatabase();
        ContentValues values = new ContentValues();
        try {
            if (database.isOpen()) {
                boolean isExist;
                // Only public-account rows are compared, so entries of any other type that are not
                // found are inserted as new rows.
                List<RecentChatVO> recentChatList = getPublicAccountRecents();

                database.beginTransaction();
                for (RecentChatVO vo : recentChatVOList) {
                    isExist = false;
                    for (RecentChatVO recentChatVO : recentChatList) {
                        if (vo.equals(recentChatVO)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        insertRecent(vo);
                    } else {
                        String[] args = {vo.getTargetId(), vo.getMsgType()};
                        // Unlike saveRecentChats, the time and last-message fields are overwritten
                        // without any check. The values object is never cleared, but each update
                        // puts the same full set of keys, so nothing is left over from the
                        // previous item.
                        values.put("targetname", vo.getTargetName());
                        values.put("time", vo.getTime());
                        values.put("lastmessage", vo.getMessage());
                        values.put("lastMessageShow", vo.getMsgShow());
                        values.put("newmsgnum", vo.getNewMsgCount());
                        values.put("discussionGroupId", vo.getDiscussionGroupId());
                        values.put("dept", vo.getDept());
                        values.put("creatorId", vo.getCreatorId());
                        values.put("localSendState", vo.getLocalSendState());
                        values.put("avatar", vo.getAvatar());
                        values.put("msgUrlType", vo.getMsgUrlType());
                        values.put("topTime", vo.getTopTime());
                        values.put("topFlag", vo.getTopFlag());

                        long result = database.update("recent", values, "targetid = ? and msgtype = ? ", args);
                    }
                }
                database.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }
    }


    /**
     * 插入最近联系人
     *
     * @param recentChatVO
     */
    public synchronized void insertRecent(RecentChatVO recentChatVO) {
        // Rows whose target is the current user (getUserId4) are never inserted. saveRecent
        // applies the same check.
        if (recentChatVO.getTargetId().equals(UserConfigManager.getInstance().getUserId4())) {
            return;
        }
        database = openDatabase();
        if (database.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("targetid", recentChatVO.getTargetId());
            values.put("targetname", recentChatVO.getTargetName());
            values.put("lastmessage", recentChatVO.getMessage());
            values.put("lastMessageShow", recentChatVO.getMsgShow());
            values.put("time", recentChatVO.getTime());
            values.put("msgtype", recentChatVO.getMsgType());
            values.put("newmsgnum", recentChatVO.getNewMsgCount());
            values.put("discussionGroupId", recentChatVO.getDiscussionGroupId());
            values.put("dept", recentChatVO.getDept());
            values.put("creatorId", recentChatVO.getCreatorId());
            values.put("localSendState", recentChatVO.getLocalSendState());
            values.put("recentAtMeInfos", recentChatVO.getRecentAtMeInfos());
            values.put("avatartime", recentChatVO.getAvatarUploadTime());
            values.put("avatar", recentChatVO.getAvatar());
            values.put("topTime", recentChatVO.getTopTime());
            values.put("topFlag", recentChatVO.getTopFlag());
            values.put("draft", recentChatVO.getDraft());
            values.put("draftTime", recentChatVO.getDraftTime());
            values.put("msgUrlType", recentChatVO.getMsgUrlType());
            try {
                // insert returns -1 on failure instead of throwing, and the result is not checked,
                // so a failed insert goes unnoticed.
                long result = database.insert("recent", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 保存或者更新最近联系人
     *
     * @param recentChatVO
     */
    public synchronized void saveRecent(RecentChatVO recentChatVO, boolean incrementallyAdd, boolean hasAtme) {

        // Only updates columns that have meaningful new values. Empty message, display text and
        // avatar are skipped so that stored values are not blanked, and msgtype is left out
        // because it is part of the row key.
        if (recentChatVO.getTargetId().equals(UserConfigManager.getInstance().getUserId4())) {
            return;
        }
        database = openDatabase();
        if (database.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("targetname", recentChatVO.getTargetName());

            // Keeps the last shown message when this update has no new text, for example when only
            // the name or time changes.
            if (!TextUtils.isEmpty(recentChatVO.getMessage())) {
                values.put("lastmessage", recentChatVO.getMessage());
            }
            if (!TextUtils.isEmpty(recentChatVO.getMsgShow())) {
                values.put("lastMessageShow", recentChatVO.getMsgShow());
            }
            values.put("time", recentChatVO.getTime());
            // The unread count is written only when the caller asks for it. Otherwise the stored
            // newmsgnum stays as it is.
            if (incrementallyAdd) {
                values.put("newmsgnum", recentChatVO.getNewMsgCount());
            }
            values.put("discussionGroupId", recentChatVO.getDiscussionGroupId());
            values.put("dept", recentChatVO.getDept());
            values.put("creatorId", recentChatVO.getCreatorId());
            values.put("localSendState", recentChatVO.getLocalSendState());
            if (!TextUtils.isEmpty(recentChatVO.getAvatar())) {
                values.put("avatar", recentChatVO.getAvatar());
            }

            if (hasAtme) {
                values.put("recentAtMeInfos", recentChatVO.getRecentAtMeInfos());
            }
            values.put("msgUrlType", recentChatVO.getMsgUrlType());
            try {
                // The existence check opens nested on the same connection. For a new row the full
                // object is inserted through insertRecent, and the partial values built above are
                // used only for the update.
                boolean hasRecent = hasRecent(recentChatVO.getTargetId(), recentChatVO.getMsgType());
                if (!hasRecent) {
                    // No recent row is created when the message text contains the marker 撤回. An
                    // existing row is still updated below.
                    if (!recentChatVO.getMessage().contains("撤回")) {
                        insertRecent(recentChatVO);
                    }
                } else {
                    String[] strings = new String[]{recentChatVO.getTargetId(), recentChatVO.getMsgType()};
                    // Logs the target id, name, time and the number of rows updated.
                    int result = database.update("recent", values, "targetid = ? and msgtype = ?", strings);
                    Log.e("aaaaaaaaaaaa", recentChatVO.getTargetId() + recentChatVO.getTargetName() + recentChatVO.getTime() + "   " + result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 刷新最近联系人头像更新时间
     *
     * @param recentChatVOList
     */
    public synchronized void updateAvatarTimes(List<RecentChatVO> recentChatVOList) {
        database = openDatabase();
        ContentValues values = new ContentValues();
        try {
            if (database.isOpen()) {
                database.beginTransaction();
                for (RecentChatVO vo : recentChatVOList) {
                    // Matches on targetid alone, so every recent row for the target, whatever its
                    // msgtype, gets the new avatar time. The reused values object only ever holds
                    // this one key.
                    String[] args = {vo.getTargetId()};
                    values.put("avatartime", vo.getAvatarUploadTime());
                    long result = database.update("recent", values, "targetid = ? ", args);
                }
                database.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }
    }

    /**
     * 修改最近联系人targetName
     *
     * @param targetId
     * @param targetName
     */
    public synchronized void updateRecentTargetName(String targetId, String targetName) {

        try {
            database = openDatabase();
            if (database.isOpen()) {
                // Renames the target in every recent row with that targetid, across all message
                // types.
                String sql = "update recent set targetname=? where targetid=?";
                database.execSQL(sql, new Object[]{targetName, targetId});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    /**
     * 更新置顶
     *
     * @param targetId
     * @param msgType
     * @param topFlag
     * @param topTime
     */
    public synchronized void updateRecentTop(String targetId, String msgType, int topFlag, long topTime) {

        try {
            database = openDatabase();
            if (database.isOpen()) {
                // Sets the pin flag and pin time on the one row matching both targetid and
                // msgtype.
                String sql = "update recent set topFlag=? , topTime=? where targetid=? and msgtype=?";
                database.execSQL(sql, new Object[]{topFlag, topTime, targetId, msgType});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    /**
     * 删除联系人
     *
     * @param targetId
     * @param msgType
     */
    public synchronized void deleteRecent(String targetId, String msgType) {

        database = openDatabase();
        if (database.isOpen()) {
            try {
                // Removes only the row for this target and type. The messages of that conversation
                // stay.
                database.delete("recent", "targetid = ? and msgtype = ? ", new String[]{targetId, msgType});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 删除recent表中 targetid not in ids 的 recent（draft 不为空的不删除）
     * ids 为空时不加条件，删除全部
     */
    public synchronized int deleteRecentsNotIn(Collection<String> ids) {

        int deleteNum = 0;
        database = openDatabase();
        if (database.isOpen()) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                String[] whereArgs = null;
                // The public-account and draft exclusions are added only together with the id
                // filter. With null or empty ids the where clause is empty, so every row goes,
                // including public-account rows and rows that hold a draft.
                if (ids != null && ids.size() > 0) {
                    stringBuilder.append(" targetid not in (" + placeholders(ids.size()) + ")");
                    stringBuilder.append(" and msgtype != 'public_account_1'");
                    stringBuilder.append(" and (draft is null or draft = '')");
                    whereArgs = ids.toArray(new String[0]);
                }
                // Returns the number of rows deleted, or 0 if the delete throws.
                deleteNum = database.delete("recent", stringBuilder.toString(), whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
        return deleteNum;
    }

    /**
     * 根据recentChatVO类删除联系人
     *
     * @param recentChatVOList
     * @return
     */
    public synchronized int deleteRecents(List<RecentChatVO> recentChatVOList) {
        int deleteNum = 0;
        database = openDatabase();
        if (database.isOpen()) {

            try {
                StringBuilder stringBuilder = new StringBuilder();
                if (recentChatVOList != null && recentChatVOList.size() > 0) {
                    List<String> whereArgs = new ArrayList<String>();
                    for (RecentChatVO recentChatVO : recentChatVOList) {
                        // Each entry adds one pair of conditions and two arguments, so two entries
                        // give "(targetid = ? and msgtype = ?) or (targetid = ? and msgtype = ?)
                        // or ".
                        stringBuilder.append("(targetid = ? and msgtype = ?) or ");
                        whereArgs.add(recentChatVO.getTargetId());
                        whereArgs.add(recentChatVO.getMsgType());
                    }
                    String deleteSql = stringBuilder.toString();
                    // Drops the trailing " or " by cutting length minus 5 plus 1, which is 4
                    // characters, from the end.
                    if (stringBuilder.toString().endsWith(" or ")) {
                        deleteSql = stringBuilder.toString().substring(0, stringBuilder.toString().length() - " and ".length() + 1);
                    }
                    // The OR chain is wrapped in parentheses before the extra AND conditions, so
                    // public-account rows and rows with a draft are protected for every pair. A
                    // null or empty list deletes nothing and returns 0.
                    deleteSql = "(" + deleteSql + ")" + " and msgtype != 'public_account_1'";
                    deleteSql = deleteSql + " and (draft is null or draft = '')";
                    deleteNum = database.delete("recent", deleteSql, whereArgs.toArray(new String[0]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
        return deleteNum;
    }

    /**
     * 删除recent表中 targetid not in ids 的公众号 recent
     * ids 为空时不加targetid条件，删除全部公众号 recent
     *
     * @param ids
     */
    public synchronized int deletePublicAccountRecentsNotIn(Collection<String> ids) {

        int deleteNum = 0;
        database = openDatabase();
        if (database.isOpen()) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                String[] whereArgs = null;
                // Only public account rows are deleted. With null or empty ids every one of them
                // goes.
                stringBuilder.append(" msgtype = 'public_account_1'");
                if (ids != null && ids.size() > 0) {
                    stringBuilder.append(" and targetid not in (" + placeholders(ids.size()) + ")");
                    whereArgs = ids.toArray(new String[0]);
                }
                // Returns the number of rows deleted, or 0 on error.
                deleteNum = database.delete("recent", stringBuilder.toString(), whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
        return deleteNum;
    }

    /**
     * 更新message的阅读状态
     *
     * @param bothId
     * @param msgType
     */
    public synchronized void markMessagesRead(String bothId, String msgType) {
        String[] args = {bothId, msgType};
        ContentValues values = new ContentValues();
        values.put("read_state", 1);
        database = openDatabase();
        if (database.isOpen()) {
            try {
                // Marks every message in the conversation as read in one update, whatever its
                // previous read_state.
                long updateLine = database.update("messages", values, "bothid = ? AND msg_type = ? ", args);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 清空未读消息数
     *
     * @param targetId
     * @param msgType
     */
    public synchronized void clearNewMsgCount(String targetId, String msgType) {
        String[] args = {targetId, msgType};
        ContentValues values = new ContentValues();
        // Resetting the unread count also clears the stored mention information, so both disappear
        // together.
        values.put("newmsgnum", 0);
        values.put("recentAtMeInfos", "");

        database = openDatabase();
        if (database.isOpen()) {
            try {
                long updateLine = database.update("recent", values, "targetid = ? AND msgtype = ? ", args);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 清空 最近联系人列表中 lastMessage 和 recentAtMeInfos 字段
     *
     * @param targetId
     * @param msgType
     */
    public synchronized void clearLastMessage(String targetId, String msgType) {

        database = openDatabase();
        ContentValues values = new ContentValues();
        values.put("lastmessage", "");
        values.put("recentAtMeInfos", "");

        // hasRecent runs only when the handle is open. When no recent row exists, nothing is
        // written. lastMessageShow is not cleared here.
        if (database.isOpen() && hasRecent(targetId, msgType)) {
            try {
                long updateLine = database.update("recent", values, "targetid = ? and msgtype = ? ", new String[]{targetId, msgType});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        closeDatabase();
    }

    /**
     * 获取最近会话列表
     */
    public synchronized List<RecentChatVO> getRecentChats() {

        Cursor cursor = null;
        List<RecentChatVO> recentChats = new ArrayList<RecentChatVO>();
        database = openDatabase();
        if (database.isOpen()) {
            // Leaves out the work, meeting and mail targets and keeps only user, group and
            // teamGroup rows, with the most recent time first.
            String sql = "SELECT * from recent where targetid not in(?,?,?) and msgtype in(?,?,?) ORDER BY time desc";
            try {
                cursor = database.rawQuery(sql, new String[]{"work", "meeting", "mail", "user", "group", "teamGroup"});
                while (cursor.moveToNext()) {
                    RecentChatVO recentChatVO = cursorToRecent(cursor);
                    recentChats.add(recentChatVO);
                }
            } catch (Exception e) {
                Log.e("SnapDBManager", "获取最近会话列表异常", e);
            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
        return recentChats;
    }

    /**
     * 获取最近会话列表
     */
    public synchronized List<RecentChatVO> getAllRecentChats() {

        Cursor cursor = null;
        List<RecentChatVO> recentChats = new ArrayList<RecentChatVO>();
        database = openDatabase();
        if (database.isOpen()) {
            // Returns all rows except public-account ones, in no particular order. saveRecentChats
            // uses this list to decide between update and insert.
            String sql = "SELECT * from recent where msgtype != 'public_account_1'";
            try {
                cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    RecentChatVO recentChatVO = cursorToRecent(cursor);
                    recentChats.add(recentChatVO);
                }
            } catch (Exception e) {
                Log.e("SnapDBManager", "获取最近会话列表异常", e);
            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
        return recentChats;
    }

    /**
     * 获取最新的一条公众号最近会话
     */
    public RecentChatVO getPublicAccountRecent(String targetId, String publicAccountType) {

        Cursor cursor = null;
        RecentChatVO recentChatVO = null;
        database = openDatabase();
        if (database.isOpen()) {
            // Returns the single public-account row with the latest time, or null when there is
            // none.
            String sql = "SELECT * from recent where msgtype = 'public_account_1' order by time desc limit(1)";
            try {
                cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    recentChatVO = cursorToRecent(cursor);
                }
            } catch (Exception e) {
                Log.e("SnapDBManager", "获取最近会话列表异常", e);
            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
        return recentChatVO;
    }

    /**
     * 获取公众号最近会话列表
     */
    public synchronized List<RecentChatVO> getPublicAccountRecents() {

        Cursor cursor = null;
        List<RecentChatVO> recentChats = new ArrayList<RecentChatVO>();
        database = openDatabase();
        if (database.isOpen()) {
            // Returns every public-account row, unordered. updateRecentChats uses it for its
            // existence check.
            String sql = "SELECT * from recent where msgtype = 'public_account_1'";
            try {
                cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    RecentChatVO recentChatVO = cursorToRecent(cursor);
                    recentChats.add(recentChatVO);
                }
            } catch (Exception e) {
                Log.e("SnapDBManager", "获取最近会话列表异常", e);
            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
        return recentChats;
    }

    /**
     * 获取最近会话
     *
     * @param cursor
     * @return
     */
    public RecentChatVO cursorToRecent(Cursor cursor) {

        RecentChatVO recentChatVO = new RecentChatVO();
        // Every field is read by column name, so the cursor must come from a SELECT that includes
        // all of these columns. The cursor must already be on a row.
        recentChatVO.setTargetId(cursor.getString(cursor.getColumnIndex("targetid")));
        recentChatVO.setTargetName(cursor.getString(cursor.getColumnIndex("targetname")));
        recentChatVO.setMessage(cursor.getString(cursor.getColumnIndex("lastmessage")));
        recentChatVO.setMsgShow(cursor.getString(cursor.getColumnIndex("lastMessageShow")));
        recentChatVO.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        recentChatVO.setMsgType(cursor.getString(cursor.getColumnIndex("msgtype")));
        recentChatVO.setNewMsgCount(cursor.getInt(cursor.getColumnIndex("newmsgnum")));
        recentChatVO.setDiscussionGroupId(cursor.getString(cursor.getColumnIndex("discussionGroupId")));
        recentChatVO.setDept(cursor.getString(cursor.getColumnIndex("dept")));
        recentChatVO.setCreatorId(cursor.getString(cursor.getColumnIndex("creatorId")));
        recentChatVO.setLocalSendState(cursor.getInt(cursor.getColumnIndex("localSendState")));
        recentChatVO.setRecentAtMeInfos(cursor.getString(cursor.getColumnIndex("recentAtMeInfos")));
        recentChatVO.setAvatarUploadTime(cursor.getString(cursor.getColumnIndex("avatartime")));
        recentChatVO.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
        recentChatVO.setTopTime(cursor.getLong(cursor.getColumnIndex("topTime")));
        recentChatVO.setTopFlag(cursor.getInt(cursor.getColumnIndex("topFlag")));

        recentChatVO.setDraft(cursor.getString(cursor.getColumnIndex("draft")));
        recentChatVO.setDraftTime(cursor.getLong(cursor.getColumnIndex("draftTime")));
        recentChatVO.setMsgUrlType(cursor.getString(cursor.getColumnIndex("msgUrlType")));
        return recentChatVO;
    }

    /**********************************
     * 联系人
     ********************************/
    public synchronized void saveContacts(List<ContactsInfoVO> contacts) {

        database = openDatabase();
        try {
            if (database.isOpen()) {
                database.beginTransaction();
                for (ContactsInfoVO vo : contacts) {
                    // Entries whose sort letters equal the literal 1星标好友 are skipped. All other
                    // entries are written inside one transaction that rolls back on any exception.
                    if (!TextUtils.equals(vo.getSortLetters(), "1星标好友")) {
                        // REPLACE removes any existing row that conflicts on a unique constraint
                        // before inserting. The 31 column names, the placeholders and the argument
                        // array must keep the same order and length.
                        database.execSQL("replace into contact (userid, username, relation, pos, vp, mobilephone, telephone, email, sortletter, gender, type, workPlace, staffId, hasOuters, region, address, fax, starFriend,"
                                + " mobileContactName,name, introduce, deptInfos, outerDepts, notShowFields, hide, hideMobile, company,adminState,friendSwitch,authentication,thirdUserId" +
                                ")  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{vo.getUserId(),
                                vo.getUserName(), vo.getRelation(),
                                vo.getPos(), vo.getVp(),
                                vo.getMobilephone(), vo.getTelephone(),
                                vo.getEmail(), vo.getSortLetters(), vo.getGender(),
                                vo.getType(), vo.getWorkPlace(), vo.getStaffId(), vo.getHasOuters(), vo.getRegion(),
                                vo.getAddress(), vo.getFax(), vo.getStarFriend(),
                                vo.getMobileContactName(), vo.getName(), vo.getIntroduce(), vo.getDeptInfos(), vo.getOuterDepts(), vo.getNotShowFields(), vo.getHide(), vo.getHideMobile(), vo.getCompany(), vo.getAdminState(), vo.getFriendSwitch(),vo.getAuthentication(),vo.getThirdUserId()});
                    }
                }
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }
    }

    /**
     * 返回好友列表
     *
     * @return
     */
    public synchronized List<ContactsInfoVO> getFriends() {

        List<ContactsInfoVO> contacts = new ArrayList<ContactsInfoVO>();
        Cursor cursor = null;
        database = openDatabase();
        if (database.isOpen()) {
            try {
                // Relation 2 is the only value this query accepts.
                cursor = database.rawQuery("select * from contact where relation=? ",
                        new String[]{"2"});
                // The list is fully built before the return value leaves. The finally then closes
                // the cursor and balances the open count.
                return cursorToContacts(cursor);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return contacts;
    }

    /**
     * 遍历好友
     *
     * @param cursor
     * @return
     */
    private List<ContactsInfoVO> cursorToContacts(Cursor cursor) {

        List<ContactsInfoVO> contacts = new ArrayList<ContactsInfoVO>();
        while (cursor.moveToNext()) {
            ContactsInfoVO vo = new ContactsInfoVO();
            vo.setUserId(cursor.getString(cursor
                    .getColumnIndex("userid")));
            vo.setUserName(cursor.getString(cursor
                    .getColumnIndex("username")));
            vo.setRelation(cursor.getString(cursor
                    .getColumnIndex("relation")));
            vo.setPos(cursor.getString(cursor
                    .getColumnIndex("pos")));
            vo.setVp(cursor.getInt(cursor
                    .getColumnIndex("vp")));

            vo.setMobilephone(cursor.getString(cursor
                    .getColumnIndex("mobilephone")));
            vo.setTelephone(cursor.getString(cursor
                    .getColumnIndex("telephone")));
            vo.setEmail(cursor.getString(cursor
                    .getColumnIndex("email")));
            vo.setSortLetters(cursor.getString(cursor
                    .getColumnIndex("sortletter")));
            vo.setGender(cursor.getString(cursor
                    .getColumnIndex("gender")));
            vo.setType(cursor.getInt(cursor
                    .getColumnIndex("type")));
            vo.setWorkPlace(cursor.getString(cursor
                    .getColumnIndex("workPlace")));
            vo.setStaffId(cursor.getString(cursor
                    .getColumnIndex("staffId")));
            // Flags stored as integers become booleans by comparison with 1, so any other stored
            // value reads as false.
            vo.setHasOuters(cursor.getInt(cursor
                    .getColumnIndex("hasOuters")) == 1);
            vo.setRegion(cursor.getString(cursor
                    .getColumnIndex("region")));
            vo.setAddress(cursor.getString(cursor
                    .getColumnIndex("address")));
            vo.setFax(cursor.getString(cursor
                    .getColumnIndex("fax")));
            vo.setStarFriend(cursor.getInt(cursor
                    .getColumnIndex("starFriend")) == 1);

            vo.setMobileContactName(cursor.getString(cursor
                    .getColumnIndex("mobilecontactname")));
            vo.setName(cursor.getString(cursor
                    .getColumnIndex("name")));
            vo.setIntroduce(cursor.getString(cursor
                    .getColumnIndex("introduce")));
            vo.setDeptInfos(cursor.getString(cursor
                    .getColumnIndex("deptInfos")));
            vo.setOuterDepts(cursor.getString(cursor
                    .getColumnIndex("outerDepts")));

            vo.setNotShowFields(cursor.getString(cursor
                    .getColumnIndex("notShowFields")));
            vo.setHide(cursor.getInt(cursor.getColumnIndex("hide")));
            vo.setHideMobile(cursor.getInt(cursor.getColumnIndex("hideMobile")));
            vo.setCompany(cursor.getString(cursor.getColumnIndex("company")));
            vo.setAdminState(cursor.getInt(cursor.getColumnIndex("adminState")) == 1);
            vo.setFriendSwitch(cursor.getInt(cursor.getColumnIndex("friendSwitch")));
            vo.setAuthentication(cursor.getString(cursor.getColumnIndex("authentication")));
            vo.setThirdUserId(cursor.getString(cursor.getColumnIndex("thirdUserId")));
            contacts.add(vo);
        }

        return contacts;
    }

    public synchronized ContactsInfoVO getContact(String userId) {
        ContactsInfoVO contact = null;
        Cursor cursor = null;
        database = openDatabase();
        if (database.isOpen()) {
            try {
                cursor = database.rawQuery("select * from contact where userid=? ", new String[]{userId});
                List<ContactsInfoVO> contacts = cursorToContacts(cursor);
                // Returns the first matching row, or null when nothing matches or the query fails.
                if (contacts != null && contacts.size() > 0)
                    contact = contacts.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return contact;
    }


    /**
     * 更新好友关系
     *
     * @param relation
     * @param userId
     */
    public synchronized void updateRelation(String relation, String userId) {
        database = openDatabase();
        if (database.isOpen()) {
            // An upsert on the relation column: an existing contact gets its relation changed, and
            // otherwise a row with only userid and relation is inserted. Each branch balances the
            // outer open in its own finally.
            if (contactExists(userId)) {
                try {
                    database.execSQL("update contact set relation=? where userid=?",
                            new Object[]{relation, userId});
                } catch (Exception e) {
                    Log.e("SnapDBManager", "更新好友关系异常", e);
                } finally {
                    closeDatabase();
                }
            } else {
                try {
                    // The new row holds only these two columns, and every other contact column
                    // keeps the table's default.
                    database.execSQL("insert into contact (userid, relation)  values (?,?)",
                            new Object[]{userId, relation});
                } catch (Exception e) {
                    Log.e("SnapDBManager", "插入好友关系异常", e);
                } finally {
                    closeDatabase();
                }
            }
        }
    }

    /**
     * 查询联系人存不存在
     */
    private boolean contactExists(String userId) {
        boolean isExisted = false;
        Cursor cursor = null;
        database = openDatabase();
        if (database.isOpen()) {
            String sql = "SELECT * from contact where userId=?";
            String args[] = new String[]{userId};
            cursor = database.rawQuery(sql, args);
            try {
                isExisted = cursor.moveToFirst();
            } catch (Exception e) {
                Log.e("SnapDBManager", "获取消息列表异常", e);
            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
        return isExisted;
    }

    public synchronized void setStarFriend(String userId, boolean isStar) {
        database = openDatabase();
        if (database.isOpen()) {
            try {
                // The flag is stored as 1 or 0, which cursorToContacts turns back into a boolean
                // by comparing with 1.
                database.execSQL("update contact set starFriend=? where userid=?",
                        new Object[]{isStar ? 1 : 0, userId});
            } catch (Exception e) {
                Log.e("SnapDBManager", "更新好友关系异常", e);
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 保存或替换单个联系人
     *
     * @param vo
     */
    public synchronized void saveContact(ContactsInfoVO vo) {
        database = openDatabase();
        if (database.isOpen()) {
            try {
                // Writes one contact with the same column list as saveContacts but without the
                // sort-letter filter. Failures are logged at debug level.
                database.execSQL("replace into contact (userid, username, relation, pos, vp, mobilephone, telephone, email, sortletter, gender, type, workPlace, staffId, hasOuters, region, address, fax, starFriend,"
                        + " mobileContactName,name, introduce, deptInfos, outerDepts, notShowFields, hide, hideMobile, company,adminState,friendSwitch,authentication,thirdUserId" +
                        ")  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{vo.getUserId(),
                                vo.getUserName(), vo.getRelation(),
                                vo.getPos(), vo.getVp(),
                                vo.getMobilephone(), vo.getTelephone(),
                                vo.getEmail(), vo.getSortLetters(), vo.getGender(),
                                vo.getType(), vo.getWorkPlace(), vo.getStaffId(), vo.getHasOuters(), vo.getRegion(),
                                vo.getAddress(), vo.getFax(), vo.getStarFriend(),
                                vo.getMobileContactName(), vo.getName(), vo.getIntroduce(), vo.getDeptInfos(), vo.getOuterDepts(), vo.getNotShowFields(), vo.getHide(), vo.getHideMobile(), vo.getCompany(), vo.getAdminState(), vo.getFriendSwitch(),vo.getAuthentication(),vo.getThirdUserId()});
            } catch (Exception e) {
                Log.d("SnapDBManager", "更新好友关系异常", e);
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 删除所有联系人
     */
    public synchronized void deleteContacts() {

        database = openDatabase();
        if (database.isOpen()) {
            try {
                // Empties the contact table. Only SQLException is caught.
                database.execSQL("delete from contact");
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 保存上传任务
     *
     * @param vo
     */
    public synchronized void saveUploadTask(UploadTaskVO vo) {

        if (vo != null) {
            database = openDatabase();
            if (database.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("upload_task_id", vo.getUploadTaskID());
                values.put("upload_target_id", vo.getUploadTargetID());
                values.put("upload_target_type", vo.getUploadTargetType());
                values.put("upload_url", vo.getUploadUrl());
                values.put("upload_file_url", vo.getUploadFileUrl());
                values.put("upload_file_name", vo.getUploadFileName());
                values.put("upload_current_pos", vo.getUploadCurrentPos());
                values.put("upload_file_length", vo.getUploadFileLength());
                values.put("upload_file_params", vo.getUploadParams());
                values.put("upload_progress", vo.getUploadProgress());
                values.put("upload_msg", vo.getUploadMsg());
                values.put("upload_state", vo.getUploadState());
                values.put("upload_path_id", vo.getUploadPathID());

                // Inserts only when no task with this id exists. An existing task is left
                // unchanged, and updateUploadTask must be used to change its state or progress.
                if (!uploadTaskExists(vo.getUploadTaskID())) {
                    try {
                        database.insert("upload_task", null, values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            closeDatabase();
        }
    }

    /**
     * 更新上传任务
     *
     * @param uploadTaskId
     * @param uploadErrorMsg
     * @param uploadState
     */
    public synchronized void updateUploadTask(String uploadTaskId, int uploadState, String uploadErrorMsg, int uploadProgress) {

        try {
            database = openDatabase();
            if (database.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("upload_msg", uploadErrorMsg);
                values.put("upload_state", uploadState);
                values.put("upload_progress", uploadProgress);
                // Only the message, state and progress columns change. Position, URLs and file
                // fields keep their saved values.
                database.update("upload_task", values, "upload_task_id = ? ", new String[]{uploadTaskId});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    /**
     * 上传文件是否存在
     *
     * @param uploadTaskId
     * @return
     */
    public synchronized boolean uploadTaskExists(String uploadTaskId) {

        Cursor cursor = null;
        boolean uploadTaskExists = false;
        database = openDatabase();
        if (database.isOpen()) {
            cursor = database.rawQuery("select * from upload_task where upload_task_id = ?", new String[]{uploadTaskId});
            try {
                uploadTaskExists = cursor.moveToFirst();
            } catch (Exception e) {
                // On an exception the method returns false, and the finally still closes the
                // cursor and balances the count before that return takes effect.
                return uploadTaskExists;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return uploadTaskExists;
    }

    /**
     * 根据文件id删除文件上传记录
     *
     * @param fileID
     */
    public synchronized void deleteUploadTask(String fileID) {

        String[] args = {fileID};
        database = openDatabase();
        if (database.isOpen()) {
            try {
                // There is no catch, so a delete error reaches the caller after the count is
                // balanced.
                database.delete("upload_task", "upload_task_id =?", args);
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * 根据目标ID获取所有上传任务
     *
     * @param uploadTargetId
     * @return
     */
    public synchronized List<UploadTaskVO> getUploadTasks(String uploadTargetId, String uploadTargetType, String uploadPathId) {
        List<UploadTaskVO> tasks = new ArrayList<UploadTaskVO>();
        Cursor cursor = null;
        try {
            database = openDatabase();
            if (database.isOpen()) {
                // Tasks whose upload_state is 3 are left out. Target id, target type and path id
                // must all match.
                cursor = database.rawQuery("select * from upload_task where upload_target_id=? and upload_target_type=? and upload_path_id=? and upload_state!=?", new String[]{uploadTargetId, uploadTargetType, uploadPathId, "3"});
                // Returns from inside the try. The finally closes the cursor and database after
                // the list has been fully read.
                return cursorToUploadTasks(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return tasks;
    }

    private List<UploadTaskVO> cursorToUploadTasks(Cursor cursor) {
        List<UploadTaskVO> tasks = new ArrayList<UploadTaskVO>();
        while (cursor.moveToNext()) {
            UploadTaskVO uploadTaskVO = new UploadTaskVO();
            // Each upload task field is read by column name from the current row, and the loop
            // advances the cursor itself, so it should be passed in unread.
            uploadTaskVO.setUploadTaskID(cursor.getString(cursor.getColumnIndex("upload_task_id")));
            uploadTaskVO.setUploadTargetID(cursor.getString(cursor.getColumnIndex("upload_target_id")));
            uploadTaskVO.setUploadTargetType(cursor.getString(cursor.getColumnIndex("upload_target_type")));
            uploadTaskVO.setUploadState(cursor.getInt(cursor.getColumnIndex("upload_state")));
            uploadTaskVO.setUploadParams(cursor.getString(cursor.getColumnIndex("upload_file_params")));
            uploadTaskVO.setUploadUrl(cursor.getString(cursor.getColumnIndex("upload_url")));
            uploadTaskVO.setUploadFileUrl(cursor.getString(cursor.getColumnIndex("upload_file_url")));
            uploadTaskVO.setUploadFileLength(cursor.getInt(cursor.getColumnIndex("upload_file_length")));
            uploadTaskVO.setUploadCurrentPos(cursor.getInt(cursor.getColumnIndex("upload_current_pos")));
            uploadTaskVO.setUploadProgress(cursor.getInt(cursor.getColumnIndex("upload_progress")));
            uploadTaskVO.setUploadMsg(cursor.getString(cursor.getColumnIndex("upload_msg")));
            uploadTaskVO.setUploadFileName(cursor.getString(cursor.getColumnIndex("upload_file_name")));
            uploadTaskVO.setUploadPathID(cursor.getString(cursor.getColumnIndex("upload_path_id")));

            tasks.add(uploadTaskVO);
        }
        return tasks;
    }

}
