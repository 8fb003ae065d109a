/*
 * Records microphone audio into AMR-NB files named by timestamp under baseDir plus a caller-given
 * subdirectory. There is one process-wide instance, and the baseDir from the first getInstance
 * call is kept. start releases any earlier recorder, builds and starts a new one, then notifies
 * the listener; any exception leads to a permission dialog. getVolume scales the recorder's peak
 * amplitude, and discard stops recording and deletes the last file.
 */
package com.neusoft.snap.utils;

import android.app.Activity;
import android.media.MediaRecorder;
import android.text.format.DateFormat;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class VoiceRecorder {

    private boolean recording;

    private MediaRecorder recorder;

    private String baseDir;

    private String outputPath;


    private static  VoiceRecorder  instance;

    private VoiceRecorder(String baseDir) {
        this.baseDir = baseDir;
    }

    public RecordListener listener;

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * The lock is checked twice, so only one instance is built; later baseDir arguments are
     * ignored.
     */
    public static VoiceRecorder getInstance(String baseDir) {
        if (instance == null) {
            synchronized (VoiceRecorder.class) {
                if (instance == null) {
                    instance = new VoiceRecorder(baseDir);
                }
            }
        }
        return  instance;
    }

    public void start(Activity activity, String dir) {
        try {
            stop();
            // Cleared before setup, so if setup throws, getVolume returns 1.
            recording = false;
            // dir is appended directly, e.g. "/data/" + "voice" gives "/data/voice/", so the
            // caller supplies the separator.
            File subDir = new File(baseDir + dir + "/");
            if (!subDir.exists()) {
                subDir.mkdirs();
            }
            String fileName = buildFileName();
            File file = new File(subDir, fileName);
            outputPath = file.getAbsolutePath();

            recorder = new MediaRecorder();

            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            recorder.prepare();
            recorder.start();

            recording = true;
            if (listener != null) {
                listener.onRecordStarted();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A dialog is shown for any failure, including file or prepare errors as well as a
            // refused permission.
            PermissionUtils.showVoicePermissionDialog(activity, null);
        }
    }

    private String buildFileName() {
        DateFormat dateFormat = new DateFormat();
        // kk is the hour from 1 to 24, so the name is the date, an underscore, hour, minute and
        // second, then ".amr".
        return dateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance(Locale.CHINA)) + ".amr";
    }

    public int getVolume(int maxLevel) {
        if (recording) {
            try {
                // Peak amplitude is under 32768, so the result runs from 1 to maxLevel. Example:
                // maxLevel 7 and amplitude 16384 give 7*16384/32768 = 3, plus 1, which is 4.
                return  maxLevel * recorder.getMaxAmplitude() / 0x00008000 + 1;
            }catch (Exception e) {

            }
        }
        return 1;
    }

    /**
     * reset returns the recorder to idle, release frees it, and dropping it makes the next start
     * build a new one.
     */
    public void stop() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Deletes the last recorded file and clears the path, so getOutputPath then returns null.
     */
    public void discard() {
        stop();
        if (outputPath != null) {
            File file = new File(outputPath);
            file.delete();
            outputPath = null;
        }
    }

    public String getOutputPath() {
        return outputPath;
    }

   /**
    * Called once recording has actually started.
    */
   public interface RecordListener {
        void onRecordStarted();
    }
}
