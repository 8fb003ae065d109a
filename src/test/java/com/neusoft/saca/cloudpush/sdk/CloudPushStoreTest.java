/*
 * Checks the push SDK's local database through CloudPushDatabaseManager: message rows looked up by
 * appKey and id, the ack flag, the cleanup that keeps young acks, and a server-url table that
 * keeps one row. It then checks that JsonUtil maps a login reply's short keys onto AckMessage,
 * including its offline messages.
 */
package com.neusoft.saca.cloudpush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.neusoft.saca.cloudpush.sdk.database.CloudPushDatabaseManager;
import com.neusoft.saca.cloudpush.sdk.database.MessageTable;
import com.neusoft.saca.cloudpush.sdk.database.ServerUrlTable;
import com.neusoft.saca.cloudpush.sdk.message.AckMessage;
import com.neusoft.saca.cloudpush.sdk.message.CloudPushMessage;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The push SDK's local store (cloudpush.db) and the parsing of the server's login reply. */
@RunWith(RobolectricTestRunner.class)
public class CloudPushStoreTest {

    @Test
    public void messagesAreKeptPerAppKeyAndAckedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // getInstance returns the manager for the app; its rows last for this test's application.
        CloudPushDatabaseManager db = CloudPushDatabaseManager.getInstance(context);

        MessageTable message = new MessageTable();
        message.setMsgId(42L);
        message.setAppKey("t1_key");
        message.setReceiveTime(System.currentTimeMillis());
        // receiveTime is set to now, which is why the cleanup at deleteMessage below must keep
        // this row.
        db.insert(message);

        assertNotNull("a stored message is found again, so a repeat is dropped", db.findMessage("t1_key", 42));
        // The lookup needs both keys, so the same id under another appKey finds nothing.
        assertNull("another app's message with the same id is not a repeat", db.findMessage("key", 42));

        db.updateMessageAck("t1_key", 42);
        // updateMessageAck sets ack to 1 on the row matched by appKey and id.
        assertEquals(1, db.findMessage("t1_key", 42).getAck());
        db.deleteMessage();
        assertNotNull("an ack younger than a day is kept", db.findMessage("t1_key", 42));

        ServerUrlTable url = new ServerUrlTable();
        url.setUrl("https://push.example:8083/CloudPush/");
        // Deleting before each insert keeps a single row, so getServerUrl returns the last one
        // inserted rather than the first.
        db.delete(url, 0);
        db.insert(url);
        url.setUrl("https://other.example/");
        db.delete(url, 0);
        db.insert(url);
        assertEquals("one server url row: the newest", "https://other.example/", db.getServerUrl());
    }

    @Test
    public void loginReplyGivesNodeTokenAndOfflineMessages() {
        // COD, ANE, DT and VC map to code, access-node URL, device token and verification code;
        // msgs becomes the offline list, with MsgId kept as the string "7".
        AckMessage ack = JsonUtil.fromJson("{\"COD\":2000,\"ANE\":\"https://push.example:8083/anc\",\"DT\":\"dt1\",\"VC\":\"vc1\","
                + "\"msgs\":[{\"AID\":\"key\",\"MsgId\":\"7\",\"CNTT\":\"hello\",\"TP\":1}]}", AckMessage.class);

        assertEquals(2000, ack.getCode());
        assertEquals("https://push.example:8083/anc", ack.getAccessNodeURL());
        assertEquals("dt1", ack.getDeviceToken());
        assertEquals("vc1", ack.getVerificationCode());
        List<CloudPushMessage> offline = ack.getOfflineMsgs();
        assertEquals("7", offline.get(0).getMessageId());
        assertEquals("hello", offline.get(0).getContent());
    }
}
