/*
 * Exercises the address book's department and outside-organisation screens for a certified user,
 * and the redirect to certification for one who is not. Member lists load asynchronously, so the
 * test polls with loops or AppSession.until instead of a single settle. The @After hook logs out
 * so that each test leaves no session behind.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.neusoft.host.Screens;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.department.ExternalDeptsActivity;
import com.neusoft.snap.activities.department.NewOrgMemberListActivity;
import com.neusoft.snap.activities.department.OrganizationListActivity;
import com.neusoft.snap.certify.WenLianCertifyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** The organisation job: departments, members and outside organisations behind the certification gate. */
@RunWith(RobolectricTestRunner.class)
public class OrgJobTest {

    private Screens screens;

    @Before
    public void start() throws Exception {
        StubServer.get();
        screens = AppSession.open();
    }

    @After
    public void end() throws Exception {
        // Logs out after every test, whether it passed or failed.
        AppSession.logOut(screens);
    }

    @Test
    public void certifiedUserBrowsesDepartmentsAndOutsideOrganisations() throws Exception {
        AppSession.logIn(screens, "zhangsan", "zs123456");
        screens.tap("btn_address_list");

        assertTrue(screens.tap("部门"));
        assertTrue(screens.top() instanceof OrganizationListActivity);
        assertEquals("办公室", ((TextView) screens.find("title")).getText().toString());
        // Polls for a department member for up to 10000 ms, settling 300 ms per round. That gives
        // about 33 rounds before the assertion fails.
        for (long end = System.currentTimeMillis() + 10000; screens.find("张三") == null; ) {
            assertTrue("the members within 10 s", System.currentTimeMillis() < end);
            screens.settle(300);
        }
        // Only the user's own department is listed, so a member of another department must be
        // absent.
        assertNull("another department's member", screens.find("李四"));
        assertTrue(screens.tap("赵六"));
        AppSession.await(screens, ContactDetailInfoActivity.class);
        screens.back();
        // Two backs leave the contact detail and the department list and return to the address
        // book.
        screens.back();

        assertTrue(screens.tap("外部通讯录"));
        assertTrue(screens.top() instanceof ExternalDeptsActivity);
        assertNotNull(screens.find("南京市书法家协会"));
        // An outside organisation's department row reuses the same member-list activity as the
        // user's own department.
        assertTrue(screens.tap("书协秘书处"));
        assertTrue(screens.top() instanceof OrganizationListActivity);
        assertNotNull(screens.find("孙七"));

        // the organisation's tree: a department row opens its members' screen
        screens.back();
        assertTrue(screens.tap("南京市书法家协会"));
        // The organisation's departments load asynchronously, so the row is polled for before it
        // is tapped.
        AppSession.until(screens, "the departments within 10 s", 10000, () -> screens.find("书协秘书处") != null);
        assertTrue(screens.tap("书协秘书处"));
        AppSession.await(screens, NewOrgMemberListActivity.class);
        AppSession.until(screens, "the members within 10 s", 10000, () -> screens.find("孙七") != null);
    }

    @Test
    public void uncertifiedUserIsSentToCertification() throws Exception {
        // The same tap on the department row sends this user to the certification screen instead
        // of the department list.
        AppSession.logIn(screens, "wangwu", "ww123456");
        screens.tap("btn_address_list");
        assertTrue(screens.tap("部门"));
        AppSession.await(screens, WenLianCertifyActivity.class);
    }
}
