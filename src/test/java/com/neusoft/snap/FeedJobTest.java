package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.feed.FeedListActivity;
import com.neusoft.snap.fragments.FeedListFragment;
import com.neusoft.snap.vo.FeedListVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.Feed;
import stub.StubServer;

/** The feed ("文联圈") jobs, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobTest {

    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app);
        host.grantPermissions();
        screens = new Screens(app, host);
    }

    @Test
    public void feedListsPageRefreshAndLikeOrKeepARow() throws Exception {
        toFeedList("zhangsan", "zs123456");
        assertEquals(10, FeedListFragment.feedList.size());
        Feed.Post newest = server.feed.posts.get(0);
        assertEquals(newest.content, text("feedTxt"));

        assertTrue(screens.tap("favorLout"));
        assertTrue(newest.supporters.contains("zhangsan"));
        assertEquals("1", text("favorTxt"));
        assertTrue(screens.tap("favoriteImg"));
        assertTrue(newest.favoriters.contains("zhangsan"));

        // scrolled to the footer: the page after the last row's feed id; lisi's department post stays hidden
        drag(-2000);
        assertEquals(11, FeedListFragment.feedList.size());
        for (FeedListVO feed : FeedListFragment.feedList) {
            assertTrue(feed.getContent(), !feed.getContent().contains("读书会"));
        }

        assertTrue(screens.tap("headMidLayout"));
        assertTrue(screens.tap("focusFeedTxt"));
        assertEquals("关注的动态", text("headMidTxt"));
        assertEquals(3, FeedListFragment.feedList.size());
        for (FeedListVO feed : FeedListFragment.feedList) {
            assertEquals("lisi", feed.getUserId());
        }

        screens.tap("headMidLayout");
        screens.tap("favoriteFeedTxt");
        assertEquals(1, FeedListFragment.feedList.size());
        assertEquals(newest.feedId, FeedListFragment.feedList.get(0).getFeedId());

        // kept elsewhere meanwhile; pulling the list down shows it
        server.feed.posts.get(3).favoriters.add("zhangsan");
        drag(1200);
        assertEquals(2, FeedListFragment.feedList.size());

        // taking back the like when the server refuses it (the session has ended) leaves the row as it was
        server.cloud.sessions.clear();
        screens.tap("favorLout");
        assertEquals("取消赞失败", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text("favorTxt"));
    }

    private String text(String id) {
        return ((TextView) screens.find(id)).getText().toString();
    }

    /** Drags the feed list by dy pixels (down when positive), slowly, then lets go. */
    private void drag(int dy) throws Exception {
        ListView list = (ListView) screens.find("PullListFeed");
        long down = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2;
        int from = dy > 0 ? 10 : list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        int steps = 40;
        for (int i = 1; i <= steps; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, MotionEvent.ACTION_MOVE, x, from + dy * i / steps, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 100 + 500, MotionEvent.ACTION_UP, x, from + dy, 0));
        screens.settle(2000);
    }

    /** Logs in from the guide and opens 文联圈 from "mine". */
    private void toFeedList(String user, String password) throws Exception {
        screens.launch();
        screens.settle(2000);
        screens.tap("start_page_dot3");
        screens.tap("start_btn");
        screens.tap("确定");
        screens.tap("btn_conversation");
        screens.type("loginusername", user);
        screens.type("loginpassword", password);
        screens.tap("loginBtn");
        long end = System.currentTimeMillis() + 20000;
        while (!(screens.top() instanceof MainTabActivity) || !ImHelper.isLoggedIn()) {
            assertTrue("logged in within 20 s", System.currentTimeMillis() < end);
            screens.settle(500);
        }
        screens.tap("btn_information");
        screens.tap("left_layout");
        assertTrue(screens.tap("feed_apps"));
        screens.settle(2000);
        assertTrue(screens.top() instanceof FeedListActivity);
    }
}
