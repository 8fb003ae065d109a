/*
 * Extends the microphone shadow so one MediaRecorder shadow covers both voice and video. start
 * records the device's uptime alongside the microphone's own start. stop first lets the microphone
 * finish, which writes an AMR-NB file for a voice recording, and returns for those. For any other
 * format it builds a one-track MP4 from a Frames track with mp4parser and writes it over the
 * output path.
 */
package com.neusoft.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The device's video recorder for the start and the tests: what the camera records between start
 * and stop goes to the output file as an MP4 with one video track of the recorder's size, a frame
 * for every 100 ms of the device's clock (the frames carry no picture). A voice recording (AMR-NB)
 * is the microphone's (DeviceMicrophone).
 */
@Implements(MediaRecorder.class)
public class DeviceRecorder extends DeviceMicrophone {

    /**
     * Both the spacing used to count frames and each sample's duration; with the track's timescale
     * of 1000 it is milliseconds.
     */
    private static final int FRAME_MS = 100;
    /**
     * Separate from the microphone's start time: this one uses SystemClock, the device's clock
     * that Robolectric moves on, not wall time.
     */
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        // Read before super.stop, which performs the voice recording's work.
        boolean voice = getOutputFormat() == MediaRecorder.OutputFormat.AMR_NB;
        super.stop();
        if (voice) {
            return;
        }
        Movie movie = new Movie();
        // At least one frame and at least 16×16 pixels, e.g. 250 ms of recording gives 2 frames,
        // 50 ms gives 1, and an unset size of 0×0 becomes 16×16.
        movie.addTrack(new Frames((int) Math.max(1, (SystemClock.uptimeMillis() - startedAt) / FRAME_MS),
                Math.max(getVideoWidth(), 16), Math.max(getVideoHeight(), 16)));
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            // An IOException while writing becomes an IllegalStateException, so the app's stop
            // call fails instead of leaving an empty file unnoticed.
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A video track of count empty frames. */
    private static class Frames extends AbstractTrack {
        private final SampleDescriptionBox description = new SampleDescriptionBox();
        private final TrackMetaData metaData = new TrackMetaData();
        private final long[] durations;
        private final List<Sample> samples = new ArrayList<Sample>();

        Frames(int count, int width, int height) {
            super("camera");
            VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            entry.setDataReferenceIndex(1);
            entry.setWidth(width);
            entry.setHeight(height);
            entry.setHorizresolution(72);
            entry.setVertresolution(72);
            entry.setFrameCount(1);
            entry.setDepth(24);
            description.addBox(entry);
            // A timescale of 1000 lets the 100 ms durations be stored as they are; count frames
            // last count × 100 ms.
            metaData.setTimescale(1000);
            metaData.setWidth(width);
            metaData.setHeight(height);
            metaData.setCreationTime(new Date());
            metaData.setModificationTime(new Date());
            metaData.setLanguage("eng");
            durations = new long[count];
            Arrays.fill(durations, FRAME_MS);
            for (int i = 0; i < count; i++) {
                // Each sample is 16 zero bytes, so the frames carry no picture.
                samples.add(new SampleImpl(ByteBuffer.wrap(new byte[16])));
            }
        }

        public SampleDescriptionBox getSampleDescriptionBox() {
            return description;
        }

        public long[] getSampleDurations() {
            return durations;
        }

        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        public String getHandler() {
            // Marks the track as video to the MP4 builder.
            return "vide";
        }

        public List<Sample> getSamples() {
            return samples;
        }

        /**
         * Nothing is held open, so there is nothing to release.
         */
        public void close() {
        }
    }
}
