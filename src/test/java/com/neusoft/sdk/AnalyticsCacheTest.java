/*
 * Checks that DataCore's cache still groups later records under the current session after
 * deleteOldCache clears what an upload sent: the record saved after the delete must come back in
 * one session whose Operate list holds only that record.
 */
package com.neusoft.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The analytics cache across an upload. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsCacheTest {

    @Test
    public void theCurrentSessionsLaterRecordsAreUploadedAfterAnUpload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataCore core = DataCore.getInstance();
        // setIndexID sets the session id that the "S" record below carries.
        NeuDispatcher.getInstance().setIndexID();
        core.saveJsonData(context, new JSONObject().put("session_id", NeuDispatcher.getInstance().indexID), "S");
        core.saveJsonData(context, new JSONObject().put("name", "first"), "D");
        // One session exists, with the "D" record grouped under it.
        assertEquals(1, core.getAllCache(context).getJSONArray("Data").length());
        core.deleteOldCache(context);

        core.saveJsonData(context, new JSONObject().put("name", "second"), "D");
        JSONArray sessions = core.getAllCache(context).getJSONArray("Data");
        assertEquals(1, sessions.length());
        assertEquals("[{\"name\":\"second\"}]", sessions.getJSONObject(0).getJSONArray("Operate").toString());
    }
}
