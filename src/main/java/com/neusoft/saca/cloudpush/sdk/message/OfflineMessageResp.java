/*
 * Collects acknowledged message ids, which Gson writes under the JSON name msgIds on top of the
 * BaseMessage fields.
 */
package com.neusoft.saca.cloudpush.sdk.message;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Acknowledgement of the offline messages a login delivered, posted to rest/anc/offlinemsg.
 */
public class OfflineMessageResp extends BaseMessage {

    @SerializedName("msgIds")
    private List<String> messageIds;

    public List<String> getMessageIds() {
        return messageIds;
    }

    public void addMessageId(String messageId) {
        // The list is created on the first add, so a response with no ids leaves it null and
        // getMessageIds returns null.
        if (messageIds == null) {
            messageIds = new ArrayList<String>();
        }
        messageIds.add(messageId);
    }
}
