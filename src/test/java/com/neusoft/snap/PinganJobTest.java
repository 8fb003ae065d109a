/*
 * Covers the product and branch screens of the pingan module as a logged-in user, reached through
 * logInAndOpen from PinganScreensBase. Screens whose actions leave the app, such as dialing, chat,
 * the web page and the outside map app, are checked through the Intent recorded by Robolectric's
 * shadows rather than by the activity that follows. The web page test matches the urlToken in the
 * loaded URL against server.pingan.tokens, showing that the app fetched a token for the signed-in
 * user before it built the URL.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.pingan.activity.MapActivity;
import com.neusoft.snap.pingan.activity.PerfessionalBranchActivity;
import com.neusoft.snap.pingan.activity.PrefessionalBranchListActivity;
import com.neusoft.snap.pingan.activity.ProductActivity;
import com.neusoft.snap.pingan.activity.ProductListActivity;
import com.neusoft.snap.pingan.activity.ProductListSecondActivity;
import com.neusoft.snap.pingan.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The pingan product and branch jobs, through the app's screens, against the stub server. */
public class PinganJobTest extends PinganScreensBase {

    @Test
    public void productCategoryListDetailChatAndTokenSignedPage() throws Exception {
        logInAndOpen("zhangsan", "zs123456", ProductListActivity.class);
        assertTrue(screens.tap("支付结算类"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof ProductListSecondActivity);
        assertTrue(screens.find("电子汇票") != null);
        // The second-level list holds only the products of the tapped category.
        assertTrue("another category's product is not listed", screens.find("现金池") == null);
        assertTrue("a full list hides its empty text", screens.find("pingan_activity_product_second_list_txt_empty") == null);

        assertTrue(screens.tap("对公结算卡"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof ProductActivity);
        assertEquals("一卡通办对公结算，转账汇款实时到账。", text("pingan_act_product_introduce"));
        assertEquals("李四", text("pingan_act_product_person"));
        screens.find("pingan_act_product_phone").performClick();
        // getNextStartedActivity returns the Intent recorded by the phone row's click, which the
        // test expects to be a tel: URI for the contact's number.
        Intent dial = shadowOf(screens.top()).getNextStartedActivity();
        assertEquals(Uri.parse("tel:13900000002"), dial.getData());
        screens.find("pingan_act_product_person_lin").performClick();
        // The contact row opens a chat, with the contact's user id passed as an extra.
        Intent chat = shadowOf(screens.top()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("lisi", chat.getStringExtra("userId"));

        assertTrue(screens.tap("pingan_act_product_more"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof WebViewActivity);
        // The last URL loaded into the WebView shadow shows the product page that the app built.
        String loaded = shadowOf((WebView) screens.find("pingan_webview")).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("http://partner.example/product/p1?query="));
        // Takes everything after urlToken= to the end of the URL. For example, a URL ending in
        // urlToken=abc gives abc, which must map in the stub to the logged-in user.
        String token = loaded.substring(loaded.indexOf("urlToken=") + "urlToken=".length());
        assertEquals("zhangsan jrcs", server.pingan.tokens.get(token));
    }

    @Test
    public void branchListDetailAndMapWithItsMarker() throws Exception {
        logInAndOpen("lisi", "ls123456", PrefessionalBranchListActivity.class);
        assertTrue("a full list hides its empty text", screens.find("pingan_activity_branch_list_txt_empty") == null);
        assertTrue(screens.tap("音乐家协会"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof PerfessionalBranchActivity);
        assertEquals("南京市秦淮区中山南路1号", text("pingan_activity_branch_address"));
        assertEquals("025-84000002", text("pingan_activity_branch_phone"));

        assertTrue(screens.tap("pingan_activity_branch_map"));
        screens.settle(1500);
        assertTrue(screens.top() instanceof MapActivity);
        assertEquals("the branch marker's window", "南京市秦淮区中山南路1号", text("pingan_map_txt"));
        // The branch coordinates reach the map screen as double extras on its Intent and are
        // compared with a tolerance of 1e-9.
        Intent map = screens.top().getIntent();
        assertEquals(32.0415, map.getDoubleExtra("weidu", 0), 1e-9);
        assertEquals(118.7841, map.getDoubleExtra("jingdu", 0), 1e-9);
        assertTrue("the navigation bar starts hidden", screens.find("pingan_activity_map_show") == null);
        assertTrue(screens.tap("导航"));
        // Tapping 导航 shows the navigation bar together with its hint to tap again to cancel.
        assertTrue(screens.find("pingan_activity_map_show") != null && screens.find("再次点击取消导航") != null);
        assertTrue(screens.tap("pingan_activity_map_loc"));
        // The toast must not be the waiting-for-location message, which would mean the own
        // position was still unknown.
        assertNotEquals("own place known", "请稍后，正在获取定位", ShadowToast.getTextOfLatestToast());

        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        // Registers the package with the shadow package manager, so the app treats that map app as
        // installed.
        shadowOf(screens.top().getPackageManager()).installPackage(baidu);
        // screens.outside collects the Intents that leave the app, and its size before the tap
        // marks where the new Intent will land.
        int launched = screens.outside.size();
        assertTrue(screens.tap("pingan_activity_map_baidu"));
        assertEquals("an installed map app is launched", launched + 1, screens.outside.size());
        // The launched Intent targets the installed package and passes the branch address as the
        // title query parameter.
        Intent nav = screens.outside.get(launched);
        assertEquals("com.baidu.BaiduMap", nav.getPackage());
        assertEquals("南京市秦淮区中山南路1号", nav.getData().getQueryParameter("title"));
    }
}
