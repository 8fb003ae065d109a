/*
 * Shows one mail's detail screen. It fills the header from the serialized mail summary passed in
 * the intent, then fetches the HTML body and, when the summary flags attachments, the attachment
 * list over HTTP. Tapping an attachment stores its index in selectedIndex and opens a popup that
 * saves it to the net disk or downloads it; the download runs on a worker thread and reports to
 * messageHandler, which opens the file in a system viewer. A reply popup passes the body, summary
 * and attachments to the write screen, and onBackPressed returns dataLoaded and the list position
 * to the caller.
 */
package com.neusoft.snap.pingan.mail.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.pingan.mail.adapter.MailFileAdapter;
import com.neusoft.snap.pingan.mail.utils.MailUrls;
import com.neusoft.snap.pingan.mail.views.CommonHead;
import com.neusoft.snap.pingan.mail.vo.MailFileVo;
import com.neusoft.snap.pingan.mail.vo.ReceListVo;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮件详情,包括回复设置
 */
public class MailDetailActivity extends NmafFragmentActivity implements
		OnClickListener {
	private CommonHead headView;// 头部
	private TextView themeView;// 邮件主题
	private LinearLayout optionLayout;// 邮件附件操作按钮
	private TextView optionNumView;// 邮件附件数量
	/**
	 * Compact sender/time row; onClick swaps it with info2Layout so only one of the two is
	 * visible.
	 */
	private LinearLayout info1Layout;// 邮件信息-例行
	private TextView sender1View;// 邮件发送人1
	private TextView time1View;// 邮件时间1
	private TextView detailButton;// 邮件详情按钮
	private LinearLayout info2Layout;// 邮件信息-附加
	private TextView sender2View;// 邮件发送人2
	private TextView recipientView;// 邮件收件人
	private TextView copyView;// 邮件抄送人
	private TextView time2View;// 邮件时间2
	private TextView hideButton;// 隐藏详情按钮
	private WebView webView;// 邮件html内容

	private WebSettings webSettings;// webview设置
	private View mainView;
	private HorizontalListView fileListView;
	private MailFileAdapter attachmentAdapter;
	private ImageView replyButton;
	private ImageView chatButton;
	private PopupWindow replyPopup;
	private View replyPopupView;
	private PopupWindow downloadPopup;
	private View downloadPopupView;
	private TextView fileNameView;
	private TextView fileSizeView;
	private TextView fileTypeView;

	/**
	 * Written on item click and read by the popup buttons, the worker-thread download and
	 * messageHandler, which all act on the attachment at this index.
	 */
	private int selectedIndex = 0;// 选中的附件下标

	private int position = 0;// 数据在列表的下标
	/**
	 * Set true only when the detail request succeeds; returned to the caller as "isOk".
	 */
	private boolean dataLoaded = false;// 返回时,给前一页的返回值,判断值

	private String mailId;

	/**
	 * Values 2 and 3 select the sender content URL; 1 and 4 add sender fields to the chat intent.
	 */
	private int mailType;

	private ReceListVo mailVo = null;

	/**
	 * Stays null until the body loads, so a reply opened earlier passes null as "html".
	 */
	private String htmlContent = null;

	/**
	 * Filled only by loadAttachments; also handed to the adapter and to the write screen.
	 */
	private ArrayList<MailFileVo> attachments = new ArrayList<MailFileVo>();

	/**
	 * Value written into each loaded attachment's reply-file field.
	 */
	public static int ATTACH_SOURCE_MAIL = 0;// 邮件附件来源为邮件
	public static int ATTACH_SOURCE_PAN = 1;// 邮件附件来源为网盘

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede init, which looks up views from this layout.
		setContentView(R.layout.activity_mail_datail);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Anchor view for showing both popups centred on the screen.
		mainView = getWindow().getDecorView();
		Bundle bundle = getIntent().getExtras();
		// The extras must carry "vo"; its mail id drives both network requests.
		mailVo = (ReceListVo) bundle.getSerializable("vo");
		mailType = bundle.getInt("type");
		position = bundle.getInt("position");// 数据在列表的位置
		mailId = mailVo.getMailId();
		initViews();

		// Runs after initViews because the response callback writes into webView.
		loadMailDetail();

		// Without the attachment flag, downloadPopup stays null and the file list gets no adapter
		// or click listener.
		if (mailVo.getHasAttachment()) {
			initFileList();
			loadAttachments();
			initDownloadPopup();
		}

		// The reply popup is built for every mail, so onClick can show it without a null check.
		initReplyPopup();
	}

	/**
	 * 返回键
	 */
	@Override
	public void onBackPressed() {
		// The result code is always RESULT_OK; the caller tells outcomes apart by "isOk" and
		// "pos".
		Intent intent = new Intent();
		intent.putExtra("isOk", dataLoaded);
		intent.putExtra("pos", position);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void initViews() {
		headView = (CommonHead) findViewById(R.id.activity_mail_detail_head);
		headView.setLeftClick(new CommonHead.LeftClickListener() {

			@Override
			public void onLeftClick() {
				// The header's left button routes through onBackPressed so the same result reaches
				// the caller.
				onBackPressed();
			}
		});
		themeView = (TextView) findViewById(R.id.activity_mail_detail_theme);
		optionLayout = (LinearLayout) findViewById(R.id.activity_mail_detail_option_lin);
		optionNumView = (TextView) findViewById(R.id.activity_mail_detail_option_num);
		info1Layout = (LinearLayout) findViewById(R.id.activity_mail_detail_info1);
		sender1View = (TextView) findViewById(R.id.activity_mail_detail_sender1);
		time1View = (TextView) findViewById(R.id.activity_mail_detail_time1);
		detailButton = (TextView) findViewById(R.id.activity_mail_detail_detail);
		info2Layout = (LinearLayout) findViewById(R.id.activity_mail_detail_info2);
		sender2View = (TextView) findViewById(R.id.activity_mail_detail_sender2);
		recipientView = (TextView) findViewById(R.id.activity_mail_detail_rece);
		copyView = (TextView) findViewById(R.id.activity_mail_detail_copy);
		hideButton = (TextView) findViewById(R.id.activity_mail_detail_hide);
		time2View = (TextView) findViewById(R.id.activity_mail_detail_time2);
		webView = (WebView) findViewById(R.id.activity_mail_detail_webview);
		initWebView();
		fileListView = (HorizontalListView) findViewById(R.id.activity_mail_detail_file_lv);
		replyButton = (ImageView) findViewById(R.id.activity_mail_detail_reply);
		chatButton = (ImageView) findViewById(R.id.activity_mail_detail_chat);

		detailButton.setOnClickListener(this);
		hideButton.setOnClickListener(this);
		replyButton.setOnClickListener(this);
		chatButton.setOnClickListener(this);

		// 设置原有邮件已有的内容
		themeView.setText(mailVo.getTitle());
		// The count shown comes from the summary, not from the loaded attachment list.
		if (mailVo.getHasAttachment()) {
			optionLayout.setVisibility(View.VISIBLE);
			optionNumView.setText(String.valueOf(mailVo.getAttachmentNum()));
		}
		sender1View.setText(mailVo.getFromName());
		sender2View.setText(mailVo.getFromName());
		time1View.setText(mailVo.getSendTime());
		time2View.setText(mailVo.getSendTime());
		copyView.setText(mailVo.getCcName());
		recipientView.setText(mailVo.getToName());
	}

	private void initFileList() {
		fileListView = (HorizontalListView) findViewById(R.id.activity_mail_detail_file_lv);
		// The adapter receives the same attachments list that loadAttachments later appends to.
		attachmentAdapter = new MailFileAdapter(this, attachments, 1);
		fileListView.setAdapter(attachmentAdapter);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This parameter shadows the field position; only selectedIndex changes, so the
				// list position returned on back is untouched.
				MailFileVo vo = attachments.get(position);
				selectedIndex = position;
				// The window is dimmed after showing; the dismiss listener restores it, however
				// the popup closes.
				downloadPopup.showAtLocation(mainView, Gravity.CENTER, 0, 0);
				setBackgroundDimmed(true);
				fileNameView.setText("名称:" + vo.getTitle());
				fileSizeView.setText("大小:" + vo.getAttSize());
				fileTypeView.setText("类型:" + vo.getAttType());
			}

		});
	}

	/**
	 * 文件下载弹窗
	 */
	private void initDownloadPopup() {
		downloadPopupView = getLayoutInflater().inflate(
				R.layout.pop_mail_down_file, null);
		// Created focusable, then setFocusable(false) clears that, so touches outside the popup
		// reach the activity, where onTouchEvent dismisses it.
		downloadPopup = new PopupWindow(downloadPopupView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		setDismissListener(downloadPopup);
		downloadPopup.setFocusable(false);
		fileNameView = (TextView) downloadPopupView
				.findViewById(R.id.pop_mail_down_file_name);
		fileSizeView = (TextView) downloadPopupView
				.findViewById(R.id.pop_mail_down_file_size);
		fileTypeView = (TextView) downloadPopupView
				.findViewById(R.id.pop_mail_down_file_type);
		downloadPopupView.findViewById(R.id.pop_mail_down_file_cancel)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						downloadPopup.dismiss();
					}
				});
		downloadPopupView.findViewById(R.id.pop_mail_down_file_pan)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						downloadPopup.dismiss();
						saveToNetDisk();
					}
				});
		downloadPopupView.findViewById(R.id.pop_mail_down_file_down)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						downloadPopup.dismiss();
						// Name built as title + "." + type, e.g. "report" and "pdf" give
						// "report.pdf"; downloadFile and messageHandler use the same formula, so
						// all three must stay in step for the existence check and the open path to
						// agree.
						String fileName = attachments.get(selectedIndex)
								.getTitle()
								+ "."
								+ attachments.get(selectedIndex).getAttType();
						Log.e("下载文件", "文件名:" + fileName);
						// A file with exactly this name already in the download directory is
						// opened directly instead of being downloaded again.
						if (!isFileDownloaded(fileName)) {
							// The non-cancelable loading view is hidden only by messageHandler,
							// which downloadFile posts to from its finally block on every outcome.
							showLoadingCanNotCelable();
							// Network and file I/O run off the main thread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									downloadFile();
								}
							}).start();
						} else {
							Log.e("在sd卡找到该文件", AppPaths.getDownloadDir() + fileName);
							openFile(AppPaths.getDownloadDir() + "/" + fileName);
						}
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity closes whichever popup is open; each dismissal also
		// restores the window alpha.
		if (downloadPopup != null && downloadPopup.isShowing()) {
			downloadPopup.dismiss();
		}
		if (replyPopup != null && replyPopup.isShowing()) {
			replyPopup.dismiss();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 设置background变暗
	 */
	private void setBackgroundDimmed(boolean dimmed) {
		// Changes the alpha of the whole activity window: 0.4 while a popup is open, 1.0
		// afterwards.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (dimmed) {
			lp.alpha = 0.4f;
			getWindow().setAttributes(lp);
		} else {
			lp.alpha = 1.0f;
			getWindow().setAttributes(lp);
		}
	}

	/**
	 * 设置弹窗消失监听,恢复background透明度
	 */
	private void setDismissListener(PopupWindow popup) {
		// Both popups register this, so closing by button or by an outside touch restores full
		// brightness.
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setBackgroundDimmed(false);
			}
		});
	}

	/**
	 * 回复弹窗
	 */
	private void initReplyPopup() {
		replyPopupView = getLayoutInflater().inflate(R.layout.pop_mail_reply,
				null);
		replyPopup = new PopupWindow(replyPopupView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		setDismissListener(replyPopup);
		replyPopup.setFocusable(false);
		replyPopupView.findViewById(R.id.pop_mail_reply_reply)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						replyPopup.dismiss();
						// Type 1 comes from this button and type 2 from the next; the write screen
						// receives it as "mailType".
						openWriteActivity(1);
					}
				});
		replyPopupView.findViewById(R.id.pop_mail_reply_repeat)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						replyPopup.dismiss();
						openWriteActivity(2);
					}
				});
	}

	/**
	 * 
	 * @param type
	 *            打开写邮件页面类型
	 */
	private void openWriteActivity(int type) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// 原邮件的html内容
		bundle.putString("html", htmlContent);
		bundle.putInt("mailType", type);
		bundle.putSerializable("vo", mailVo);
		// putParcelableArrayList needs MailFileVo to be Parcelable for this to compile.
		bundle.putParcelableArrayList("list", attachments);
		intent.putExtras(bundle);
		intent.setClass(MailDetailActivity.this, MailWriteActivity.class);
		startActivity(intent);
	}

	// 初始化webview
	private void initWebView() {
		webSettings = webView.getSettings();

		// JavaScript stays off; the mail body is loaded as plain HTML data.
		webSettings.setJavaScriptEnabled(false);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");

		webSettings.setSupportZoom(true);// 支持缩放
		// 显示页面缩放控件
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(true);
		}
		webSettings.setDomStorageEnabled(true);// 开启Dom缓存

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

			}

		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The loading view follows the page lifecycle and is hidden again in
				// onPageFinished.
				showLoading();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideLoading();
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL error cancels that load, so resources served with an invalid certificate
				// are not shown.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links tapped in the mail body load in this WebView; returning true marks the URL
				// as handled here.
				view.loadUrl(url);
				return true;
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_mail_detail_detail:
			info1Layout.setVisibility(View.GONE);
			info2Layout.setVisibility(View.VISIBLE);
			break;
		case R.id.activity_mail_detail_hide:
			info1Layout.setVisibility(View.VISIBLE);
			info2Layout.setVisibility(View.GONE);
			break;
		case R.id.activity_mail_detail_reply:
			// replyPopup is never null here because init always builds it.
			replyPopup.showAtLocation(mainView, Gravity.CENTER, 0, 0);
			setBackgroundDimmed(true);
			break;
		case R.id.activity_mail_detail_chat:
			Intent intent = new Intent();
			intent.putExtra("type", mailType);
			// Only types 1 and 4 send sender name and id; recipient and cc fields are sent for
			// every type.
			if (mailType == 1 || mailType == 4) {
				intent.putExtra("fromName", mailVo.getFromName());
				intent.putExtra("fromId", mailVo.getFromUserId());
			}
			intent.putExtra("toName", mailVo.getToName());
			intent.putExtra("toId", mailVo.getToUserId());
			intent.putExtra("ccName", mailVo.getCcName());
			intent.putExtra("ccId", mailVo.getCcUserId());
			intent.setClass(MailDetailActivity.this, MailChatListActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void loadMailDetail() {
		RequestParams params = new RequestParams();
		params.put("mailId", mailId);
		String url = MailUrls.receiverContentUrl;
		// Types 2 and 3 post to the sender URL with the current user's id; every other type posts
		// only mailId to the receiver URL.
		if (mailType == 2 || mailType == 3) {
			url = MailUrls.senderContentUrl;
			params.put("userId", UserConfigManager.getInstance().getUserId4());
		}
		Log.e("邮件详情", url + "?" + params.toString());
		ApiClient.postWithTenant(url, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				Log.e("邮件详情返回的数据", response.toString());
				try {
					if (MailUrls.isZero(response.getString("retcode"))) {
						// 成功获取到邮件详情,返回时告知上一页
						dataLoaded = true;

						// JSONArray.toString yields escaped JSON text, e.g. ["<p>Hi<\/p>\r\n"]
						// with literal backslashes. A length of 4 or less ("[]" or [""]) skips
						// loading. Cutting 2 chars from each end gives <p>Hi<\/p>\r\n; the next
						// step turns \/ into /, and removing the \r and \n escapes leaves
						// <p>Hi</p>. Doubled escapes (\\n, \\r) are turned into real line breaks
						// first; if the single-escape removals ran first, they would consume the
						// trailing \n and leave a stray backslash.
						String temp = response.getJSONArray("data").toString();
						// 去掉无意义换行,不去掉css不生效
						if (temp.length() > 4) {
							// 去掉首尾的 [" 与 "]
							temp = temp.substring(2, temp.length() - 2);
							temp = temp.replaceAll("\\\\/", "/");
							temp = temp.replaceAll("\\\\\\\\n", "\n");
							temp = temp.replaceAll("\\\\\\\\r", "\r");
							temp = temp.replaceAll("\\\\r", "");
							temp = temp.replaceAll("\\\\n", "");
							temp = temp.replaceAll("\\\\t", "");
							htmlContent = temp;
							// A null base URL means relative links in the body have no base to
							// resolve against.
							webView.loadDataWithBaseURL(null, htmlContent,
									"text/html", "UTF-8", null);
						}
					} else {
						// A non-zero retcode shows the server message and leaves dataLoaded false.
						ToastUtils.showToast(MailDetailActivity.this,
								response.getString("retmsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.showToast(MailDetailActivity.this, "邮件详情加载失败");
				}
			}

			@Override
			public void onFailure(Throwable t, String responseText) {
				super.onFailure(t, responseText);
			}

		});
	}

	private void loadAttachments() {
		RequestParams params = new RequestParams();
		params.put("mailId", mailId);
		ApiClient.postWithTenant(MailUrls.attachmentListUrl, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				Log.e("邮件附件返回的数据", response.toString());
				try {
					if (MailUrls.isZero(response.getString("retcode"))) {
						// A zero attachmentNum leaves the list empty and hidden even on success.
						if (response.getInt("attachmentNum") > 0) {
							JSONArray array = response.getJSONArray("data");
							for (int i = 0; i < array.length(); i++) {
								JSONObject temp = array.getJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								MailFileVo vo = new MailFileVo();
								vo.setId(temp.getString("id"));
								vo.setMailId(temp.getString("mailId"));
								vo.setTitle(temp.getString("attName"));
								vo.setAttSize(temp.getString("attSize"));
								vo.setAttType(temp.getString("attType"));
								vo.setSource(temp.getString("source"));
								vo.setPanUrl(temp.getString("panUrl"));
								// Each loaded entry is marked as coming from the mail rather than
								// the net disk.
								vo.setReplyFile(ATTACH_SOURCE_MAIL);// 修改该字段为来自邮件附件
								vo.setType(1);
								attachments.add(vo);
							}
							Log.e("附件数据", attachments.size() + "");
							// The adapter is notified and the list shown only after the whole
							// array is added; on a JSONException the catch still notifies, so the
							// entries added before the failure reach the adapter.
							attachmentAdapter.notifyDataSetChanged();
							fileListView.setVisibility(View.VISIBLE);
						}
					} else {
						ToastUtils.showToast(MailDetailActivity.this,
								response.getString("retmsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					attachmentAdapter.notifyDataSetChanged();
					ToastUtils.showToast(MailDetailActivity.this, "附件列表加载失败");
				}
			}

			@Override
			public void onFailure(Throwable t, String responseText) {
				super.onFailure(t, responseText);
			}

		});
	}

	/**
	 * Collects the regular files in the download directory and scans them for an exact name match;
	 * directories are ignored.
	 */
	private Boolean isFileDownloaded(String fileName) {
		List<File> filelist = new ArrayList<File>();
		File[] files = AppPaths.getDownloadDir().listFiles();
		for (File f : files)
			if (f.isFile())
				filelist.add(f);

		boolean isDownloaded = false;
		for (int i = 0; i < filelist.size(); i++) {
			if ((filelist.get(i)).getName().equals(fileName)) {
				// exist
				isDownloaded = true;
				break;
			}
		}
		return isDownloaded;
	}

	/**
	 * 保存到网盘
	 */
	private void saveToNetDisk() {
		// 参数:attId 附件id, userId 用户Id
		MailFileVo vo = attachments.get(selectedIndex);
		RequestParams params = new RequestParams();
		params.put("attId", vo.getId());
		params.put("userId", UserConfigManager.getInstance().getUserId4());
		// Paired with hideLoading in both the success and failure callbacks.
		showLoading();
		Log.e("邮件附件转存网盘", MailUrls.attMongoToPanUrl + "  参数:" + params.toString());
		ApiClient.postWithTenant(MailUrls.attMongoToPanUrl, params, new JsonResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				hideLoading();
				Log.e("邮件附件转存网盘返回的数据", response.toString());
				try {
					if (MailUrls.isZero(response.getString("retcode"))) {
						hideLoading();
						ToastUtils.showToast(MailDetailActivity.this, "保存网盘成功");
					} else {
						ToastUtils.showToast(MailDetailActivity.this,
								response.getString("retmsg"));
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(Throwable t, String responseText) {
				super.onFailure(t, responseText);
				hideLoading();
				ToastUtils.showToast(MailDetailActivity.this, "转存网盘失败,请重试");
			}

		});
	}

	/**
	 * 附件下载
	 */
	private void downloadFile() {
		MailFileVo vo = attachments.get(selectedIndex);
		InputStream is = null;
		FileOutputStream fos = null;

		// The attachment id travels as the attId query parameter.
		String fileUrl = MailUrls.downloadAttachmentUrl + "?attId="
				+ attachments.get(selectedIndex).getId();
		Log.e("获取文件url", fileUrl);

		File file_save_dir = AppPaths.getDownloadDir();
		Log.e("获取文件保存路径", file_save_dir.toString());

		HttpURLConnection urlconn = null;
		File file = null;
		boolean downloaded = false;
		try {
			URL url = new URL(fileUrl);
			urlconn = (HttpURLConnection) url.openConnection();
			// 读取下载文件内容.
			is = urlconn.getInputStream();

			// 获取文件大小
			int file_size = Integer.parseInt(vo.getAttSize());
			Log.e("文件大小", file_size + "");

			file = new File(file_save_dir, vo.getTitle() + "."
					+ vo.getAttType());
			// Comparing canonical paths rejects a title or type that resolves outside the download
			// directory; the IOException leads to the failure message.
			if (!isInsideDir(file_save_dir, file)) {
				throw new IOException("Invalid attachment file name: "
						+ file.getName());
			}
			fos = new FileOutputStream(file);

			byte[] buff = new byte[1024 * 100];
			// 当前已经下载的总大小，可以在这里算一下进度
			int current_size = 0;
			// 循环读取
			while (current_size < file_size) {
				int read_size = is.read(buff);
				if (read_size == -1) {
					// 已读到流末尾
					break;
				}
				current_size += read_size;
				fos.write(buff, 0, read_size);
			}
			is.close();
			fos.close();
			urlconn.disconnect();
			// Success means at least attSize bytes arrived; a stream that ends early counts as
			// failure.
			downloaded = current_size >= file_size;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlconn != null) {
				urlconn.disconnect();
			}
			// Deletes the file left by a short or failed download, so the next tap does not find
			// it and open it.
			if (!downloaded && file != null && file.exists()) {
				file.delete();
			}
			// Posted on every outcome, 1 for success and 2 for failure; the Handler was created
			// with the activity, so handleMessage runs on the main thread.
			Message msg = messageHandler.obtainMessage();
			msg.what = downloaded ? 1 : 2;
			messageHandler.sendMessage(msg);
		}
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		// The trailing separator stops a sibling such as "/data/dl2/x" from passing as inside
		// "/data/dl".
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				hideLoading();
				// Rebuilds the path from selectedIndex with the same title + "." + type formula
				// used when saving.
				openFile(AppPaths.getDownloadDir() + "/"
						+ attachments.get(selectedIndex).getTitle() + "."
						+ attachments.get(selectedIndex).getAttType());
				break;
			case 2:
				hideLoading();
				ToastUtils.showToast(MailDetailActivity.this, "附件下载失败,请重试");
				break;

			default:
				break;
			}
		}

	};

	private void openFile(String fileName) {
		// 获取文件格式后缀
		String end = fileName.substring(fileName.lastIndexOf('.'),
				fileName.length()).toLowerCase(Locale.US);
		String type = "";

		try {
			// 调用系统的应用程序打开文件
			MimeTypeMap mtm = MimeTypeMap.getSingleton();
			type = mtm.getMimeTypeFromExtension(end.substring(1));
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(fileName)), type);
			// If no installed app handles this type, startActivity throws, and the catch shows a
			// toast naming the extension.
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"无法打开后缀名为." + end + "的文件！", Toast.LENGTH_LONG).show();
		}
	}

}
