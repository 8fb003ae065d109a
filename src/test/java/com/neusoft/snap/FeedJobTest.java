/*
 * Drives the feed screens under Robolectric against the stub server's feed, user-center and IM
 * parts: listing and paging, liking and keeping, posting with a topic, mention, place, image and
 * scope, the detail's comments and adopted answer, and the topic and personal pages. Every test
 * first reseeds the stub's posts and clears the static state that a new process would lack, then
 * logs in through the guide and opens the feed from the "mine" tab. Results are read from
 * FeedListFragment's static feedList, the list's wrapped adapter, screen texts, toasts and the
 * stub's posts and sent IM messages.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.contact.ContactsActivity;
import com.neusoft.snap.activities.ImageShowActivity;
import com.neusoft.snap.activities.LocationMapActivity;
import com.neusoft.snap.activities.feed.FeedDetailActivity;
import com.neusoft.snap.activities.feed.FeedListActivity;
import com.neusoft.snap.activities.feed.PersonalNewHomePageActivity;
import com.neusoft.snap.activities.feed.TopicActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.fragments.FeedListFragment;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.vo.FeedListVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import stub.Feed;
import stub.Im;
import stub.StubServer;

/** The feed ("文联圈") jobs, through the app's screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobTest {

    /**
     * Shared stub server from StubServer.get(); its feed is reseeded before each test.
     */
    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        // Posts, likes, keeps and comments start from the seeded set, so each test's counts are
        // fixed.
        server.feed.seed();
        // Runs before the app opens as well as after each test, so even the first test starts
        // without a client or preferences left from earlier.
        newProcess();
        screens = AppSession.open();
    }

    @Test
    public void feedListsPageRefreshAndLikeOrKeepARow() throws Exception {
        toFeedList("zhangsan", "zs123456");
        // The first page holds 10 posts.
        assertEquals(10, FeedListFragment.feedList.size());
        Feed.Post newest = server.feed.posts.get(0);
        // The stub keeps its newest post first, and the list's first row shows its text.
        assertEquals(newest.content, text("feedTxt"));

        assertTrue(screens.tap("favorLout"));
        assertTrue(newest.supporters.contains("zhangsan"));
        // Liking adds zhangsan to the supporters and shows a count of 1 on the row.
        assertEquals("1", text("favorTxt"));
        assertTrue(screens.tap("favoriteImg"));
        assertTrue(newest.favoriters.contains("zhangsan"));

        // scrolled to the footer: the page after the last row's feed id; lisi's department post stays hidden
        drag(-2000);
        // Reaching the footer loads one more post, 11 in all; lisi's department post is not among
        // them even though the stub has it.
        assertEquals(11, FeedListFragment.feedList.size());
        for (FeedListVO feed : FeedListFragment.feedList) {
            assertTrue(feed.getContent(), !feed.getContent().contains("读书会"));
        }

        assertTrue(screens.tap("headMidLayout"));
        assertTrue(screens.tap("focusFeedTxt"));
        assertEquals("关注的动态", text("headMidTxt"));
        // The followed filter shows 3 posts, all by lisi.
        assertEquals(3, FeedListFragment.feedList.size());
        for (FeedListVO feed : FeedListFragment.feedList) {
            assertEquals("lisi", feed.getUserId());
        }

        screens.tap("headMidLayout");
        screens.tap("favoriteFeedTxt");
        assertEquals(1, FeedListFragment.feedList.size());
        // The kept filter shows only the newest post, the one kept above.
        assertEquals(newest.feedId, FeedListFragment.feedList.get(0).getFeedId());

        // kept elsewhere meanwhile; pulling the list down shows it
        server.feed.posts.get(1).favoriters.add("zhangsan");
        // A positive drag pulls the list down from the top, which refreshes it, so the post kept
        // on the server makes 2.
        drag(1200);
        assertEquals(2, FeedListFragment.feedList.size());

        // taking back the like when the server refuses it (the session has ended) leaves the row as it was
        endSessions();
        // A second tap on the like now takes it back, which the ended session makes the server
        // refuse.
        screens.tap("favorLout");
        assertEquals("取消赞失败", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text("favorTxt"));
    }

    @Test
    public void postWithTopicContactPlaceImageAndScopeShowsOnTop() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "ink.png"));
        toFeedList("zhangsan", "zs123456");
        // lisi among the friends the app keeps
        ContactsInfoVO lisi = new ContactsInfoVO();
        lisi.setUserId("lisi");
        lisi.setUserName("李四");
        lisi.setRelation("2");
        lisi.setSortLetters("L");
        // lisi is saved as a contact so that the mention picker behind @某人 can list him.
        SnapDBManager.getInstance(RuntimeEnvironment.getApplication()).saveContacts(Arrays.asList(lisi));

        assertTrue(screens.tap("headRightBtn"));
        screens.type("releasetrendsedittext", "#书法# 今天写了一幅字 ");
        screens.tap("@某人");
        screens.settle(2000);
        screens.tap("李四");
        // The mention is appended after the typed text with a trailing space.
        assertEquals("#书法# 今天写了一幅字 @李四 ", text("releasetrendsedittext"));
        screens.tap("位置");
        screens.tap("夫子庙");
        assertEquals("夫子庙", text("releaseposition"));
        screens.tap("fasongposition");
        screens.tap("选择群");
        screens.tap("书法小组");
        screens.tap("返回");
        // The scope chosen is the group 书法小组, shown in place of the default scope.
        assertEquals("书法小组", text("fasongweizhi"));
        screens.tap("图片");
        screens.tap("相册");
        // The album's grid is found by walking the decor view; the loop waits up to 10 s for its
        // cells, and then the first cell is clicked as a tap on the grid would.
        GridView grid = find(screens.top().getWindow().getDecorView(), GridView.class);
        for (long end = System.currentTimeMillis() + 10000; grid.getChildCount() == 0; screens.settle(300)) {
            assertTrue("the album shows its pictures within 10 s", System.currentTimeMillis() < end);
        }
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        screens.settle(1000);
        assertTrue(AppSession.tapWhenShown(screens, "发送"));
        // 3 s covers the image upload and the post before the list is checked.
        screens.settle(3000);

        assertTrue(screens.top() instanceof FeedListActivity);
        Feed.Post post = server.feed.posts.get(0);
        assertEquals("#书法# 今天写了一幅字 @李四 ", post.content);
        assertEquals("zhangsan", post.userId);
        assertEquals("shufa", post.scopeId);
        assertEquals("夫子庙", post.positionDes);
        // The post's image id resolves in the cloud file store to the uploaded ink.png.
        assertEquals("ink.png", server.cloud.files.get(post.imageId).name);
        assertEquals(post.feedId, FeedListFragment.feedList.get(0).getFeedId());
        assertEquals("来自群组  书法小组", text("itemFromTxt"));
        boolean noticed = false;
        for (Im.Sent sent : server.im.sent) {
            // The mention notice goes out over IM from zhangsan and names lisi.
            noticed |= sent.userId.equals("zhangsan") && sent.body.contains("lisi") && sent.body.contains("我在文联圈中@了你");
        }
        assertTrue(noticed);

        // the detail shows the image, served back by the file server, full size on a tap
        screens.tap("itemTimeTxt");
        // The feed's image in the detail opens the full-size image screen, given the same URL as
        // the list row.
        screens.tap("imgFeed");
        assertTrue(screens.top() instanceof ImageShowActivity);
        assertEquals(FeedListFragment.feedList.get(0).getImageUrl(), screens.top().getIntent().getStringExtra("imageUrl"));
        HttpsURLConnection image = (HttpsURLConnection) new URL(FeedListFragment.feedList.get(0).getImageUrl()).openConnection();
        // Requesting the image URL directly returns 200, so the file server serves the image back.
        assertEquals(200, image.getResponseCode());
    }

    @Test
    public void postRulesTextLengthAndImageOnlyOnOrdinaryPosts() throws Exception {
        toFeedList("lisi", "ls123456");
        int count = server.feed.posts.size();
        screens.tap("headRightBtn");
        // An empty post is refused with a toast and nothing is sent.
        screens.tap("发送");
        assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
        // 141 characters at once are taken back whole
        screens.type("releasetrendsedittext", new String(new char[141]).replace('\0', '字'));
        // The counter still shows all 140 characters left, since the text was refused whole.
        assertEquals("", text("releasetrendsedittext"));
        assertEquals("140", text("releasetrendssize"));

        screens.tap("标志");
        screens.tap("提问");
        screens.tap("图片");
        // After 标志 and 提问 mark the post as a question, adding an image is refused.
        assertEquals("该类型的动态不能添加图片", ShadowToast.getTextOfLatestToast());
        screens.type("releasetrendsedittext", "篆书和隶书哪个先学？");
        screens.tap("发送");
        screens.settle(2000);
        assertEquals(count + 1, server.feed.posts.size());
        // The new post is first in the stub and is stored with the question type.
        assertEquals("Microblog_Published_Question", server.feed.posts.get(0).feedType);
        assertEquals("篆书和隶书哪个先学？", FeedListFragment.feedList.get(0).getContent());
    }

    @Test
    public void detailLikeKeepCommentReplyDeleteAndAdoptFollowedByTheRow() throws Exception {
        toFeedList("lisi", "ls123456");
        Feed.Post question = server.feed.posts.get(0);
        assertTrue(screens.tap("itemTimeTxt"));
        assertTrue(screens.top() instanceof FeedDetailActivity);
        assertEquals(question.content, text("feedTxt"));
        assertEquals("江苏省美术馆", text("locTxt"));
        // The place and the first comment of the seeded question show in the detail.
        assertEquals("先临《峄山碑》", text("tv_content"));

        screens.tap("lay_favor");
        screens.tap("lay_collect");
        assertTrue(question.supporters.contains("lisi"));
        assertTrue(question.favoriters.contains("lisi"));
        assertEquals("1", text("tv_favor"));

        screens.tap("lay_comment");
        screens.type("et_com", "谢谢指点");
        screens.tap("bt_support");
        assertEquals(2, question.comments.size());
        // The new comment is stored as the second one.
        assertEquals("谢谢指点", question.comments.get(1).content);
        screens.tap("tv_replay");
        // Reply prefills the field with the prefix 回复 followed by the commenter's name and a
        // colon.
        assertEquals("回复 王五:", text("et_com"));
        screens.type("et_com", "回复 王五:这就去临");
        screens.tap("bt_support");
        assertEquals("回复 王五:这就去临", question.comments.get(2).content);
        assertEquals("3", text("tv_comment_cot"));

        // the first delete shown is on lisi's own first comment
        screens.tap("tv_delete");
        screens.tap("bt_delete_comment");
        assertEquals(2, question.comments.size());
        // The deletion removes the first comment; the reply moves up to index 1.
        assertEquals("回复 王五:这就去临", question.comments.get(1).content);

        screens.tap("btn_best");
        // Adopting the first comment records its id as the post's best answer.
        assertEquals(question.comments.get(0).commentId, question.bestAnswerId);
        assertEquals("王五", text("tv_name"));
        assertEquals("the comments besides the adopted answer", "1", text("tv_comment"));
        assertEquals("the header counts as the bottom bar", "1", text("tv_comment_cot"));

        screens.tap("locationLout");
        assertTrue(screens.top() instanceof LocationMapActivity);
        // The place opens the map screen, and back returns to the detail.
        screens.back();
        screens.tap("left_layout");
        assertTrue(screens.top() instanceof FeedListActivity);
        assertEquals("1", text("favorTxt"));
        // After going back, the list row shows the same like and comment counts as the detail.
        assertEquals("the row counts as the detail", "1", text("commentTxt"));
        screens.tap("itemTimeTxt");
        assertEquals("the best answer again", "王五", text("tv_name"));
        assertEquals("1", text("tv_comment"));
        // with the adopted answer as the only comment left, it still heads the reopened detail
        screens.tap("tv_delete");
        screens.tap("bt_delete_comment");
        screens.tap("left_layout");
        screens.tap("itemTimeTxt");
        assertEquals("王五", text("tv_name"));
        assertEquals("0", text("tv_comment"));
        screens.tap("left_layout");
        // The keep made in the detail is also held by the list's row.
        assertEquals("true", FeedListFragment.feedList.get(0).getFavoriteFlag());

        // lisi's own post can be deleted; the list drops its row
        Feed.Post own = server.feed.posts.get(0);
        screens.tap("itemTimeTxt");
        // right_layout on lisi's own post opens its delete, which bt_delete_comment confirms.
        screens.tap("right_layout");
        screens.tap("bt_delete_comment");
        assertTrue(screens.top() instanceof FeedListActivity);
        assertTrue(!server.feed.posts.contains(own));
        // The list's first row is no longer the deleted post.
        assertTrue(!own.feedId.equals(FeedListFragment.feedList.get(0).getFeedId()));
    }

    @Test
    public void topicAndPersonalPagesPageTheirPosts() throws Exception {
        // nine more #书法# posts by wangwu, kept elsewhere
        for (int i = 0; i < 9; i++) {
            Feed.Post post = new Feed.Post();
            post.feedId = "t" + i;
            post.resourceId = "r" + i;
            post.userId = "wangwu";
            post.content = "#书法# 临帖第" + i + "天";
            // Nine extra topic posts dated 86400000 ms (one day) back; with the seeded ones the
            // topic holds 11, one more than a page of 10.
            post.createTime = System.currentTimeMillis() - 86400000L;
            server.feed.posts.add(post);
        }
        toFeedList("zhangsan", "zs123456");
        assertTrue(screens.tap("#书法#"));
        assertTrue(screens.top() instanceof TopicActivity);
        assertEquals("话题：书法", text("head_text"));
        assertEquals(10, rows().size());
        drag(-2000);
        // Reaching the footer loads the 11th post, and every row still belongs to the topic.
        assertEquals(11, rows().size());
        for (FeedListVO feed : rows()) {
            assertTrue(feed.getContent().startsWith("#书法#"));
        }
        screens.tap("back_btn");

        // The first row's name opens its author's page, lisi's.
        assertTrue(screens.tap("itemNameFeed"));
        assertTrue(screens.top() instanceof PersonalNewHomePageActivity);
        assertEquals("李四", text("headMidTxt"));
        // lisi's department post stays hidden from zhangsan
        assertEquals(3, rows().size());
        for (FeedListVO feed : rows()) {
            assertEquals("lisi", feed.getUserId());
        }
    }

    @Test
    public void allFeedsPageAgainAfterAShortFeedType() throws Exception {
        toFeedList("zhangsan", "zs123456");
        // the three followed posts are the last page of their type
        screens.tap("headMidLayout");
        screens.tap("focusFeedTxt");
        // The followed list is short, 3 posts, so no further page exists for that type.
        assertEquals(3, FeedListFragment.feedList.size());
        screens.tap("headMidLayout");
        screens.tap("allFeedTxt");
        assertEquals(10, FeedListFragment.feedList.size());
        drag(-2000);
        // Switching back to all posts must page again: the footer still loads the 11th post.
        AppSession.until(screens, "the next page of all posts", 10000, () -> FeedListFragment.feedList.size() == 11);
    }

    @Test
    public void likeInADetailOpenedFromThePersonalPageShowsOnItsRowAfterBack() throws Exception {
        toFeedList("zhangsan", "zs123456");
        Feed.Post question = server.feed.posts.get(0);
        assertTrue(screens.tap("itemNameFeed"));
        assertTrue(screens.top() instanceof PersonalNewHomePageActivity);
        assertTrue(screens.tap("itemTimeTxt"));
        assertTrue(screens.top() instanceof FeedDetailActivity);
        screens.tap("lay_favor");
        assertTrue(question.supporters.contains("zhangsan"));
        screens.back();
        assertTrue(screens.top() instanceof PersonalNewHomePageActivity);
        // The personal page's first row is the post liked in the detail, and the row shows the
        // like on return.
        assertEquals(question.feedId, rows().get(0).getFeedId());
        assertEquals("true", rows().get(0).getSupportFlag());
        assertEquals("1", rows().get(0).getSupportAmount());
    }

    /** The posts the list of the screen shows. */
    private List<FeedListVO> rows() {
        ListView list = (ListView) screens.find("PullListFeed");
        // The list's adapter is wrapped for its header and footer views; the wrapped adapter holds
        // only posts, so no header rows need to be skipped, and a null wrapped adapter gives an
        // empty list.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<FeedListVO> rows = new ArrayList<FeedListVO>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add((FeedListVO) adapter.getItem(i));
        }
        return rows;
    }

    /**
     * Depth-first search from view, which counts itself, for the first view of the given type;
     * returns null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The next test starts as a new process would: logged out, without this one's cookies. */
    @After
    public void newProcess() throws Exception {
        endSessions();
        for (Field kept : new Field[] { ApiClient.class.getDeclaredField("client"), ImHelper.class.getDeclaredField("prefs") }) {
            kept.setAccessible(true);
            // Both fields are static; setting them to null by reflection drops the app's HTTP
            // client with its cookies and the IM preferences, as a fresh process would.
            kept.set(null, null);
        }
    }

    /** Every user's session at the user center ends, as with a logout. */
    private void endSessions() throws Exception {
        // The keys are copied first, because the logouts may change the session map while it is
        // iterated.
        for (String session : new ArrayList<String>(server.cloud.sessions.keySet())) {
            HttpsURLConnection logout = (HttpsURLConnection) new URL("https://cloud.example/co/mobile/logout").openConnection();
            // The session id is sent as the JSESSIONID cookie, so each logout ends that session.
            logout.setRequestProperty("Cookie", "JSESSIONID=" + session);
            assertEquals(200, logout.getResponseCode());
        }
    }

    private String text(String id) {
        return ((TextView) screens.find(id)).getText().toString();
    }

    /** Drags the feed list by dy pixels (down when positive), slowly, then lets go. */
    private void drag(int dy) throws Exception {
        ListView list = (ListView) screens.find("PullListFeed");
        long down = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2;
        // Starts 10 px from the top for a pull down and 10 px from the bottom for a push up.
        int from = dy > 0 ? 10 : list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        int steps = 40;
        for (int i = 1; i <= steps; i++) {
            // 40 moves 100 ms apart carry the pointer to from + dy, and the release comes 500 ms
            // after the last move; for example, drag(-2000) on a 800-px list starts at 790 and
            // ends at -1210, slowly enough not to fling.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, MotionEvent.ACTION_MOVE, x, from + dy * i / steps, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 100 + 500, MotionEvent.ACTION_UP, x, from + dy, 0));
        screens.settle(2000);
    }

    /** Logs in from the guide and opens 文联圈 from "mine". */
    private void toFeedList(String user, String password) throws Exception {
        screens.launch();
        AppSession.pastSplash(screens);
        // Steps through the guide's last page and its start button, then the dialog and the
        // conversation tab that leads to the login.
        screens.tap("start_page_dot3");
        screens.tap("start_btn");
        screens.tap("确定");
        screens.tap("btn_conversation");
        screens.type("loginusername", user);
        screens.type("loginpassword", password);
        screens.tap("loginBtn");
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s until both the main tabs are on top and the IM login has finished, as
        // later steps use IM.
        while (!(screens.top() instanceof MainTabActivity) || !ImHelper.isLoggedIn()) {
            assertTrue("logged in within 20 s", System.currentTimeMillis() < end);
            screens.settle(500);
        }
        screens.tap("btn_information");
        screens.tap("left_layout");
        // feed_apps in "mine" opens the feed list, which gets 2 s to load its first page.
        assertTrue(screens.tap("feed_apps"));
        screens.settle(2000);
        assertTrue(screens.top() instanceof FeedListActivity);
    }
}
