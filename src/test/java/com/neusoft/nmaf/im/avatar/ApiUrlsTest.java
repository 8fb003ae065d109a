/*
 * Checks that ApiUrls builds each address on the bases the server config holds when the getters
 * run: the mobile base is the user base plus "mobile/", user searches and middle avatars carry the
 * id they are given, discussion group avatars sit on the file base, and the IM path is the path
 * part of the IM address.
 */
package com.neusoft.nmaf.im.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.neusoft.nmaf.common.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

/** Addresses are built from the bases ServerUrls.getServerConfig() holds at the time of the call. */
@RunWith(RobolectricTestRunner.class)
public class ApiUrlsTest {

    @Test
    public void buildsAddressesFromTheConfiguredBases() {
        // getServerConfig rewrites the bases on each call, so they are read from it, not set.
        ServerConfig config = ServerUrls.getServerConfig();
        String userBase = config.getUserUrl();
        String fileBase = config.getFileServerUrl();

        assertEquals(userBase + "mobile/", ApiUrls.getMobileUrl());
        assertTrue(ApiUrls.getAuthObtainUrl().startsWith(userBase));
        assertTrue(ApiUrls.getUserSearchByIdUrl(3).startsWith(ApiUrls.getMobileUrl()));
        assertTrue(ApiUrls.getUserSearchByIdUrl(3).endsWith("3"));

        String avatar = ApiUrls.getMiddleAvatarUrl("u42");
        assertTrue(avatar.startsWith(fileBase));
        assertTrue(avatar.contains("u42"));
        assertTrue(ApiUrls.getDiscussionGroupAvatarUrl("g7").startsWith(fileBase));
        assertTrue(ApiUrls.getDiscussionGroupAvatarUrl("g7").contains("g7"));

        assertEquals(URI.create(config.getImUrl()).getPath(), ApiUrls.getImPath());
        assertTrue(ApiUrls.getImUrl().endsWith(ApiUrls.getImPath()));
        assertTrue(ApiUrls.getFriendAllUrl().startsWith(config.getImUrl()));
    }
}
