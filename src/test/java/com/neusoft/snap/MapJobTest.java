/*
 * Tests the location feature of the chat, using the logIn, waitFor, waitSubscribed and text
 * helpers of ChatJobs and the stub IM server's chat records. The first test sends the current
 * place and then a place picked from the nearby list. It then has the other user send a place
 * back, opens it and hands navigation to an installed map app. The second test moves the map to
 * where no place is known and checks that the search ends. openPlacePickerInLisisChat gets both
 * tests into a chat opened by an incoming message, with the place picker showing its nearby
 * results.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.map.LocationSelectActivity;
import com.neusoft.snap.activities.map.LocationShowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.Chat;

/** The map in the chat: a nearby place picked and sent, a received place shown, navigation handed out. */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest extends ChatJobs {

    @Test
    public void nearbyPlaceIsSentAndAReceivedOneNavigates() throws Exception {
        // a place tapped, then 定位: my place goes with its own address, not the tapped one's
        openPlacePickerInLisisChat();
        assertTrue(screens.tap("德基广场"));
        assertTrue(screens.tap("location_image_button_current"));
        assertTrue(screens.tap("right_layout"));
        // The stub keeps every message the client sends; the last one is polled until it is a
        // location message.
        AppSession.until(screens, "my place is sent within 10 s", 10000, () -> server.im.chat.records.get(server.im.chat.records.size() - 1).message.contains("location"));
        String mine = server.im.chat.records.get(server.im.chat.records.size() - 1).message;
        // The message must carry the current place's address, not that of the place tapped before
        // the locate button.
        assertTrue(mine, mine.contains("中山南路3号") && !mine.contains("中山路18号"));

        assertTrue(screens.tap("btn_chat_add"));
        assertTrue(screens.tap("tv_location"));
        assertTrue(screens.top() instanceof LocationSelectActivity);
        waitFor("德基广场");
        assertTrue(screens.tap("德基广场"));
        assertTrue(screens.tap("发送"));
        assertTrue(screens.top() instanceof ChatActivity);
        AppSession.until(screens, "the place is sent within 10 s", 10000, () -> server.im.chat.records.get(server.im.chat.records.size() - 1).message.contains("德基广场"));
        Chat.Record sent = server.im.chat.records.get(server.im.chat.records.size() - 1);
        JsonObject file = JsonParser.parseString(sent.message).getAsJsonObject().getAsJsonObject("file");
        // The location field holds latitude and longitude joined by a comma.
        assertEquals("32.0452,118.7894", file.get("location").getAsString());
        assertTrue(file.get("info").getAsString().contains("德基广场"));

        // lisi sends a place back: a tap shows it, navigation goes to the installed Baidu Map
        PackageInfo baiduMap = new PackageInfo();
        baiduMap.packageName = "com.baidu.BaiduMap";
        // Installs the map app's package in Robolectric's package manager, so the app offers it as
        // a navigation target.
        shadowOf(screens.top().getPackageManager()).installPackage(baiduMap);
        // Builds lisi's message from the one just sent, with other coordinates and another place
        // name.
        String place = sent.message.replace("32.0452,118.7894", "32.0357,118.7728").replace("德基广场", "朝天宫");
        // JsonPrimitive quotes and escapes the message, so it nests as a JSON string in the
        // envelope.
        server.im.chat.send("lisi", "user", "{\"message\":" + new com.google.gson.JsonPrimitive(place) + ",\"recipient\":\"zhangsan\",\"id\":\"" + System.nanoTime() + "\"}");
        waitFor("朝天宫");
        assertTrue(screens.tap("朝天宫"));
        assertTrue(screens.top() instanceof LocationShowActivity);
        assertEquals("朝天宫", ((TextView) screens.find("location_name")).getText().toString());
        assertTrue(screens.tap("location_show_iv_navigation"));
        // The label is read from the app's string resources, so it matches whatever text the menu
        // shows.
        assertTrue(screens.tap(screens.top().getString(com.artnchina.njwl.R.string.map_baidu)));
        Intent navigation = screens.outside.get(screens.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The navigation URI carries the received place's coordinates as its destination.
        assertTrue(navigation.getDataString(), navigation.getDataString().startsWith("baidumap://map/direction?destination=latlng:32.0357,118.7728"));
    }

    @Test
    public void aMapMovedWhereNoPlaceIsKnownEndsItsSearch() throws Exception {
        openPlacePickerInLisisChat();

        ((MapView) screens.find("location_map_view")).getMap().animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(31.9, 118.6)));
        AppSession.until(screens, "the search says it found nothing within 10 s", 10000, () -> "抱歉，未能找到结果".equals(ShadowToast.getTextOfLatestToast()));
        // The spinner must be gone once the empty result is reported.
        assertNull("the search's spinner is gone", screens.find("location_progress"));
    }

    private void openPlacePickerInLisisChat() throws Exception {
        logIn("zhangsan", "zs123456");
        assertTrue(screens.tap("btn_conversation"));
        // Waits until the client has subscribed to its message queue, so the message sent next is
        // delivered to it.
        waitSubscribed("zhangsan", "/user/exchange/amq.direct/mobile-messages");
        // An incoming message makes a conversation row with lisi appear to tap.
        server.im.chat.send("lisi", "user", text("zhangsan", "在哪儿见面"));
        waitFor("在哪儿见面");
        assertTrue(screens.tap("李四"));
        assertTrue(screens.tap("btn_chat_add"));
        assertTrue(screens.tap("tv_location"));
        waitFor("德基广场");
    }
}
