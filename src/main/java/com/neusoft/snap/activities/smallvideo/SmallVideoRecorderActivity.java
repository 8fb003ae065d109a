/*
 * Records a short video as a series of clips taken while a control is held, draws each clip as a
 * growing bar in a strip, and returns a final file path and screenshot path to the caller through
 * setResult. A press on a record control creates a new directory and MediaRecorder in
 * startRecording and starts a RecordTimer. The timer updates segmentTime and widens the newest
 * strip marker every 50 ms. On release, segmentTime is added to totalRecordedTime, a gap marker is
 * appended and stopRecording stores the clip in segments. The enter button joins all clip files
 * with mp4parser in mergeVideos, while a second press on the hold control sends the first clip
 * alone. The camera is opened in onStart or onResume, released on pause, on surface destruction or
 * on exit, and is unlocked before MediaRecorder takes it.
 */
package com.neusoft.snap.activities.smallvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.utils.PermissionUtils;
import com.neusoft.snap.vo.VideoVO;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Implements SurfaceHolder.Callback so that surface creation starts the camera preview and surface
 * destruction releases the camera.
 */
public class SmallVideoRecorderActivity extends NmafFragmentActivity implements SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageView rightImg, deleteImg;
    private ImageButton startBtn;
    private TextView recordControllerText, enterText;
    private ImageView flashlightImg, timeStartImg;
    private ImageView timeAtLastImg, backImg;
    private LinearLayout seekbarLayout;
    private MediaRecorder mediaRecorder;
    private SharedPreferences preferences;
    private CamcorderProfile camcorderProfile;
    private Camera.Parameters cameraParameters;
    private RecordTimer recordTimer;
    /**
     * Both values are in milliseconds out of a 30000 ms budget. totalRecordedTime is the sum of
     * finished clips, and segmentTime is the length of the clip in progress, written only by
     * RecordTimer.onTick.
     */
    private int totalRecordedTime, segmentTime;
    /**
     * Set when the first delete press highlights the last clip's bar. Cleared on each delete
     * press, and the highlight colour is undone when a new recording starts.
     */
    private boolean segmentSelected = false;
    /**
     * Becomes true once totalRecordedTime reaches 1000 ms and false again when deletions drop it
     * below that. Both send paths check it.
     */
    private boolean canFinish = false;
    /**
     * The parity picks what the delete button does: odd highlights the last clip, even deletes it.
     * Each new recording sets it to 1, so the first press after recording highlights (1 to 2) and
     * the second deletes (2 to 3).
     */
    private int clickCount;
    /**
     * Clips in recording order. Each VideoVO carries its file path, its duration in ms and the
     * camera facing it was shot with.
     */
    private ArrayList<VideoVO> segments;
    /**
     * startRecording replaces recordDir and recordId for every clip, so the hold-to-send path
     * writes its screenshot into the newest clip's directory.
     */
    private String recordDir, outputPath;
    /**
     * Created in initState with mkdir, which creates only the last directory level.
     */
    private String videoRootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/snap_im/video/";
    private VideoVO currentVideo;
    private String recordId, currentVideoPath;
    // 1: rear camera in use, 0: front camera in use
    private int cameraFacing = 1;
    /**
     * Screen width in pixels. One second of recording is drawn as screenWidth / 6 pixels in the
     * strip.
     */
    private int screenWidth;

    /**
     * Becomes true once the record controller has been held for 1 s. After that, the next press on
     * it sends instead of recording.
     */
    public boolean recording = false;
    /**
     * Read by the delayed hold check to learn whether the finger is still down after 1 s.
     */
    public boolean touchReleased = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_recorder);
        initViews();
        bindListeners();
        initState();
    }

    public void initViews() {
        rightImg = (ImageView) findViewById(R.id.video_new_img_right);
        flashlightImg = (ImageView) findViewById(R.id.video_new_img_flashlight);
        surfaceView = (SurfaceView) findViewById(R.id.video_new_surfaceview);
        timeAtLastImg = (ImageView) findViewById(R.id.video_new_img_time_atlast);
        timeStartImg = (ImageView) findViewById(R.id.video_new_img_time_start);
        deleteImg = (ImageView) findViewById(R.id.video_new_img_delete);
        startBtn = (ImageButton) findViewById(R.id.video_new_img_start);
        recordControllerText = (TextView) findViewById(R.id.record_controller);
        enterText = (TextView) findViewById(R.id.video_new_img_enter);
        backImg = (ImageView) findViewById(R.id.video_new_img_back);
        seekbarLayout = (LinearLayout) findViewById(R.id.video_new_seekbar);
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams surfaceParmas = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        // Gives the preview a 4:3 portrait height. Integer division truncates first: a width of
        // 1000 gives 333 * 4 = 1332, and 1080 gives 1440.
        surfaceParmas.height = screenWidth / 3 * 4;

        // Moves the surface up by how much its height exceeds the screen width, less 46 dp. With
        // width 1080 and height 1440 the margin is -(360 - px(46 dp)).
        surfaceParmas.topMargin = -(surfaceParmas.height - screenWidth - com.neusoft.libuicustom.utils.DisplayUtils.dip2px(getActivity(), 46));
        surfaceView.setLayoutParams(surfaceParmas);

        RelativeLayout.LayoutParams TimeAtlastImg1Parmas = (RelativeLayout.LayoutParams) timeAtLastImg.getLayoutParams();
        // Places this marker at screenWidth / 6, which is where a one-second clip ends in the
        // strip.
        TimeAtlastImg1Parmas.leftMargin = screenWidth / 6 * 1;
        timeAtLastImg.setLayoutParams(TimeAtlastImg1Parmas);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hold-to-record handler for the controller text. The first press records, and after a hold of
     * at least 1 s later presses send.
     */
    private View.OnTouchListener recordTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:// 拍摄
                    touchReleased = false;
                    // Once in recording mode a press never starts a new clip. It sends if
                    // canFinish, otherwise it does nothing.
                    if (recording) {// 发送
                        if (canFinish) {
                            int length = segments.size();
                            try {
                                // The result is the first clip's file, with no merging. List
                                // entries are cleared but the file is left on disk because it is
                                // returned.
                                outputPath = segments.get(0).getPath();
                                for (int i = length - 1; i >= 0; i--) {
                                    segments.remove(i);
                                }
                                // Grabs a 480x360 frame from the result and saves it as
                                // recordId.jpg in recordDir, both taken from the newest clip's
                                // startRecording.
                                Bitmap videoBitmap = ImageUtils2.getVideoFrame(outputPath, 480, 360);
                                String screenshotPhotoName = recordId + ".jpg";
                                ImageUtils2.saveBitmapAs(videoBitmap, recordDir, screenshotPhotoName);

                                Intent intent = new Intent();
                                intent.putExtra("video_uri", outputPath);
                                intent.putExtra("video_screenshot", recordDir + File.separator + screenshotPhotoName);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    // childCount - 2 is the last clip's bar, because each clip adds a bar and then
                    // a gap marker. This restores its normal colour.
                    if (segmentSelected) {
                        seekbarLayout.getChildAt(seekbarLayout.getChildCount() - 2).setBackgroundColor(getResources().getColor(R.color.ff1f8fe4));
                    }

                    // Drops a pending hold check from an earlier press so that only the current
                    // press can switch into recording mode.
                    holdHandler.removeCallbacksAndMessages(null);
                    segmentTime = 0;
                    // Recording already starts below. This check runs after 1000 ms and, if the
                    // finger is still down, switches to send mode, adds a bar and starts the timer
                    // with the remaining budget (totalRecordedTime 4000 gives 26000 ms). A release
                    // before then leaves segmentTime at 0.
                    holdHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!touchReleased) {
                                clickCount = 1;
                                recording = true;
                                recordControllerText.setText("发送");
                                rightImg.setVisibility(View.GONE);
                                addMarker();
                                recordTimer = new RecordTimer(30000 - totalRecordedTime, 50);
                                recordTimer.start();
                            }
                        }
                    }, 1000L);
                    startRecording();
                    break;

                // Adds the clip's length to the total and closes the clip. For example, 2500 ms
                // recorded plus 0 ms before gives 2500, which enables sending.
                case MotionEvent.ACTION_UP:
                    touchReleased = true;
                    totalRecordedTime = segmentTime + totalRecordedTime;
                    if (totalRecordedTime >= 1000) {
                        canFinish = true;
                    }
                    if (recordTimer != null) {
                        recordTimer.cancel();
                    }
                    addGapMarker();
                    stopRecording();
                    break;
            }
            // Consuming the press ensures this listener also receives ACTION_UP.
            return true;
        }
    };

    public void initState() {
        // Starts the blinking indicator at once. It keeps reposting itself until onDestroy.
        handler.postDelayed(blinkTask, 0);
        clickCount = 0;
        totalRecordedTime = 0;
        File videoRootDirFile = new File(videoRootDir);
        if (!videoRootDirFile.exists()) {
            videoRootDirFile.mkdir();
        }
        segments = new ArrayList<VideoVO>();
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers are required for camera preview on older platforms and ignored on newer
        // ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Must run before onStart, because configureCameraParameters and startRecording read
        // camcorderProfile.
        loadProfile();
    }

    @Override
    protected void onStart() {
        super.onStart();
        camera = openCamera();
        if (camera != null) {
            // Rotates the preview 90 degrees for portrait display. The preview starts later in
            // surfaceCreated.
            camera.setDisplayOrientation(90);
            camera.lock();
            configureCameraParameters();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only acts when onStart did not open a camera. It starts the preview directly, because
        // the surface may already exist and surfaceCreated would not fire again.
        if (camera == null) {
            camera = openCamera();
            if (camera != null) {
                camera.setDisplayOrientation(90);
                camera.lock();
                configureCameraParameters();
                showPreview(surfaceHolder);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released on every pause; onStart or onResume opens it again.
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        // Removes both pending runnables so neither touches views after destruction.
        handler.removeCallbacks(blinkTask);
        holdHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    private Camera openCamera() {
        Camera camera = null;
        try {
            if (cameraFacing == 0) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        camera = Camera.open(i);
                        break;
                    }
                }
            }
            if (camera == null) {
                camera = Camera.open();
                cameraFacing = 1;
            }
        } catch (Exception e) {

        }
        return camera;
    }

    public void bindListeners() {
        recordControllerText.setOnTouchListener(recordTouchListener);
        // Press-to-record button. Unlike the controller text it records and starts the timer at
        // once with no 1 s hold, and it shows the delete and enter buttons.
        startBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:// 拍摄
                        if (segmentSelected) {
                            seekbarLayout.getChildAt(seekbarLayout.getChildCount() - 2).setBackgroundColor(getResources().getColor(R.color.ff1f8fe4));
                        }
                        clickCount = 1;
                        deleteImg.setVisibility(View.VISIBLE);
                        enterText.setVisibility(View.VISIBLE);
                        rightImg.setVisibility(View.GONE);
                        addMarker();
                        segmentTime = 0;
                        recordTimer = new RecordTimer(30000 - totalRecordedTime, 50);
                        recordTimer.start();
                        startRecording();
                        break;
                    case MotionEvent.ACTION_UP:
                        totalRecordedTime = segmentTime + totalRecordedTime;
                        if (totalRecordedTime >= 1000) {
                            canFinish = true;
                        }
                        recordTimer.cancel();
                        addGapMarker();
                        stopRecording();
                        break;
                }
                // Returning false lets the clickable ImageButton handle the touch too. Because it
                // consumes the press, ACTION_UP still reaches this listener.
                return false;
            }
        });
        deleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                segmentSelected = false;
                // On an even count, removes the last bar and gap markers, deletes the last clip's
                // file, subtracts its time and resets canFinish below 1000 ms. When no clips
                // remain, the initial buttons are shown again.
                if (clickCount % 2 == 0) {// 删除单个
                    if (seekbarLayout.getChildCount() > 1) {
                        seekbarLayout.removeViewAt(seekbarLayout.getChildCount() - 1);
                        seekbarLayout.removeViewAt(seekbarLayout.getChildCount() - 1);
                    }
                    if (segments.size() > 0) {
                        for (int i = 0; i < segments.size(); i++) {
                            File file = new File(segments.get(segments.size() - 1).getPath());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        totalRecordedTime = totalRecordedTime - segments.get(segments.size() - 1).getTime();
                        segments.remove(segments.size() - 1);
                        if (totalRecordedTime < 1000) {
                            canFinish = false;
                        }
                        if (segments.size() <= 0) {
                            deleteImg.setVisibility(View.GONE);
                            enterText.setVisibility(View.GONE);
                            rightImg.setVisibility(View.VISIBLE);
                        }
                    }
                } else {// 选中上一段变色
                    // On an odd count, marks the last clip's bar (childCount - 2) in the darker
                    // colour as a delete warning.
                    if (seekbarLayout.getChildCount() > 1) {
                        segmentSelected = true;
                        seekbarLayout.getChildAt(seekbarLayout.getChildCount() - 2).setBackgroundColor(getResources().getColor(R.color.ff135689));
                    }
                }
                clickCount++;
            }
        });
        rightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        enterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canFinish) {
                    int length = segments.size();
                    String[] appends = new String[length];
                    // These locals hide the fields, giving the merged file its own new UUID
                    // directory apart from every clip directory.
                    String recordId = UUID.randomUUID().toString();
                    String recordDir = AppPaths.getVideoDir() + recordId;
                    File recordDirFile = new File(recordDir);
                    if (!recordDirFile.exists()) {
                        recordDirFile.mkdirs();
                    }
                    outputPath = recordDir + File.separator + recordId + ".mp4";
                    for (int i = 0; i < length; i++) {
                        appends[i] = segments.get(i).getPath();
                    }
                    try {
                        // The clip files are deleted only after a successful merge. An IOException
                        // keeps them and leaves the activity open.
                        mergeVideos(appends, outputPath);
                        for (int i = length - 1; i >= 0; i--) {
                            File file = new File(segments.get(i).getPath());
                            if (file.exists()) {
                                file.delete();
                            }
                            segments.remove(i);
                        }

                        // 设置视频截图
                        Bitmap videoBitmap = ImageUtils2.getVideoFrame(outputPath, 480, 360);
                        String screenshotPhotoName = recordId + ".jpg";
                        ImageUtils2.saveBitmapAs(videoBitmap, recordDir, screenshotPhotoName);

                        Intent intent = new Intent();
                        intent.putExtra("video_uri", outputPath);
                        intent.putExtra("video_screenshot", recordDir + File.separator + screenshotPhotoName);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Shown when less than 1000 ms has been recorded.
                    Toast.makeText(getActivity(), "视频最少必须录制5秒以上才能用！", Toast.LENGTH_LONG).show();
                }
            }
        });
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With clips present, their files are deleted and the camera is released later by
                // onPause. Otherwise the camera is released here before finishing.
                if (segments.size() > 0) {
                    discardAndFinish();
                } else {
                    releaseCamera();
                    finish();
                }
            }
        });

        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap-to-focus only reapplies FOCUS_MODE_AUTO to the current parameters. A failure
                // from setParameters is logged.
                if (cameraParameters != null && camera != null) {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    try {
                        camera.setParameters(cameraParameters);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * load profile
     */
    private void loadProfile() {
        // profile
        boolean isHighQuality = isHighQuality(preferences.getString("pref_video_quality_key", "high"));
        // get from intent
        Intent intent = getIntent();
        if (intent.hasExtra(MediaStore.EXTRA_VIDEO_QUALITY) && intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0) > 0) {
            isHighQuality = true;
        }
        // Starts from the low-quality profile and doubles its frame size. For example, 176x144
        // becomes 352x288.
        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);

        camcorderProfile.videoFrameWidth *= 2;
        camcorderProfile.videoFrameHeight *= 2;
        // This bitrate is replaced by setVideoEncodingBitRate(1048576) in startRecording, which
        // runs after setProfile.
        camcorderProfile.videoBitRate = 768000;

        // 设置录制的媒体文件格式和编码格式
        CamcorderProfile config = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        // Takes the codecs from the high-quality profile, then forces H.264 video in an MPEG-4
        // container, the format MovieCreator in mergeVideos reads.
        camcorderProfile.videoCodec = config.videoCodec;
        camcorderProfile.audioCodec = config.audioCodec;
        // 指定MP4视频录制编码和输出文件格式
        camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
        camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
    }

    /**
     * Parses each input with MovieCreator. It groups sound ("soun") and video ("vide") tracks, and
     * AppendTrack concatenates each group in input order into one movie. Tracks of other types are
     * dropped. An empty array yields a movie with no tracks.
     */
    public static void mergeVideos(String[] appends, String output) throws IOException {
        Movie[] vids = new Movie[appends.length];
        int index = 0;
        for (String append : appends) {
            vids[index] = MovieCreator.build(append);
            index++;
        }
        List<Track> videoTracks = new LinkedList<Track>();
        List<Track> audioTracks = new LinkedList<Track>();
        for (Movie movie : vids) {
            for (Track track : movie.getTracks()) {
                if (track.getHandler().equals("soun")) {
                    audioTracks.add(track);
                }
                if (track.getHandler().equals("vide")) {
                    videoTracks.add(track);
                }
            }
        }
        Movie outputMovie = new Movie();
        if (audioTracks.size() > 0) {
            outputMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
        }
        if (videoTracks.size() > 0) {
            outputMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
        }

        Container out = new DefaultMp4Builder().build(outputMovie);

        // Opened read-write through a RandomAccessFile channel, which is closed in finally even
        // when writing fails.
        FileChannel fc1 = new RandomAccessFile(String.format(output), "rw").getChannel();
        try {
            out.writeContainer(fc1);
        } finally {
            fc1.close();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isKeyDown = false;
        // Acts only on the first back press (repeat count 0), like the back image. Every back
        // event returns true, so the default back handling never also runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {
                if (segments.size() > 0) {
                    discardAndFinish();
                } else {
                    releaseCamera();
                    finish();
                }
            }
            isKeyDown = true;
        } else {
            isKeyDown = super.dispatchKeyEvent(event);
        }
        return isKeyDown;
    }

    /**
     * Deletes every clip file but leaves the list as is. The activity finishes next and onPause
     * releases the camera.
     */
    private void discardAndFinish() {
        int size = segments.size();
        for (int i = 0; i < size; i++) {
            File file = new File(segments.get(i).getPath());
            if (file.exists()) {
                file.delete();
            }
        }
        finish();
    }

    @SuppressLint("NewApi")
    private void switchCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraFacing == 1) {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    if (cameraParameters != null) {
                        if (cameraParameters.getFlashMode() != null
                                && cameraParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                        if (camera != null) {
                            camera.setParameters(cameraParameters);
                        }
                    }
                    releaseCamera();
                    try {
                        camera = Camera.open(i);
                        camera.setDisplayOrientation(90);
                        camera.lock();
                        cameraFacing = 0;
                        showPreview(surfaceHolder);
                        break;
                    } catch (Exception e) {
                        PermissionUtils.showAudioVideoPermissionDialog(SmallVideoRecorderActivity.this, new PermissionUtils.PermissionCallback() {
                            @Override
                            public void onDenied() {
                                SmallVideoRecorderActivity.this.finish();
                            }
                        });
                        break;
                    }
                }
            } else {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    releaseCamera();
                    try {
                        camera = Camera.open(i);
                        camera.setDisplayOrientation(90);
                        camera.lock();
                        cameraFacing = 1;
                        showPreview(surfaceHolder);
                        break;
                    } catch (Exception e) {
                        PermissionUtils.showAudioVideoPermissionDialog(SmallVideoRecorderActivity.this, new PermissionUtils.PermissionCallback() {
                            @Override
                            public void onDenied() {
                                SmallVideoRecorderActivity.this.finish();
                            }
                        });
                        break;
                    }
                }
            }
        }
    }

    /**
     * Needs loadProfile to have run, since the preview size and frame rate come from
     * camcorderProfile.
     */
    private void configureCameraParameters() {
        cameraParameters = camera.getParameters();
        cameraParameters.setPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
        cameraParameters.setPreviewFrameRate(camcorderProfile.videoFrameRate);
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        String whiteBalance = preferences.getString("pref_camera_whitebalance_key", Camera.Parameters.WHITE_BALANCE_AUTO);
        // White balance and colour effect come from preferences and are applied only if the camera
        // lists them. A null list means unsupported.
        if (containsValue(whiteBalance, cameraParameters.getSupportedWhiteBalance())) {
            cameraParameters.setWhiteBalance(whiteBalance);
        }
        // color effect
        String colorEffect = preferences.getString("pref_camera_coloreffect_key", Camera.Parameters.EFFECT_NONE);
        if (containsValue(colorEffect, cameraParameters.getSupportedColorEffects())) {
            cameraParameters.setColorEffect(colorEffect);
        }
        try {
            // If the camera rejects the set, for example over the preview size, the failure is
            // logged and the camera keeps its previous settings.
            camera.setParameters(cameraParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void startRecording() {
        try {
            recordControllerText.animate().scaleX(0.8f).scaleY(0.8f).setDuration(500).start();
            currentVideo = new VideoVO();
            recordId = UUID.randomUUID().toString();
            recordDir = AppPaths.getVideoDir() + recordId;
            File recordDirFile = new File(recordDir);
            if (!recordDirFile.exists()) {
                recordDirFile.mkdirs();
            }
            currentVideoPath = recordDir + File.separator + recordId + ".mp4";
            currentVideo.setPath(currentVideoPath);
            // The camera must be unlocked before MediaRecorder can use it. The sources must be set
            // before setProfile, which sets the output format and encoders.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Set sources
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);


            // Set a CamcorderProfile (requires API Level 8 or higher)
            mediaRecorder.setProfile(camcorderProfile);
            // Called after setProfile so that this size and the 1048576 bps bitrate override the
            // profile's values.
            mediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);

            mediaRecorder.setVideoEncodingBitRate(1048576);//1M码率

            // Caps each clip file at 6000 ms. The info listener that receives that notice does
            // nothing.
            mediaRecorder.setMaxDuration(6000);
            mediaRecorder.setOutputFile(currentVideoPath);
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Writes rotation metadata so playback matches the portrait preview: 90 degrees
                // for the rear camera, 270 for the front.
                if (cameraFacing == 1) {
                    mediaRecorder.setOrientationHint(90);
                } else if (cameraFacing == 0) {
                    mediaRecorder.setOrientationHint(270);
                }
            }

            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder arg0, int arg1, int arg2) {
                }
            });
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder arg0, int arg1, int arg2) {
                    PermissionUtils.showAudioVideoPermissionDialog(SmallVideoRecorderActivity.this, new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onDenied() {
                            SmallVideoRecorderActivity.this.finish();
                        }
                    });
                }
            });
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // currentVideo already exists, so the release still stores it. If the recorder was
            // created, its stop then throws and onRecordTooShort removes that clip and its
            // markers.
            resetRecorderAfterFailure();
            PermissionUtils.showAudioVideoPermissionDialog(SmallVideoRecorderActivity.this, new PermissionUtils.PermissionCallback() {
                @Override
                public void onDenied() {
                    SmallVideoRecorderActivity.this.finish();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            resetRecorderAfterFailure();
            PermissionUtils.showAudioVideoPermissionDialog(SmallVideoRecorderActivity.this, new PermissionUtils.PermissionCallback() {
                @Override
                public void onDenied() {
                    SmallVideoRecorderActivity.this.finish();
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
            resetRecorderAfterFailure();
            PermissionUtils.showAudioVideoPermissionDialog(SmallVideoRecorderActivity.this, new PermissionUtils.PermissionCallback() {
                @Override
                public void onDenied() {
                    SmallVideoRecorderActivity.this.finish();
                }
            });
        }
    }

    /**
     * reset returns the recorder to idle and lock takes the camera back from it. Runtime errors
     * are only logged.
     */
    private void resetRecorderAfterFailure() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.reset();
            }
            if (camera != null) {
                camera.lock();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void stopRecording() {
        recordControllerText.animate().scaleX(1f).scaleY(1f).setDuration(500).start();
        // The clip is stored with its time and facing before the recorder stops, so a failed stop
        // can still find and remove it.
        if (currentVideo != null) {
            if (segments.size() > 0) {
                currentVideo.setTime(segmentTime);
            } else {
                currentVideo.setTime(segmentTime);
            }
            currentVideo.setCameraPosition(cameraFacing);
            segments.add(currentVideo);
        }

        if (mediaRecorder != null) {
            try {
                // Listeners are cleared first so stopping cannot trigger the error dialog.
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                // MediaRecorder.stop throws a RuntimeException when no valid data has been
                // recorded. The catch treats that as a clip that was too short.
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                // Checks the running total, not this clip. For example, 1500 then 300 gives 1800
                // and the short clip is kept, but a first clip of 600 is removed.
                if (totalRecordedTime < 1000) {
                    onRecordTooShort();
                }
            } catch (Exception e) {
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                onRecordTooShort();
            }
        }
    }

    /**
     * Rolls back the newest clip: removes its bar and gap, deletes its file, subtracts its time
     * and drops it from the list. When the list becomes empty, the initial UI returns and
     * recording is cleared, so the next controller press records again.
     */
    private void onRecordTooShort() {
        Toast.makeText(this.getActivity(), "录制视频最少1秒", Toast.LENGTH_SHORT).show();
        if (seekbarLayout.getChildCount() > 1) {
            seekbarLayout.removeViewAt(seekbarLayout.getChildCount() - 1);
            seekbarLayout.removeViewAt(seekbarLayout.getChildCount() - 1);
        }
        if (segments.size() > 0) {
            for (int i = 0; i < segments.size(); i++) {
                File file = new File(segments.get(segments.size() - 1).getPath());
                if (file.exists()) {
                    file.delete();
                }
            }
            totalRecordedTime = totalRecordedTime - segments.get(segments.size() - 1).getTime();
            if (totalRecordedTime < 1000) {
                canFinish = false;
            }
            segments.remove(segments.size() - 1);
            if (segments.size() <= 0) {
                deleteImg.setVisibility(View.GONE);
                enterText.setVisibility(View.GONE);
                rightImg.setVisibility(View.VISIBLE);
                recordControllerText.setText("按住拍");
                recording = false;
            }
        }

    }

    private static boolean containsValue(String value, List<String> list) {
        // A null list, meaning the camera does not support the feature, counts as not found.
        return list != null && list.indexOf(value) >= 0;
    }

    public static boolean isHighQuality(String prefValue) {
        // True for the "youtube" and "high" preference values only.
        return "youtube".equals(prefValue) || "high".equals(prefValue);
    }

    private Handler handler = new Handler();

    /**
     * Kept separate from handler so that removeCallbacksAndMessages(null) clears the hold check
     * without stopping the blink.
     */
    private Handler holdHandler = new Handler();

    /**
     * Toggles the indicator's visibility every 500 ms by reposting itself.
     */
    private Runnable blinkTask = new Runnable() {

        @Override
        public void run() {
            if (timeStartImg.isShown()) {
                timeStartImg.setVisibility(View.GONE);
            } else {
                timeStartImg.setVisibility(View.VISIBLE);
            }
            handler.postDelayed(blinkTask, 500);
        }
    };

    /**
     * Adds a 1 dp bar as the last strip child. onTick widens it while recording.
     */
    private void addMarker() {
        ImageView marker = new ImageView(getActivity());
        marker.setBackgroundColor(getResources().getColor(R.color.ff1f8fe4));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(com.neusoft.libuicustom.utils.DisplayUtils.dip2px(getActivity(), 1), LinearLayout.LayoutParams.MATCH_PARENT);
        marker.setLayoutParams(param);
        seekbarLayout.addView(marker);
    }

    /**
     * Adds a 2 dp black separator. After it, the clip's bar sits at childCount - 2.
     */
    private void addGapMarker() {
        ImageView marker = new ImageView(getActivity());
        marker.setBackgroundColor(Color.BLACK);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(com.neusoft.libuicustom.utils.DisplayUtils.dip2px(getActivity(), 2), LinearLayout.LayoutParams.MATCH_PARENT);
        marker.setLayoutParams(param);
        seekbarLayout.addView(marker);
    }

    /**
     * Ticks every 50 ms over the remaining budget. onFinish does nothing, so recording stops only
     * through a touch release.
     */
    private class RecordTimer extends CountDownTimer {

        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // The timer started at 30000 - total, so elapsed time is the start value minus what
            // remains. For example, total 4000 and 24500 remaining gives 1500 ms.
            segmentTime = (int) (30000 - millisUntilFinished - totalRecordedTime);

            // Enables enter once earlier clips total over 1000 ms, or when the first clip alone
            // passes 1000 ms.
            if ((totalRecordedTime > 0 && totalRecordedTime > 1000) || (totalRecordedTime == 0 && segmentTime > 1000)) {
                enterText.setEnabled(true);
            }
            if (seekbarLayout.getChildCount() > 0) {
                ImageView timeEffective = (ImageView) seekbarLayout.getChildAt(seekbarLayout.getChildCount() - 1);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) timeEffective.getLayoutParams();
                // With a 1080 px screen, 1500 ms gives 1.5 * 180 + 1 = 271 px.
                params.width = (int) (segmentTime / 1000f * (screenWidth / 6)) + 1;// 对应的增长length设置
                timeEffective.setLayoutParams(params);
            }
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        showPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released with the surface. A reopened camera needs a new surface or
        // onResume to show its preview.
        releaseCamera();
    }

    private void showPreview(SurfaceHolder holder) {
        try {
            // let holder as a preview of camera
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                // Only the rear camera gets continuous-video focus, and only if some supported
                // mode contains that name.
                if (cameraFacing == 1) {
                    Camera.Parameters parameters = camera.getParameters();
                    List<String> focusModes = parameters.getSupportedFocusModes();
                    if (focusModes != null) {
                        for (String mode : focusModes) {
                            if (mode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                // 开启自动聚焦
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            }
                        }
                    }
                    camera.setParameters(parameters);
                }
                // start preview
                camera.startPreview();
            }
        } catch (IOException e) {
        }
    }

    private void releaseCamera() {
        // Clears the callback, stops the preview, then releases and nulls the camera. After the
        // first call, repeated calls do nothing.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
