/*
 * Lets the user pick an image from the camera or the gallery in a bottom-anchored dialog, and
 * reports the chosen file path through a TempImageConfig.PathCallback. The crop, single-mode,
 * count and callback setters are only read when a button is clicked or a result arrives, so they
 * must be set before then. The camera path asks for camera permission and captures into
 * TempImageConfig.TEMP_IMAGE_PATH under code 1101. When that result arrives, the file is either
 * returned directly or sent to cropping, whose result comes back under code 69. Gallery picks come
 * back under code 66.
 */
package com.neusoft.snap.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.utils.DialogUtils;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.snap.nanjingwenlian.commontab.TempImageConfig;
import com.neusoft.snap.utils.IntentHelper;
import com.neusoft.snap.utils.PermissionUtils;
import com.neusoft.snap.utils.StringResources;
import com.permission.runtime.request.PermissionGroups;
import com.permission.runtime.request.PermissionRequester;
import com.yongchun.library.view.ImageCropActivity;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.File;
import java.util.ArrayList;

public class ImageSourceDialogFragment extends DialogFragment implements View.OnClickListener {
    private Button cameraButton;
    private Button photoButton;
    /**
     * Set in onAttach and used to start the camera, cropper and selector; the null checks skip
     * those calls when no activity has been attached.
     */
    private Activity activity;
    private int cropWidth = 200, cropHeight = 200;
    private int maxSelectCount = 9;
    private boolean singleMode;

    private TempImageConfig.PathCallback callback;
    /**
     * When false, camera shots skip cropping and multi-mode gallery picks start with cropping off;
     * defaults to true.
     */
    private boolean cropEnabled = true;

    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    public void setCallback(TempImageConfig.PathCallback callback) {
        this.callback = callback;
    }

    public void setSingleMode(boolean singleMode) {
        this.singleMode = singleMode;
    }

    public void setMaxSelectCount(int maxSelectCount) {
        this.maxSelectCount = maxSelectCount;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.share_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.snap_select_img_layout, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        initViews(view);
        bindClickListeners();

        Window dialogWindow = dialog.getWindow();
        // getWindow can return null, hence the check; otherwise the window is pinned to the bottom
        // edge at full screen width.
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.BOTTOM;//显示在屏幕下方
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;//宽度填满屏幕
            dialogWindow.setAttributes(lp);
        }

        return dialog;
    }

    private void bindClickListeners() {
        cameraButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
    }

    private void initViews(View view) {
        cameraButton = (Button) view.findViewById(R.id.sele_img_camera_btn);
        photoButton = (Button) view.findViewById(R.id.sele_img_photo_btn);
    }

    public void setCropSize(int width, int height) {
        this.cropWidth = width;
        this.cropHeight = height;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only the low 16 bits are compared, so 1101 still matches when the support library
            // has packed a fragment index into the upper half of the request code; codes 69 and 66
            // below are compared exactly.
            if (requestCode%65536 == 1101) {
                if (!cropEnabled) {
                    if (callback != null) {
                        String path = TempImageConfig.TEMP_IMAGE_PATH;
                        // Compresses the captured file in place, reading and writing the same path
                        // at quality 100, before that path goes to the callback.
                        ImageUtils2.compressAndSaveFile(path, path, 100);
                        callback.onPathResult(path);
                    }
                    return;
                }
                if (activity != null) {
                    // The cropped file's path arrives later in this method under request code 69.
                    ImageCropActivity.startCrop(activity, TempImageConfig.TEMP_IMAGE_PATH);
                }
            } else if (requestCode == 69) {
                String outputUri = data.getStringExtra("outputPath");
                if(callback != null) {
                    callback.onPathResult(outputUri);
                }
            } else if (requestCode == 66) {
                // Only the first selected path is reported, even when several were allowed; a
                // missing or empty list reports nothing.
                ArrayList<String> outputList = data.getStringArrayListExtra("outputList");
                if (outputList != null && !outputList.isEmpty()) {
                    String outputUri = outputList.get(0);
                    if (callback != null) {
                        callback.onPathResult(outputUri);
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled capture is treated as a possible permission refusal, so the camera
            // permission dialog is shown and this dialog is closed.
            if (requestCode%65536 == 1101) {
                if (null != activity) {
                    PermissionUtils.showCameraPermissionDialog(activity);
                    // getFragmentManager is null once the fragment is detached, so the dismissal
                    // is only attempted while it is still attached.
                    if(getFragmentManager() != null) {
                        this.dismissAllowingStateLoss();
                    }

                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sele_img_camera_btn) {
            // 打开照相机拍照
            openCamera();
            PermissionUtils.lastClickTime = System.currentTimeMillis();
        } else if (v.getId() == R.id.sele_img_photo_btn) {
            if (activity != null) {
                // Multi mode passes 2 and the cropEnabled flag to the selector; single mode passes
                // 1 and always passes false as the last flag.
                if (!singleMode) {
                    ImageSelectorActivity.start(activity, maxSelectCount, 2, false, false, true, cropEnabled);
                } else {
                    ImageSelectorActivity.start(activity, maxSelectCount, 1, false, false, true, false);
                }
            }
        }

        // Every click, including one matching neither button, closes the dialog right after
        // starting the next screen.
        this.dismissAllowingStateLoss();
    }

    private void openCamera() {
        PermissionUtils.lastClickTime = System.currentTimeMillis();
       // onGranted captures into TEMP_IMAGE_PATH under code 1101, the same path and code
       // onActivityResult reads back. onDenied only shows the camera permission tip.
       PermissionRequester.with(getActivity()).permissions(PermissionGroups.CAMERA).request(new PermissionRequester.Callback() {
           @Override
           public void onGranted(int requestCode) {
               File outFile = new File(TempImageConfig.TEMP_IMAGE_PATH);
               IntentHelper.startCameraCapture(activity, outFile, 1101);
           }

           @Override
           public void onDenied(int requestCode) {
               if (null != activity) {
                   // A denial only shows the permission explanation; no capture starts and the
                   // callback is not called.
                   DialogUtils.showPermissionTip(activity, StringResources.getString(R.string.permission_camera_des), false);
               }
           }
       });
    }
}
