/*
 * Checks for a newer app version and runs the install flow. checkVersion sends the current
 * version, device and user details to "version/lastest". It treats a "version" object with a
 * non-blank downloadUri as an available update. With a callback, results go to the callback;
 * without one, a confirm dialog is shown, and confirming downloads the APK as snap.apk through a
 * DownloadTask. installApk then opens the Android package installer. The Activity given at
 * construction supplies strings, the dialog host, the UI thread and the install launch.
 */
package com.neusoft.nmaf.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.ToastUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class UpdateChecker {

	/**
	 * checkVersion calls onStart before the request, then one of onUpdateAvailable, onNoUpdate or
	 * onError from the response handling, and onFinished from the handler's finish notification.
	 */
	public static interface UpdateCallback {
		public void onStart();

		public void onError();

		public void onUpdateAvailable(String desc, String newVersion, String apkUrl);

		public void onNoUpdate();

		public void onFinished();
	}

	Activity activity;

	public Activity getActivity() {
		return activity;
	}

	public void onRelease() {
	}

	public UpdateChecker(Activity activity) {
		this.activity = activity;
	}

	/**
	 * shouldShowNoUpdateHint only matters when callback is null: it then shows a toast when no
	 * update is found.
	 */
	public void checkVersion(final boolean shouldShowNoUpdateHint, final UpdateCallback callback) {
		if (callback != null) {
			callback.onStart();
		}
		RequestParams params = new RequestParams();
		params.put("currentVersion", ClickUtils.getVersionName(getActivity()));
		params.put("deviceType", ClickUtils.getDeviceType());
		params.put("osVersion", ClickUtils.getOsVersion());
		params.put("mobileMode", ClickUtils.getMobileMode());
		params.put("userId", UserConfigManager.getInstance().getUserId4());
		ApiClient.getApi("version/lastest", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// Starts true and is cleared when the "version" object is absent or its
				// downloadUri is blank.
				boolean hasUpdate = true;
				Log.d("snap_im", "" + response);
				try {
					JSONObject version = JsonUtils.getJSONObject(response, "version");
					if (version != null) {
						String downloadUri = JsonUtils.getString(version, "downloadUri");
						String versionNum = JsonUtils.getString(version, "versionNum");
						String updateInfo = JsonUtils.getString(version, "updateInfo");
						if (StringUtils.isNotBlank(downloadUri)) {
							// desc starts empty, so the default message formatted with versionNum
							// is always used; any updateInfo is appended after a newline.
							String desc = "";
							if (StringUtils.isBlank(desc)) {
								desc = getActivity().getString(R.string.soft_update_default, versionNum);
							}
							if (!StringUtils.isBlank(updateInfo)) {
								desc += "\n" + updateInfo;
							}
							if (callback != null) {
								callback.onUpdateAvailable(desc, versionNum, downloadUri);
							} else {
								showUpdateDialog(desc, downloadUri, shouldShowNoUpdateHint);
							}
						} else {
							hasUpdate = false;
						}
					} else {
						hasUpdate = false;
					}
					if (!hasUpdate) {
						if (callback != null) {
							callback.onNoUpdate();
						} else if (shouldShowNoUpdateHint) {
							ToastUtils.showToast(getActivity(), R.string.soft_no_need_update);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onError();
					}
				}
			}

			@Override
			public void onFailure(Throwable e, String responseString) {
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onFinish() {
				if (callback != null) {
					callback.onFinished();
				}
			}
		});
	}

	/**
	 * Created once and reused; each show replaces the message and confirm listener, so only the
	 * latest URL is downloaded.
	 */
	com.neusoft.libuicustom.ConfirmDialog updateDialog = null;

	public void showUpdateDialog(final String info, final String apkUrl, final boolean shouldShowNoUpdateHint) {
		// Posts the dialog work onto the activity's UI thread, whatever thread the caller is on.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (updateDialog == null) {
					updateDialog = new com.neusoft.libuicustom.ConfirmDialog(getActivity());
					updateDialog.setTitle(R.string.soft_update_title);
					// Not cancelable, so the user cannot dismiss it with the back key.
					updateDialog.setCancelable(false);
				}
				updateDialog.setMessage(info);
				updateDialog.setOnConfirmListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						downloadApk(apkUrl);
					}
				});
				updateDialog.show();
			}
		});
	}

	/**
	 * Built on the first confirm and reused afterwards, so the URL and settings from that first
	 * call stay in effect for later downloads.
	 */
	DownloadTask downloader;

	private void downloadApk(String apkUrl) {
		if (downloader == null) {
			// The update-loading flag is raised before the download and lowered in both the
			// success and the error callbacks.
			UserConfigManager.getInstance().setUpdateLoading(true);
			DownloadCallback callback = new DownloadCallback() {
				@Override
				public void onSuccess(File file) {
					UserConfigManager.getInstance().setUpdateLoading(false);
					UpdateChecker.this.installApk(file);
				}

				@Override
				public void onError(Exception e) {
					UserConfigManager.getInstance().setUpdateLoading(false);
					ToastUtils.showToast(getActivity(), "下载程序出错啦！");
				}
			};
			callback.setActivity(getActivity());
			callback.setDir(ClickUtils.getDownloadDir());
			callback.setFileName("snap.apk");
			// The download request is sent with an empty header map.
			callback.setHeaders(new HashMap<String, String>());
			callback.setUrl(apkUrl);
			callback.setTitle(getActivity().getString(R.string.soft_update_title_download));
			downloader = new DownloadTask(callback);
		}
		downloader.startDownload();
	}

	public void installApk(File file) {
		if (file.exists()) {
			Intent it = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the installer start as its own task.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Android 7.0+ requires a content URI instead of a file URI
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				it.setDataAndType(com.neusoft.androidlib.util.FileProviderUtils.getUriForFile(getActivity(), file),
						"application/vnd.android.package-archive");
				it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} else {
				it.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
			}
			getActivity().startActivity(it);
		}
	}
}
