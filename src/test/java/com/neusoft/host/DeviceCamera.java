package com.neusoft.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The device's camera for the start and the tests: its preview shows the image file that the
 * system property camera.image names (a QR code's picture, say), centred on a grey ground. Each
 * one-shot preview callback the app sets gets one frame (its luminance plane) 200 ms later.
 * Without the property the camera sees nothing.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    private static final int GROUND = 0xc0;

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        final String image = System.getProperty("camera.image");
        if (callback == null || image == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPreviewing()) {
                    invokePreviewCallback(frame(new File(image)));
                }
            }
        }, 200);
    }

    /** A preview frame of the preview size: the picture, scaled to 2/5 of the short side, centred. */
    private byte[] frame(File image) {
        Camera.Size size = getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) GROUND);
        BufferedImage picture;
        try {
            picture = ImageIO.read(image);
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            return frame;
        }
        int side = Math.min(size.width, size.height) * 2 / 5;
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int rgb = picture.getRGB(x * picture.getWidth() / side, y * picture.getHeight() / side);
                int luminance = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
                frame[(top + y) * size.width + left + x] = (byte) luminance;
            }
        }
        return frame;
    }
}
