package com.neusoft.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's microphone for the start and the tests: an AMR-NB recording writes its output file
 * when it stops (or is reset), one silent frame per 20 ms it ran, and the device's player then
 * knows that file's length. A video recording is the camera's (DeviceRecorder, which extends this).
 */
@Implements(MediaRecorder.class)
public class DeviceMicrophone extends ShadowMediaRecorder {

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        write();
        super.stop();
    }

    @Implementation
    @Override
    protected void reset() {
        write();
        super.reset();
    }

    private void write() {
        if (getState() != STATE_RECORDING || getOutputFormat() != MediaRecorder.OutputFormat.AMR_NB || getOutputPath() == null) {
            return;
        }
        int frames = (int) ((System.currentTimeMillis() - startedAt) / 20);
        byte[] amr = new byte[6 + frames];
        System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
        java.util.Arrays.fill(amr, 6, amr.length, (byte) 0x7c); // NO_DATA frames: silence
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(amr);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo(frames * 20, 0));
    }
}
