/*
 * Checks that the chat's picture page groups images under the day each was sent. The test sends
 * picture messages from lisi through the stub server and moves two of them back two days by
 * setting their record time. It then opens the page and counts the grid under each date header.
 * Last, it sends one more picture and pulls the list down to refresh it.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.neusoft.snap.activities.onlinedisk.GroupImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import stub.Chat;

/** The pictures sent in a one-to-one chat, grouped by the day they were sent (GroupImageActivity). */
@RunWith(RobolectricTestRunner.class)
public class ChatImagesJobTest extends ChatJobs {

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms; the L keeps the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void picturesOfAChatGroupedByDay() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        waitSubscribed("zhangsan", "/user/exchange/amq.direct/mobile-messages");
        long now = System.currentTimeMillis();
        // p1 and p2 are set two days back, and p3 keeps the time its send gave it, giving one
        // earlier group of two and one group for today.
        picture("p1").time = now - 2 * DAY;
        picture("p2").time = now - 2 * DAY;
        picture("p3");
        // The text is sent last; once it shows, the conversation row for lisi exists.
        server.im.chat.send("lisi", "user", text("zhangsan", "三张展品照片"));
        waitFor("三张展品照片");
        assertTrue(screens.tap("李四"));

        assertTrue(screens.tap("更多"));
        assertTrue(screens.tap("图片"));
        screens.settle(1000);
        assertTrue(screens.top() instanceof GroupImageActivity);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertNotNull(screens.find(day.format(new Date(now))));
        // The date header is found by its text. The grid is then looked up by resource name inside
        // the header's parent.
        TextView earlier = (TextView) screens.find(day.format(new Date(now - 2 * DAY)));
        GridView twoPictures = (GridView) ((android.view.ViewGroup) earlier.getParent()).findViewById(earlier.getResources()
                .getIdentifier("listview_item_gridview", "id", earlier.getContext().getPackageName()));
        assertEquals(2, twoPictures.getAdapter().getCount());

        // a picture sent while the page is open shows after pulling the list down
        picture("p4");
        pull(screens.find("mListView"));
        // p4 joins p3 under today's date, so the refreshed grid should count 2.
        AppSession.until(screens, "today's two pictures within 10 s", 10000, () -> todaysPictures(day.format(new Date(now))) == 2);
    }

    private int todaysPictures(String date) {
        TextView today = (TextView) screens.find(date);
        GridView grid = (GridView) ((android.view.ViewGroup) today.getParent()).findViewById(today.getResources()
                .getIdentifier("listview_item_gridview", "id", today.getContext().getPackageName()));
        return grid.getAdapter().getCount();
    }

    /** Drags the list down well past its header and lets go. */
    private static void pull(View view) {
        // One down at y = 10, then 20 moves 30 px apart (600 * i / 20) and 10 ms apart, then the
        // up at y = 610 after 300 ms.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 10 + 600 * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 610, 0));
    }

    /** lisi sends zhangsan a picture message: its file from "image", kept in the chat's history. */
    private Chat.Record picture(String id) {
        // Builds the file object with from "image" and fixed sizes. The message is serialized to a
        // string and nested in the body's "message" field, addressed to zhangsan.
        JsonObject file = new JsonObject();
        file.addProperty("from", "image");
        file.addProperty("id", id);
        file.addProperty("name", id + ".png");
        file.addProperty("imageWidth", "64");
        file.addProperty("imageHeight", "48");
        file.addProperty("mthumbnailWidth", "64");
        file.addProperty("mthumbnailHeight", "48");
        JsonObject message = new JsonObject();
        message.addProperty("msg", "");
        message.add("file", file);
        JsonObject body = new JsonObject();
        body.addProperty("message", message.toString());
        body.addProperty("recipient", "zhangsan");
        body.addProperty("id", id);
        // Returns the record so the caller can change its time.
        return server.im.chat.send("lisi", "user", body.toString());
    }
}
