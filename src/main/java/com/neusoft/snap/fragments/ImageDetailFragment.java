/*
 * Shows one chat image full screen with zoom, loading it through Universal Image Loader with
 * memory and disk caching. onCreateView reads the creation arguments and applies the secure-window
 * flag. It then wires the tap, long-press and original-image handlers and calls loadImage. The
 * load listener stores the decoded bitmap and the disk-cache path in fields that the long-press
 * dialog's save, share and QR actions read later. Those actions become reachable only after a load
 * succeeds, because imageLoaded is set only in onLoadingComplete. A receiver can switch to the
 * original image, which reloads through encodeFileName and records the switch on the message in
 * the database.
 */
package com.neusoft.snap.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.google.zxing.Result;
import com.neusoft.nmaf.util.FileUtils;
import com.neusoft.libuicustom.photoview.ImageZoomer;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.Analytics;
import com.neusoft.snap.utils.IntentHelper;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.MessageVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

public class ImageDetailFragment extends com.neusoft.nmaf.base.BaseFragment{
	private String url;
	/**
	 * Decoded image from the last successful load, null until then; saveImage and the QR decode in
	 * showOperateDialog read it.
	 */
	private Bitmap bitmap = null;
	private MessageVO message;
	/**
	 * Static, like isSend and isSecurity below, so each onCreateView call overwrites the value for
	 * every instance of this fragment; a value of 1 lets the original-image button appear.
	 */
	private static int outerFlag;
	private static boolean isSend;
	private static boolean isSecurity;
	private boolean imageLoaded=false;//图片是否已经加载



	/**
	 * Must be called before onCreateView runs, because both the original-button visibility and the
	 * choice between preview and original URL read this message; a null message hides the button
	 * and keeps the preview URL.
	 */
	public void setMessage(MessageVO message) {
		this.message = message;
	}

	/**
	 * Absolute path of the disk-cached file for the loaded image, set in onLoadingComplete;
	 * shareImage copies from it.
	 */
	private String localPath;

	/**
	 * 获得新的fragment实例
	 *
	 * @param imageUrl   图片路径
	 * @param haveOriginl   是否有原图按钮
	 * @param isSend 是否为发送方
	 * @param isSecurity 是否为保密
	 */
	public static ImageDetailFragment newInstance(String imageUrl,
												  int haveOriginl, boolean isSend, boolean isSecurity) {
		// The values go into the arguments bundle, so Android restores them when it re-creates the
		// fragment; these keys must match the reads in onCreateView.
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		args.putString("url", imageUrl);
		args.putInt("haveOriginl", haveOriginl);
		args.putBoolean("isSend", isSend);
		args.putBoolean("isSecurity", isSecurity);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment,
				container, false);
		final ImageView mImageView = (ImageView) v.findViewById(R.id.image);
		final ImageZoomer imageZoomer = new ImageZoomer(mImageView);
		final ProgressBar progressBar = (ProgressBar) v
				.findViewById(R.id.loading);
		final TextView originalView = (TextView) v
				.findViewById(R.id.large_img_original);
		//设置图片显示选项
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(
				R.color.black).showImageForEmptyUri(R.drawable.msg_image_default)
				.showImageOnFail(R.drawable.msg_image_default).cacheInMemory(true).cacheOnDisk(true)
				.build();
		//获取参数
		isSecurity = getArguments().getBoolean("isSecurity");
		// Missing arguments fall back to no URL, flag 0 and sender mode; sender mode skips the
		// visibility block below, so the original button keeps its layout state.
		url = getArguments() != null ? getArguments().getString("url") : null;
		outerFlag = getArguments() != null ? getArguments().getInt("haveOriginl") : 0;
		isSend = getArguments() != null ? getArguments().getBoolean("isSend") : true;
		//接收方根据是否有原图决定是否显示原图按钮
		if (!isSend) {
			// Example: a receiver with outerFlag 1 and a message in record state 0 sees the
			// button; in state 1 the original was already requested, so the button is hidden.
			originalView
					.setVisibility((outerFlag == 1 && message != null && message.getRecordState() == 0) ? View.VISIBLE
							: View.GONE);
		}
		// FLAG_SECURE keeps the window content out of screenshots and non-secure displays. It is
		// cleared in the other branch because the flag belongs to the hosting activity's window
		// and would otherwise stay set from an earlier secure image.
		if (isSecurity){
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}else {
            getActivity().getWindow().clearFlags((WindowManager.LayoutParams.FLAG_SECURE));

		}

		imageZoomer.setTapListener(new ImageZoomer.OnTapListener() {
			//单击点击事件
			@Override
			public void onTap(View view, float v, float v1) {
				// A single tap closes the whole viewer activity, not just this page.
				getActivity().finish();
			}

			@Override
			public void onOutsideTap() {

			}
		});
		//长按时候显示选项（扫一扫，分享和保存图片）
		if (getArguments().getBoolean("isSecurity") == false){
			imageZoomer.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (getActivity() == null) {
						return false;
					}
				// A long-press does nothing until a load has succeeded, so bitmap and localPath
				// are set before the dialog's actions can read them; returning false leaves the
				// event unconsumed.
				if(imageLoaded)
					showOperateDialog();
					return false;
				}
			});
		}
		originalView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the button first so it cannot start a second original load. It then
				// reloads from the original-image URL and marks the message as state 1, both in
				// memory and through updateVoiceState, so reopening the image goes straight to the
				// original.
				originalView.setVisibility(View.GONE);
				loadImage(encodeFileName(url), mImageView, progressBar,
						imageZoomer, options);
				if (message != null){
					message.setRecordState(1);
					SnapDBManager.getInstance(getActivity()).updateVoiceState(message.getBothId(),message.getMid());
				}
			}
		});
		//对图片文件名作新的Url的编码
		if (message != null && message.getRecordState() == 1){
			url = encodeFileName(url);
		}
		//加载图片
		loadImage(url, mImageView, progressBar, imageZoomer, options);
		return v;
	}

	@Override
	public void onDestroy() {
		// Runs before super.onDestroy() and sets the field to null. The bitmap belongs to the
		// image loader's memory cache, so it is not recycled here.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap = null;
		}
		System.gc();
		super.onDestroy();
	}

	public void showOperateDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.long_click_style);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_image_operate);
		//分享，保存，转发，二维码
		final TextView saveView = (TextView) dialog
				.findViewById(R.id.image_operate_save);
		final TextView shareView = (TextView) dialog
				.findViewById(R.id.image_operate_share);
		final TextView forwardView = (TextView) dialog
				.findViewById(R.id.image_operate_forward);
		final TextView qrCodeView = (TextView) dialog.findViewById(R.id.image_operate_qrcode);

		shareView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				shareImage();
			}
		});


		saveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				saveImage();
			}
		});

		// The forward entry is always hidden, and its listener only dismisses the dialog.
		forwardView.setVisibility(View.GONE);
		forwardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//忽略
			}
		});


		// The dialog is shown before the QR decode, which runs on the bitmap on this same thread;
		// the QR entry's visibility is set once decoding returns.
		dialog.show();
		try {
			// A non-null result shows the QR entry and passes the decoded text to IntentHelper on
			// click. A null result hides the entry, and a decoding exception is only printed.
			final Result result = ImageUtils2.decodeQrCode(bitmap);
			if (result != null) {
				qrCodeView.setVisibility(View.VISIBLE);
				qrCodeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog != null) {
							dialog.dismiss();
						}
						IntentHelper.handleScanResult(getActivity(), result.toString());
					}
				});
			} else {
				qrCodeView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * 保存图片
	 */
	private void saveImage() {
		// Does nothing when no image has loaded. The analytics event is recorded right after the
		// save call returns, whatever the callback later reports.
		if (bitmap != null) {

			ImageUtils2.saveBitmapToAlbum(getActivity(), bitmap, new ImCallback() {
				@Override
				public void onSuccess(Object o) {
					String path = AppPaths.getImageDir().getAbsolutePath();
					ToastUtils.showToast(SnapApplication.appContext, "图片已保存至" +path +"文件夹");
				}

				@Override
				public void onFailure(int i, String s) {
					ToastUtils.showToast(SnapApplication.appContext, "图片保存失败");
				}
			});

			//统计埋点
			Analytics.recordEvent("DOWNLOAD_FILE");
		}
	}


	/**
	 * 分享图片
	 */
	private void shareImage() {
		try {
			// Copies the disk-cached file into the app image directory as temp plus its type, then
			// shares that copy. Example: a cached PNG becomes temp.png, and any earlier temp.png
			// is deleted first so the copy replaces it. If the copy fails nothing is shared, and
			// any exception is printed.
			File file = new File(AppPaths.getImageDir().getAbsolutePath());
			if (!file.exists()) {
				file.mkdirs();
			}
			File localFile = new File(localPath);
			String imageType = ImageUtils2.getImageType(localFile.getAbsolutePath());
			String fileName = "temp." + imageType;
			FileUtils.deleteFile(file.getAbsolutePath() + File.separator + fileName);
			if (FileUtils.copyFile(localFile, file.getAbsolutePath(), fileName)) {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.toUri(context, new File(file.getAbsolutePath(), fileName)));
				shareIntent.setType("image/*");
				startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.image_operate_share)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used for both the first load and the original-image reload; each time the listener updates
	 * the same progress bar, view and zoomer.
	 */
	private void loadImage(String imageUrl, final ImageView imageView,
			final ProgressBar progressBar, final ImageZoomer zoomer,
			DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(imageUrl, imageView, options, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				String message = null;
				switch (failReason.getType()) {
				case IO_ERROR:
					message = "下载错误";
					break;
				case DECODING_ERROR:
					message = "图片无法显示";
					break;
				case NETWORK_DENIED:
					message = "网络有问题，无法下载";
					break;
				case OUT_OF_MEMORY:
					message = "图片太大无法显示";
					break;
				case UNKNOWN:
					message = "未知的错误";
					break;
				default:
					break;
				}
				if (getActivity() != null) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
							.show();
				}

				// On failure the placeholder is shown and the zoomer is updated for the new
				// drawable; imageLoaded stays false, so long-press still does nothing.
				imageView.setImageResource(R.drawable.msg_image_default);
				zoomer.update();
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				imageLoaded=true;
				progressBar.setVisibility(View.GONE);
				ImageDetailFragment.this.bitmap = bitmap;
				// The disk cache is looked up with the same URI the loader was given; if nothing
				// is cached under it, localPath becomes null.
				File cachedFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
				localPath = cachedFile != null ? cachedFile.getAbsolutePath() : null;
				zoomer.update();
			}
		});
	}


	/**
	 * 对图片文件名作新的Url的编码
	 */
	private String encodeFileName(String url) {
		// Keeps only the last path segment. Example: "a/b/x.jpg" splits into a, b and x.jpg, so
		// x.jpg goes to ApiUrls.getOriginalImageUrl; String.split drops trailing empty parts, so
		// "a/b/" yields b.
		String[] split = url.split("/");
		String fileName = split[split.length - 1];
		return ApiUrls.getOriginalImageUrl(fileName);
	}
}
