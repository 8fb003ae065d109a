/*
 * Tests voice messages in one-to-one chat as zhangsan, with lisi played by the stub. After opening
 * lisi's chat and switching to voice input, holding btn_speak records; the sent record's file
 * object, the bytes uploaded to the stub cloud and the file downloaded when lisi echoes the
 * message back are checked in turn. Playback is checked through Robolectric's media player shadow
 * and the app's static AudioPlayerController state. A second test repeats the send under a
 * comma-decimal locale. rows and collect gather views of one id in drawing order.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.views.AudioPlayerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Locale;

import stub.Chat;

/** Voice messages in one-to-one chat: held to record, uploaded, delivered, played. */
@RunWith(RobolectricTestRunner.class)
public class ChatVoiceJobTest extends ChatJobs {

    @Test
    public void voiceIsRecordedSentAndPlayed() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        waitSubscribed("zhangsan", "/user/exchange/amq.direct/mobile-messages");
        server.im.chat.send("lisi", "user", text("zhangsan", "说句话听听"));
        waitFor("说句话听听");
        assertTrue(screens.tap("李四"));
        assertTrue(screens.tap("btn_chat_voice"));

        // a too short press records nothing
        int sent = server.im.chat.records.size();
        // The count taken just before must stay the same after a 700 ms hold.
        screens.hold("btn_speak", 700);
        assertEquals(sent, server.im.chat.records.size());

        // A 2 s hold gives a recording whose second field exceeds 1.0.
        screens.hold("btn_speak", 2000);
        // Only voice messages carry second, so the newest record is polled until it mentions it.
        AppSession.until(screens, "the voice is sent within 10 s", 10000, () -> server.im.chat.records.get(server.im.chat.records.size() - 1).message.contains("second"));
        Chat.Record voice = server.im.chat.records.get(server.im.chat.records.size() - 1);
        assertEquals("lisi", voice.recipient);
        JsonObject file = JsonParser.parseString(voice.message).getAsJsonObject().getAsJsonObject("file");
        // A voice file is sent with from set to file, where a picture uses image.
        assertEquals("file", file.get("from").getAsString());
        assertTrue(file.get("second").getAsDouble() > 1.0);
        byte[] uploaded = server.cloud.files.get(file.get("id").getAsString()).bytes;
        // Reading the first six bytes as ISO-8859-1 maps each byte to one char; #!AMR followed by
        // a newline is the AMR file header.
        assertEquals("#!AMR\n", new String(uploaded, 0, 6, "ISO-8859-1"));

        // lisi sends it back: zhangsan's chat downloads it, and a tap plays the downloaded file
        server.im.chat.send("lisi", "user", "{\"message\":" + new com.google.gson.JsonPrimitive(voice.message) + ",\"recipient\":\"zhangsan\",\"id\":\"" + System.nanoTime() + "\"}");
        // The download lands under the download dir, in a folder named for the sender, as the file
        // id plus .amr.
        File local = new File(AppPaths.getDownloadDir() + "/lisi/" + file.get("id").getAsString() + ".amr");
        // Equal lengths mean the download finished, not just started.
        AppSession.until(screens, "the voice is downloaded within 10 s", 10000, () -> local.length() == uploaded.length);
        View received = null;
        // Both the sent and the echoed voice show a layout_voice view; the loop keeps the last,
        // the echo.
        for (View row : rows("layout_voice")) {
            received = row;
        }
        // the device plays the downloaded voice for 5 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        received.performClick();
        screens.settle(300);
        assertTrue(AudioPlayerController.playing);
        // The player must be set to the downloaded file, not to the cloud URL.
        assertEquals(DataSource.toDataSource(local.getAbsolutePath()), shadowOf(AudioPlayerController.player).getDataSource());
    }

    @Test
    public void voiceIsSentWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // Under Locale.GERMANY a formatted decimal such as two seconds uses a comma; the test
        // checks second still reads back as a double above 1.0.
        Locale.setDefault(Locale.GERMANY);
        try {
            logIn("zhangsan", "zs123456");
            assertTrue(screens.tap("btn_conversation"));
            waitSubscribed("zhangsan", "/user/exchange/amq.direct/mobile-messages");
            server.im.chat.send("lisi", "user", text("zhangsan", "Sag mal was"));
            waitFor("Sag mal was");
            assertTrue(screens.tap("李四"));
            assertTrue(screens.tap("btn_chat_voice"));

            screens.hold("btn_speak", 2000);
            AppSession.until(screens, "the voice is sent within 10 s", 10000, () -> server.im.chat.records.get(server.im.chat.records.size() - 1).message.contains("second"));
            JsonObject file = JsonParser.parseString(server.im.chat.records.get(server.im.chat.records.size() - 1).message).getAsJsonObject().getAsJsonObject("file");
            assertTrue(file.get("second").getAsDouble() > 1.0);
        } finally {
            // The default locale is global to the JVM, so it is restored even when an assertion
            // fails.
            Locale.setDefault(locale);
        }
    }

    /** The shown views of this id name on the screen, in drawing order. */
    private java.util.List<View> rows(String idName) {
        java.util.List<View> found = new java.util.ArrayList<View>();
        // The id is resolved by name in the top activity's package, then searched from its decor
        // view.
        collect(screens.top().getWindow().getDecorView(), screens.top().getResources().getIdentifier(idName, "id", screens.top().getPackageName()), found);
        return found;
    }

    private static void collect(View view, int id, java.util.List<View> found) {
        // Pre-order: a matching parent is added before any matching children, and the loop skips
        // views that are not ViewGroups.
        if (view.getId() == id) {
            found.add(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            collect(((android.view.ViewGroup) view).getChildAt(i), id, found);
        }
    }
}
