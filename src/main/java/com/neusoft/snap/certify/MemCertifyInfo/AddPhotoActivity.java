/*
 * Keeps a list of uploaded photos in a three-column grid and returns that list to the caller. The
 * starting list comes from the ADD_PHOTO extra. The add button opens an ImageSourceDialogFragment
 * that receives this activity's results and reports a local file path through onPathResult. Each
 * path is uploaded, and on success an ImageVO is appended. The adapter reports deletions through
 * onDelete. Both title-bar buttons and the back key return the current list under ADD_PHOTO with
 * RESULT_OK.
 */
package com.neusoft.snap.certify.MemCertifyInfo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.snap.base.SnapBaseActivity;
import com.neusoft.snap.nanjingwenlian.commontab.TempImageConfig;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.ImageSourceDialogFragment;
import com.neusoft.snap.vo.ImageVO;

import java.io.File;
import java.util.ArrayList;

public class AddPhotoActivity extends SnapBaseActivity implements
		AddPhotoAdapter.OnDeleteListener, TempImageConfig.PathCallback {

	private SnapTitleBar titleBar;
	private RecyclerView recyclerView;
	private Button addButton;
	private ArrayList<ImageVO> photos;
	private AddPhotoAdapter photoAdapter;
	private ImageSourceDialogFragment photoDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_photo);
		initViews();
		setListeners();
		initData(savedInstanceState);
	}

	public void initData(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// When the extra is missing or empty, a fresh list is created and the adapter keeps its
		// initial contents.
		photos = (ArrayList) intent.getSerializableExtra("ADD_PHOTO");
		if (photos != null && !photos.isEmpty()) {
			photoAdapter.setImages(photos);
		} else {
			photos = new ArrayList<>();
		}
	}

	public void initViews() {
		titleBar = findViewById(R.id.add_photo_title_bar);
		addButton = findViewById(R.id.add_photo_btn);
		recyclerView = findViewById(R.id.add_photo_recycler);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
		recyclerView.setLayoutManager(gridLayoutManager);
		photoAdapter = new AddPhotoAdapter(this);
		photoAdapter.setOnDeleteListener(this);
		recyclerView.setAdapter(photoAdapter);
		photoDialog = new ImageSourceDialogFragment();
		// Multiple selection is allowed and cropping is off.
		photoDialog.setSingleMode(false);
		photoDialog.setCropEnabled(false);
		photoDialog.setCallback(this);
	}

	public void setListeners() {
		titleBar.setLeftLayoutClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("ADD_PHOTO", photos);
				AddPhotoActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});
		titleBar.setRightLayoutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("ADD_PHOTO", photos);
				AddPhotoActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeated taps would otherwise try to add the same fragment instance a second
				// time.
				if (!photoDialog.isAdded()) {
					photoDialog.show(getSupportFragmentManager(),
							"change_photo");
				}
			}
		});
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera and gallery results go to the dialog, which turns them into a path and calls
		// onPathResult.
		photoDialog.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 相机或者相册中获取了照片
	 */
	@Override
	public void onPathResult(String path) {
		photoDialog.dismissAllowingStateLoss();
		// Without a network the picked path is dropped and nothing is uploaded.
		if (!NetworkUtils.isNetworkAvailable()) {
			ToastUtils.showToast(this, getString(R.string.network_error));
			return;
		}
		ImageUtils2.UploadCallback callback = new ImageUtils2.UploadCallback() {

			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(String imgUrl) {
				hideLoading();
				ImageVO image = new ImageVO();
				// The imageId holds the URL returned by the upload, and url keeps the local file
				// path.
				image.setImageId(imgUrl);
				image.setUrl(path);
				photos.add(image);
				// Passing the whole list after each change keeps adapter positions aligned with
				// photos, which onDelete relies on.
				photoAdapter.setImages(photos);
			}

			@Override
			public void onFailure(String msg) {
				// A failed upload adds nothing and shows no message.
				hideLoading();
			}

			@Override
			public void onFinish() {

			}
		};
		ImageUtils2
				.uploadAvatar(new File(path), callback);
	}

	@Override
	public void onDelete(int position) {
		// The position is the adapter index, which equals the index in photos because the adapter
		// is always given this list.
		photos.remove(position);
		photoAdapter.setImages(photos);
	}


	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity.
		Intent intent = new Intent();
		intent.putExtra("ADD_PHOTO", photos);
		AddPhotoActivity.this.setResult(RESULT_OK, intent);
		super.onBackPressed();
	}
}
