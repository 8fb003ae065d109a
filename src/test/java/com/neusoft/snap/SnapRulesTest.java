/*
 * Tests, in isolation and without the server, the pieces the screens build on: the pull-to-refresh
 * frame with its loading header, the no-data tip, the parsing of a feed-list reply, and the date
 * and file-size formatters. The pull test counts refresh starts through its handler in a field. It
 * feeds synthetic touch streams from drag and idles the main looper so that layout and the
 * header's animations run. The other tests call the utilities directly and compare their output
 * with fixed strings.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapNoDataTip;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.reponse.FeedListReponse;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrContentChecker;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Rules the screens rest on: pull-to-refresh, the no-data tip, feed replies parsed into VOs, date and size texts. */
@RunWith(RobolectricTestRunner.class)
public class SnapRulesTest {

    /**
     * Counts onRefreshBegin calls; JUnit makes a new instance for each test, so it starts at 0.
     */
    private int refreshes;

    @Test
    public void pullToRefreshStartsOnlyPastTheHeaderAndCompletes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.fragment_main_page_layout);
        // set up as MainPageFragment does
        PtrFrameLayout frame = (PtrFrameLayout) activity.findViewById(R.id.main_page_pull_refresh_layout);
        LoadingHeaderView header = new LoadingHeaderView(activity);
        frame.setHeaderView(header);
        frame.addPtrUIHandler(header);
        frame.setPullToRefresh(false);
        frame.setPtrHandler(new PtrHandler2() {
            @Override
            public void onRefreshBegin(PtrFrameLayout f) {
                refreshes++;
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout f, View content, View h) {
                return PtrContentChecker.checkContentCanBePulledDown(f, content, h);
            }
        });
        // Idling the main looper runs layout, so the header gets a real height that every drag
        // distance below is based on.
        shadowOf(Looper.getMainLooper()).idle();
        int height = header.getHeight();
        assertTrue(height > 0);

        // A pull of half the header's height must not start a refresh.
        drag(frame, height / 2);
        assertEquals("a short pull does not refresh", 0, refreshes);
        // A pull of three header heights starts exactly one refresh, and the frame stays
        // refreshing until it is told the refresh is complete.
        drag(frame, height * 3);
        assertEquals(1, refreshes);
        assertTrue(frame.isRefreshing());
        frame.refreshComplete();
        // Two seconds of looper time let the header slide back, so the next drag starts from rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(frame.isRefreshing());
        drag(frame, height * 3);
        assertEquals("it refreshes again after completing", 2, refreshes);

        // the finger pushes the header back and still rests there when the refresh ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Touch down at y 500, move up by three header heights, complete the refresh while the
        // finger is still down, then lift; the next drag must still start a fourth refresh.
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 500, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 500 - height * 3, 0));
        frame.refreshComplete();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 500 - height * 3, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        drag(frame, height * 3);
        assertEquals("it refreshes again after completing under the finger", 3, refreshes);
    }

    @Test
    public void noDataTipMadeInCodeShowsItsTip() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built in code rather than inflated, so the tip text view must come from the view's own
        // constructor.
        SnapNoDataTip tip = new SnapNoDataTip(activity);
        // Starting from GONE proves that showTip itself makes the view visible.
        tip.setVisibility(View.GONE);
        tip.showTip("点击刷新");
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("点击刷新", ((TextView) tip.findViewById(R.id.tipText)).getText().toString());
    }

    @Test
    public void feedListReplyIsParsedIntoFeeds() throws Exception {
        FeedListReponse reply = new FeedListReponse();
        // The second feed has no userName, so parsing must accept a feed with that field missing.
        reply.parseJson(new JSONObject("{\"code\":\"0\",\"result\":[{\"feedId\":\"f1\",\"userName\":\"张三\",\"content\":\"你好\"},"
                + "{\"feedId\":\"f2\",\"content\":\"second\"}]}"));
        // getResult returns the reply's "code" value.
        assertEquals("0", reply.getResult());
        assertEquals(2, reply.getFeedList().size());
        assertEquals("f1", reply.getFeedList().get(0).getFeedId());
        assertEquals("张三", reply.getFeedList().get(0).getUserName());
        assertEquals("second", reply.getFeedList().get(1).getContent());

        FeedListReponse failed = new FeedListReponse();
        // A reply with a non-zero code leaves the feed list null, not an empty list.
        failed.parseJson(new JSONObject("{\"code\":\"1\",\"msg\":\"no\"}"));
        assertNull(failed.getFeedList());
    }

    @Test
    public void datesAndSizesAsTheScreensShowThem() {
        // Parsing and formatting use the same local zone, so a round trip through different
        // patterns keeps the fields.
        long time = DateUtils.parseDate("2026-03-05 08:09", "yyyy-MM-dd HH:mm");
        assertEquals("03-05 08:09", DateUtils.formatTime(time, "MM-dd HH:mm"));
        // Text that does not fit the pattern gives 0 instead of throwing.
        assertEquals("a text in another pattern gives 0", 0, DateUtils.parseDate("05.03.2026", "yyyy-MM-dd HH:mm"));

        // Zero prints with no decimals; other sizes keep two decimals in the largest unit that
        // fits: 1023 stays in bytes, 1024 is 1.00KB, and 1572864 (1.5 × 1024 × 1024) is 1.50MB.
        assertEquals("0B", StringUtils.formatFileSize(0));
        assertEquals("1023.00B", StringUtils.formatFileSize(1023));
        assertEquals("1.00KB", StringUtils.formatFileSize(1024));
        assertEquals("1.50MB", StringUtils.formatFileSize(1572864));
    }

    /**
     * Sends a down at y 100, then 20 moves 10 ms apart, each a twentieth of the distance further,
     * then an up at y + distance; for a distance of 60 each step is 3 px.
     */
    private static void drag(View view, float distance) {
        long t = SystemClock.uptimeMillis();
        float y = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y + distance * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, y + distance, 0));
    }
}
