/*
 * Exercises the small-video flow in a chat through the app's screens: the recorder rejects a
 * too-short press, keeps two held segments, merges them and sends the clip with a cover image. The
 * test parses the sent message's JSON to find the upload in the stub cloud store, then checks with
 * mp4parser that the merge yields a single track. It then deletes the local copy and replays the
 * message, so tapping it must download the clip again. It extends ChatJobs, whose login, waiting
 * and server members it uses.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.VideoPlayerActivity;
import com.neusoft.snap.activities.smallvideo.SmallVideoRecorderActivity;

import com.neusoft.snap.config.AppPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stub.Chat;

/** A small video in the chat: recorded in segments, merged, sent with its cover; a received one downloaded for the player. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobTest extends ChatJobs {

    @Test
    public void recordedClipIsSentAndAReceivedOnePlays() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        // The incoming message below is received only once the IM socket has subscribed to the
        // user's queue, so the test waits for that subscription first.
        waitSubscribed("zhangsan", "/user/exchange/amq.direct/mobile-messages");
        // A message from the other user puts that conversation in the list, so the test can open
        // it by the sender's shown name.
        server.im.chat.send("lisi", "user", text("zhangsan", "拍段排练的视频"));
        waitFor("拍段排练的视频");
        assertTrue(screens.tap("李四"));
        assertTrue(screens.tap("btn_chat_add"));
        assertTrue(screens.tap("tv_video"));
        assertTrue(screens.top() instanceof SmallVideoRecorderActivity);
        assertTrue(screens.find("返回") != null && screens.find("闪光灯") != null && screens.find("切换摄像头") != null);

        // a press too short to keep, then two held segments, merged and sent
        screens.hold("video_new_img_start", 300);
        // A 300 ms hold is below the recorder's minimum, so it must raise the toast instead of
        // keeping a segment.
        assertEquals("录制视频最少1秒", ShadowToast.getTextOfLatestToast());
        screens.hold("video_new_img_start", 3000);
        screens.hold("video_new_img_start", 2500);
        // The delete control shows only once at least one segment has been kept.
        assertTrue(screens.find("删除") != null);
        assertTrue(screens.tap("video_new_img_enter"));
        screens.settle(1000);
        assertTrue(screens.top() instanceof ChatActivity);
        // Sending is asynchronous; polling until the last chat record's text contains video makes
        // sure the record read next is the clip, not the earlier text message.
        AppSession.until(screens, "the clip is sent within 10 s", 10000, () -> server.im.chat.records.get(server.im.chat.records.size() - 1).message.contains("video"));
        Chat.Record sent = server.im.chat.records.get(server.im.chat.records.size() - 1);
        JsonObject file = JsonParser.parseString(sent.message).getAsJsonObject().getAsJsonObject("file");
        // The message's file id keys the uploaded bytes in the stub cloud; building a Movie from
        // them checks that they parse as MP4.
        Movie merged = MovieCreator.build(new MemoryDataSourceImpl(server.cloud.files.get(file.get("id").getAsString()).bytes));
        // Appended segments give one track, not two; the sample count of at least 10 checks that
        // the track holds real content.
        assertEquals("both segments, one after the other", 1, merged.getTracks().size());
        assertTrue(merged.getTracks().get(0).getSamples().size() >= 10);
        // The videoImage field names the cover image, which must also have been uploaded.
        assertTrue(server.cloud.files.containsKey(file.get("videoImage").getAsString()));

        // lisi sends it back to a phone without the clip: a tap downloads it for the player
        String name = file.get("name").getAsString();
        // The path is the video directory, then the file name up to its first dot as a folder,
        // then the file name; for clip.mp4 that is the video directory plus clip/clip.mp4. The
        // delete must succeed, so the sender must have kept a local copy there.
        File local = new File(AppPaths.getVideoDir() + name.substring(0, name.indexOf('.')) + "/" + name);
        assertTrue(local.delete());
        // JsonPrimitive turns the sent message text into a quoted JSON string inside the new
        // envelope, and nanoTime gives the replay an id distinct from earlier messages.
        server.im.chat.send("lisi", "user", "{\"message\":" + new com.google.gson.JsonPrimitive(sent.message) + ",\"recipient\":\"zhangsan\",\"id\":\"" + System.nanoTime() + "\"}");
        screens.settle(2000);
        // Both the sent and the replayed clip have a layout_video view; last returns the one drawn
        // latest, the replayed message, and clicks it.
        last(screens.top().getWindow().getDecorView(), screens.top().getResources().getIdentifier("layout_video", "id", screens.top().getPackageName()), null).performClick();
        screens.settle(1000);
        assertTrue(screens.top() instanceof VideoPlayerActivity);
        // The player hides its loading view once the download ends; the file on disk must then
        // match the uploaded bytes exactly.
        AppSession.until(screens, "downloaded within 10 s", 10000, () -> screens.top().findViewById(com.artnchina.njwl.R.id.loading).getVisibility() == View.GONE);
        assertArrayEquals(server.cloud.files.get(file.get("id").getAsString()).bytes, Files.readAllBytes(local.toPath()));
    }

    /** The last view of this id under view, in drawing order. */
    private static View last(View view, int id, View found) {
        // Depth-first walk in drawing order: a node replaces found when its id matches, then each
        // child is visited in turn, so the last match visited wins; with no match the passed-in
        // found, null here, comes back.
        found = view.getId() == id ? view : found;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found = last(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }
}
