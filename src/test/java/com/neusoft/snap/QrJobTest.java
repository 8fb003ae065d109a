/*
 * Checks how the scanner routes each kind of decoded text. scan() renders the text as a QR code
 * with ZXing, writes it to a temporary PNG, points the camera.image system property at it, taps
 * scan and waits until the capture screen closes. The one test logs in, opens the scan entry and
 * checks the screen, intent extra or stub state that each code leads to: a web login, a contact
 * card, a group card, a link handed outside the app and plain text. Setup and teardown reset the
 * logged-in flag and clear the property, so neither carries into another test.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.neusoft.host.Screens;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.im.ApplyGroupActivity;
import com.neusoft.snap.activities.qrcode.QrcodeCaptureActivity;
import com.neusoft.snap.activities.qrcode.QrcodeLoginResultActivity;
import com.neusoft.snap.activities.qrcode.QrcodeResultActivity;
import com.neusoft.snap.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stub.StubServer;

/** The QR job: codes shown to the device camera are scanned from "mine" and each kind is routed. */
@RunWith(RobolectricTestRunner.class)
public class QrJobTest {

    private StubServer server;
    private Screens screens;

    @Before
    public void start() throws Exception {
        server = StubServer.get();
        screens = AppSession.open();
        // the app keeps its IM prefs in a static field, past the test that logged in
        ImHelper.setLoggedIn(false);
    }

    @After
    public void loggedOut() {
        // Clearing the property keeps a later capture from reading this test's last image.
        System.clearProperty("camera.image");
        ImHelper.setLoggedIn(false);
    }

    @Test
    public void scannedCodesOpenTheirScreens() throws Exception {
        logIn("wangwu", "ww123456");
        screens.tap("btn_information");
        screens.tap("left_layout");

        // The stub records the web login only after btnOk confirms it, keyed by the code's session
        // part and holding the scanning user.
        assertTrue(scan("WEBIM,pc42]") instanceof QrcodeLoginResultActivity);
        screens.tap("btnOk");
        screens.settle(1000);
        assertEquals("wangwu", server.account.webLogins.get("pc42"));

        // The contact card carries the user and the tenant id, and the opened screen gets the user
        // as its userId extra.
        assertTrue(scan("QRCard,lisi," + AppPreferences.getInstance().getTenantId()) instanceof ContactDetailInfoActivity);
        assertEquals("lisi", screens.top().getIntent().getStringExtra("userId"));
        screens.back();

        // A group card carries JSON with the group id and type, and the id reaches
        // ApplyGroupActivity as its groupId extra.
        assertTrue(scan("GroupQRCard,{\"groupId\":\"g7\",\"groupType\":1}," + AppPreferences.getInstance().getTenantId())
                instanceof ApplyGroupActivity);
        assertEquals("g7", screens.top().getIntent().getStringExtra("groupId"));
        screens.back();

        // A web address opens no app screen. The intent handed outside the app, taken as the last
        // entry of screens.outside, carries ACTION_VIEW and the address.
        scan("https://news.example/njwl/notice.html");
        Intent browser = screens.outside.get(screens.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/njwl/notice.html", browser.getDataString());

        // Text that matches none of the routed forms falls through to the plain result screen.
        assertTrue(scan("南京文联") instanceof QrcodeResultActivity);
    }

    /** Shows the text's QR code to the camera and taps "scan"; the screen it opens. */
    private Activity scan(String text) throws Exception {
        // Encodes a 200 by 200 matrix, and each true module is drawn black (0) and each false one
        // white (0xffffff), so the decoder sees dark modules on a light ground.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            }
        }
        // Each scan writes its own temporary file, removed when the JVM exits.
        File file = File.createTempFile("code", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("camera.image", file.getPath());
        assertTrue(screens.tap("more_scan_layout"));
        // Polls in 300 ms steps for at most 10 s until the capture screen gives way, and the extra
        // settle lets the next screen finish starting.
        long end = System.currentTimeMillis() + 10000;
        while (screens.top() instanceof QrcodeCaptureActivity) {
            assertTrue("scanned within 10 s", System.currentTimeMillis() < end);
            screens.settle(300);
        }
        screens.settle(500);
        return screens.top();
    }

    private void logIn(String user, String password) throws Exception {
        AppSession.logIn(screens, user, password);
    }
}
