package com.neusoft.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The device's media reader for the start and the tests: a video file (an MP4, as DeviceRecorder
 * writes) gives a frame, a plain grey picture; anything else gives none.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceVideoFrames extends ShadowMediaMetadataRetriever {

    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime() {
        byte[] head = new byte[8];
        try (InputStream in = new FileInputStream(new File(path))) {
            if (in.read(head) != 8 || !Arrays.equals(Arrays.copyOfRange(head, 4, 8), "ftyp".getBytes("US-ASCII"))) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff9e9e9e);
        return frame;
    }
}
