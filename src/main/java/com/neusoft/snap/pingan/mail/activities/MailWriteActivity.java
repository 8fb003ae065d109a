/*
 * Composes a mail and either sends it or saves it as a draft. When the extra mailType is above 0,
 * the screen is built on a passed-in ReceListVo whose header and body HTML are shown in two
 * WebViews. Recipients come from a member picker or from the server's user list for that mail.
 * Attachments come from the camera, an image picker or the online disk; each one is added to
 * fileList and counted as pending. refreshUploadState posts a handler pass that uploads one item
 * at a time, gated by the shared requesting flag. Upload replies supply the mailId that the final
 * send posts.
 */
package com.neusoft.snap.pingan.mail.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.im.ImSelectCallback;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskActivity;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskSelectCallback;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.pingan.mail.adapter.MailFileAdapter;
import com.neusoft.snap.pingan.mail.utils.MailUrls;
import com.neusoft.snap.pingan.mail.vo.MailFileVo;
import com.neusoft.snap.pingan.mail.vo.ReceListVo;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.HorizontalListView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.FileVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every toolbar button registered in initViews; the popup buttons
 * use their own listeners.
 */
public class MailWriteActivity extends NmafFragmentActivity implements View.OnClickListener {
    /**
     * Passed to selectMembers and clearSelectedMembers to choose whether the receivers or the
     * ccReceivers list and buffers are replaced.
     */
    private final static int RECIPIENT_TYPE = 1;//收件人类型
    private final static int CC_TYPE = 2;//抄送人类型

    private View rootView;
    private View popupView;   //窗口的容纳布局
    private PopupWindow saveDraftPopup;//保存草稿的拟态框
    private EditText receiverInput;//收件人
    private EditText ccInput;      //抄送人
    private EditText themeInput;   //邮件主题
    private EditText contentInput; //邮件内容
    private TextView senderText;   //寄件人

    private WebView headWebView;//邮件头
    private WebView mainWebView;//转发的邮件内容或草稿的内容
    private LinearLayout fileContainer;//包含文件列表控件
    private HorizontalListView fileListView;//上传文件列表
    private MailFileAdapter fileAdapter; //文件适配器
    private ArrayList<MailFileVo> fileList;//文件集合

    /**
     * Read from the extra mailType. A value of 0 leaves mailVo null, and any value above 0 reads
     * mailVo from the extras. Exactly 1 also loads the recipients and copy recipients from the
     * server.
     */
    private int mailType = 0; //邮件类型,0代表新建

    /**
     * Counts the local and online-disk attachments added on this screen. The handler treats
     * pending equal to uploaded as nothing left to do, so deleteAttachment lowers both together.
     * Example: three photos picked and two uploaded gives 3 and 2, so uploading stays true.
     */
    private int pendingAttachmentCount = 0;//需要上传的附件数
    private int uploadedAttachmentCount = 0;//已上传的附件数

    /**
     * Set by each handler pass that finds an item still at loading 1, and cleared only when the
     * two counters match. While it is true, the send button and the delete listener refuse to act.
     */
    private boolean uploading = false;//判断是否正在传送附件,发送邮件时会用到
    /**
     * Empty for a new mail until an upload reply returns a mailId. Every later upload and the
     * final send of a new mail post whatever value it holds at that moment.
     */
    private String mailId = "";//邮件id
    /**
     * Dereferenced only on paths where mailType is not 0.
     */
    private ReceListVo mailVo = null;//从其它页面过来的邮件数据,新建邮件时是null

    /**
     * receivers, receiverNames and receiverIds are filled together. The name buffer ends with a
     * trailing comma, which sendOrSaveMail strips when it reads the text back from receiverInput.
     */
    private List<ContactsInfoVO> receivers = new ArrayList<ContactsInfoVO>(); //收件人列表
    private StringBuffer receiverNames = new StringBuffer(); // 收件人姓名
    private StringBuffer receiverIds = new StringBuffer();   // 收件人id

    private List<ContactsInfoVO> ccReceivers = new ArrayList<ContactsInfoVO>(); // 抄送人列表
    private StringBuffer ccNames = new StringBuffer(); // 抄送人姓名
    private StringBuffer ccIds = new StringBuffer();   // 抄送人ID

    //数据请求与附件上传标志,有一个为true代表正在请求数据, 此时不能再发送新数据,请稍等
    private boolean requesting = false; //是否正在发送,数据请求标志

    /**
     * Created with the no-argument constructor during field initialisation, so it handles messages
     * on the thread that creates the activity. what 1 is the only case, and refreshUploadState
     * posts it. Each pass walks fileList from the start and starts the upload of the first item
     * still at loading 1 while requesting is false. uploadPhoto and uploadPanFile set requesting
     * at once, so later items in the same pass wait for the next pass.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // With no attachment ever added the pass does nothing, and uploading keeps its
                    // previous value.
                    if (pendingAttachmentCount > 0) {
                        if (pendingAttachmentCount != uploadedAttachmentCount) {//代表文件中还有没上传的文件
                            for (int i = 0; i < fileList.size(); i++) {
                                MailFileVo vo = fileList.get(i);
                                // Type 2 marks a local path sent through uploadPhoto. Any other
                                // type with loading 1, such as the type 1 online-disk items, goes
                                // through uploadPanFile.
                                if (vo.getType() == 2) { //本地文件
                                    if (vo.getLoading() == 1) { //上传中
                                        uploading = true;//开始图片上传时,设为true,表示正在上传图片
                                        if (!requesting) {//当前没有上传任何文件
                                            // If the file cannot be opened, uploadPhoto clears
                                            // requesting before returning, so this same loop may
                                            // start the next item at once.
                                            uploadPhoto(vo.getUrl(), i);
                                        }
                                    }
                                } else if (vo.getLoading() == 1) { //网盘文件
                                    uploading = true;//开始图片上传时,设为true,表示正在上传图片
                                    if (!requesting) {//当前没有上传任何文件
                                        uploadPanFile(i, vo);
                                    }
                                }
                            }
                        } else {
                            // Every added attachment has been confirmed, so sending and server
                            // deletes are allowed again.
                            uploading = false;
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_write);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 填充界面
        rootView = inflater.inflate(R.layout.activity_mail_write, null);
        // The order matters. initFileList needs fileListView from initViews, and loadIntentData
        // fills fileList through the adapter and configures the WebViews, so both must exist
        // first.
        initViews();//初始化控件
        initFileList();//初始化文件列表
        loadIntentData();//处理数据
        initSaveDraftPopup();//初始化保存草稿的拟态框
    }

    private void initViews() {
        receiverInput = (EditText) findViewById(R.id.activity_mail_write_rece);
        ccInput = (EditText) findViewById(R.id.activity_mail_write_copy);
        themeInput = (EditText) findViewById(R.id.activity_mail_write_theme);
        contentInput = (EditText) findViewById(R.id.activity_mail_write_content);
        senderText = (TextView) findViewById(R.id.activity_mail_write_sender);
        headWebView = (WebView) findViewById(R.id.activity_mail_write_head_webview);
        mainWebView = (WebView) findViewById(R.id.activity_mail_write_main_webview);
        fileListView = (HorizontalListView) findViewById(R.id.activity_mail_write_file_lv);
        fileContainer = (LinearLayout) findViewById(R.id.activity_mail_write_show_file);

        // These fields cannot be typed into. Their text comes only from selectMembers or
        // loadRecipientsOfMail, which keeps it in step with the receivers and ccReceivers lists.
        receiverInput.setEnabled(false);
        ccInput.setEnabled(false);
        // Shows the current user's name. sendOrSaveMail never reads this text; it posts the user
        // id instead.
        senderText.setText(UserConfigManager.getInstance().getCurrentUser().getUserName());
        findViewById(R.id.activity_mail_write_cancel).setOnClickListener(this);
        findViewById(R.id.activity_mail_write_send).setOnClickListener(this);
        findViewById(R.id.activity_mail_write_rece_add).setOnClickListener(this);
        findViewById(R.id.activity_mail_write_copy_add).setOnClickListener(this);
        findViewById(R.id.activity_mail_write_camera).setOnClickListener(this);
        findViewById(R.id.activity_mail_write_photo).setOnClickListener(this);
        findViewById(R.id.activity_mail_write_pan).setOnClickListener(this);
        findViewById(R.id.activity_mail_write_camera).setOnClickListener(this);//相机
    }

    private void initFileList() {
        fileList = new ArrayList<MailFileVo>();
        fileAdapter = new MailFileAdapter(this, fileList, 0);
        fileListView.setAdapter(fileAdapter);
        fileAdapter.setOnDeleteListener(new MailFileAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                Log.e("点击删除文件的回调", position + "");
                // Local photos and disk items are deleted on the server by the attachment id their
                // upload stored, and only while uploading is false. Attachments carried over from
                // the original mail are removed locally only. sendOrSaveMail then leaves their ids
                // out of attIds.
                if (fileList.get(position).getType() == 2 || fileList.get(position).getReplyFile() == MailDetailActivity.ATTACH_SOURCE_PAN) { //本地文件或网盘文件
                    if (!uploading) {
                        deleteAttachment(position);
                    } else {
                        ToastUtils.showToast(MailWriteActivity.this, "服务器忙,请稍后");
                    }
                } else { //邮件附件, 直接删除
                    fileList.remove(position);
                    fileAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    private void loadIntentData() {
        Bundle bundle = getIntent().getExtras();
        // getInt returns 0 when the key is missing, which takes the new-mail path.
        mailType = bundle.getInt("mailType");//邮件类型
        String html = bundle.getString("html");
        if (mailType > 0) {//不是新建
            mailVo = (ReceListVo) bundle.getSerializable("vo");//从其它页面过来的邮件数据
            headWebView.setVisibility(View.VISIBLE);
            mainWebView.setVisibility(View.VISIBLE);
            setupWebView(headWebView);
            setupWebView(mainWebView);
            if (mailType == 1) {
                loadRecipientsOfMail();// 加载收件人与抄送人
            }
            // Subject and text are prefilled from mailVo for editing. sendOrSaveMail also posts
            // the header HTML back as contentRel.
            themeInput.setText(mailVo.getTitle());
            contentInput.setText(mailVo.getContent());
            // A null base URL makes loadDataWithBaseURL render the given HTML string directly
            // instead of fetching a page.
            headWebView.loadDataWithBaseURL(null, mailVo.getHeaderHtml(), "text/html", "UTF-8", null);
            mainWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

            // The original mail's attachments arrive as a parcelable list under the key list. They
            // are appended without touching the counters. sendOrSaveMail later recognises them by
            // replyFile ATTACH_SOURCE_MAIL.
            if (mailVo.getHasAttachment()) {//有附件
                ArrayList<MailFileVo> attachmentsList = bundle.getParcelableArrayList("list");
                Log.e("获取的文件数据", attachmentsList.get(0).getTitle() + "   " + attachmentsList.get(0).getType());
                showFileContainer();
                fileList.addAll(attachmentsList);
                fileAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the same display settings to both mail WebViews: scripts off, zoom on, loading
     * indicator tied to page loads, and links kept inside the view.
     */
    private void setupWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAppCacheEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setSupportZoom(true);
        // setDisplayZoomControls is only called on versions above HONEYCOMB.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {// api11以后
            settings.setDisplayZoomControls(true);
        }
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        // Page start and finish show and hide the activity's loading indicator, so each
        // loadDataWithBaseURL call shows it briefly.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading();
            }

            public void onPageFinished(WebView view, String url) {
                hideLoading();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书错误时取消加载
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url); //设置跳转的时候调取自定义的WebView 不打开系统浏览器
                return true;
            }
        });
    }

    /**
     * 初始化拟态框
     */
    private void initSaveDraftPopup() {
        // The popup is built once and reused on every cancel click. Its two buttons either save a
        // draft through sendOrSaveMail(1) or drop the edits and go back.
        popupView = getLayoutInflater().inflate(R.layout.pop_mail_save_draft, null);
        // The last argument makes the popup focusable, so it takes touches until it is dismissed.
        saveDraftPopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        //设置窗口消失的回调
        setPopupDismissListener(saveDraftPopup);
        //保存
        popupView.findViewById(R.id.pop_mail_save_draft_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOrSaveMail(1);
            }
        });
        //取消保存
        popupView.findViewById(R.id.pop_mail_save_draft_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first lets the dismiss listener restore the window alpha before the
                // activity goes back.
                saveDraftPopup.dismiss();
                onBackPressed();
            }
        });
    }

    /**
     * 设置PopupWindow消失监听事件
     */
    private void setPopupDismissListener(PopupWindow popup) {
        // 设置窗口消失的回调
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 设置屏幕亮度
                setWindowDimmed(false);
            }
        });
    }

    /**
     * Dims the whole activity window to an alpha of 0.4 while the draft popup is shown, and
     * restores 1.0 afterwards. The edited attributes are written back with setAttributes in both
     * branches.
     */
    private void setWindowDimmed(boolean dimmed) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (dimmed) {
            params.alpha = 0.4f;
            getWindow().setAttributes(params);
        } else {
            params.alpha = 1.0f;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_mail_write_cancel://取消
                // Cancel never leaves directly; it always asks through the popup whether to save a
                // draft.
                saveDraftPopup.showAtLocation(v, Gravity.CENTER, 0, 0); // 显示于顶点中央
                setWindowDimmed(true);
                break;
            case R.id.activity_mail_write_send://发送
                // Checks run in a fixed order and only the first failure is reported: recipients,
                // subject, text, then pending uploads. A request already in flight makes the click
                // do nothing, with no message.
                if (receiverInput.getText().toString().length() > 0) {
                    if (themeInput.getText().toString().length() > 0) {
                        if (contentInput.getText().toString().length() > 0) {
                            if (!uploading) {//所有图片上传成功才能发送
                                if (!requesting) {//数据请求标志
                                    sendOrSaveMail(0);
                                }
                            } else {
                                ToastUtils.showToast(MailWriteActivity.this, "请稍后，图片正在上传");
                            }
                        } else {
                            ToastUtils.showToast(MailWriteActivity.this, "邮件内容不能为空");
                        }
                    } else {
                        ToastUtils.showToast(MailWriteActivity.this, "邮件主题不能为空");
                    }
                } else {
                    ToastUtils.showToast(MailWriteActivity.this, "收件人不能为空");
                }

                break;
            case R.id.activity_mail_write_rece_add://添加收件人
                selectMembers(RECIPIENT_TYPE);
                break;
            case R.id.activity_mail_write_copy_add://添加抄送
                selectMembers(CC_TYPE);
                break;
            case R.id.activity_mail_write_camera:// 相机
                openCamera();
                break;
            case R.id.activity_mail_write_photo:// 相册
                openImagePicker();//图片选择器
                break;
            case R.id.activity_mail_write_pan:// 网盘
                Intent intent = new Intent();
                intent.setClass(this, OnlineDiskActivity.class);
                intent.putExtra(OnlineDiskUtils.panSendMode, true);
                intent.putExtra(OnlineDiskUtils.currentPathId, "0");
                intent.putExtra(OnlineDiskUtils.currentPathName, "我的文件");
                // The callback is registered through OnlineDiskUtils before the disk browser
                // opens, and runs when the user confirms. Each chosen file becomes a type 1 item
                // at loading 1, so the handler sends it through uploadPanFile.
                OnlineDiskUtils.setCallback(new OnlineDiskSelectCallback() {
                    @Override
                    public void onSelect(List<FileVO> selectedFiles,
                                                List<Activity> activities) {
                        Log.e("网盘返回的数据长度", selectedFiles.size() + "");
                        for (FileVO vo : selectedFiles) {//文件ID
                            vo.setPath("0");//设为公司盘
                            Log.e("网盘返回的数据", "id：" + vo.getId());
                            MailFileVo m = new MailFileVo();
                            m.setId(vo.getId());
                            m.setTitle(vo.getName());
                            m.setLoading(1);//设置为上传中
                            m.setType(1);//文件状态设为文件
                            m.setAttSize(vo.getSizeInBytes());
                            m.setAttType(vo.getType());//网盘返回的枚举不可用
                            m.setSource("pan");
                            // Builds a download address from the base URL and the file id.
                            m.setUrl(ApiUrls.getBaseUrl() + "download?id=" + vo.getId());//设置下载地址
                            m.setSource("pan");//是否是网盘文件
                            // For a new mail, mailId may still be empty here. uploadPanFile then
                            // posts the current mailId field instead of this stored value.
                            if (mailType == 0) {//新建
                                m.setMailId(mailId);//邮件id
                            } else {
                                m.setMailId(mailVo.getMailId());//邮件id
                            }
                            m.setReplyFile(MailDetailActivity.ATTACH_SOURCE_PAN);//附件来源,不是邮件
                            fileList.add(m);
                            fileAdapter.notifyDataSetChanged();

                            // The counter grows once per file and a pass is posted for each one.
                            // Passes that find requesting set start nothing new.
                            pendingAttachmentCount++;
                            showFileContainer();
                            refreshUploadState();
                        }
                        // Hands the disk browser activities passed to the callback to
                        // OnlineDiskUtils.finishActivities.
                        OnlineDiskUtils.finishActivities(activities);
                    }
                });
                startActivity(intent);
                break;
        }
    }

    /**
     * 显示文件列表的容器
     */
    private void showFileContainer() {
        // Only ever switches the container from GONE to VISIBLE; nothing in this class hides it
        // again.
        if (fileContainer.getVisibility() == View.GONE) {//显示文件列表
            fileContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 调用系统的相机功能
     */
    public void openCamera() {
        // A placeholder item is appended before the camera opens, pointing at the file the camera
        // is asked to write. onActivityResult with request code 3 either counts it and queues its
        // upload, or removes the last item when the shot is cancelled. The file name is the
        // current time in milliseconds followed by .jpg.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File vFile = AppPaths.getImageDir();
        File vPhotoFile = new File(vFile, String.valueOf(System.currentTimeMillis()) + ".jpg");
        String path = vPhotoFile.getPath();
        MailFileVo m = new MailFileVo();
        m.setUrl(path);
        m.setType(2);//设置文件类型
        m.setLoading(1);//设置为上传中
        m.setReplyFile(MailDetailActivity.ATTACH_SOURCE_PAN);//附件来源,不是邮件
        // Adding at size() appends. The adapter is only notified when the camera result arrives.
        fileList.add(fileList.size(), m);
        // 将File转换成Uri
        Uri vPhotoUri = Uri.fromFile(vPhotoFile);
        // EXTRA_OUTPUT tells the camera app where to write the photo, so the result intent itself
        // is not read.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, vPhotoUri);
        // 使用intent调用系统提供的相机功能,使用startActivityForResult来获取在拍摄完成后回调存储图片
        startActivityForResult(intent, 3);//intent中携带了一个uri
    }


    /**
     * 调用图片选择控件
     */
    public void openImagePicker() {
        //最多选择9张图片
        ImageSelectorActivity.start(this, 9, 1, true, false, true, false);
    }


    /**
     * 加载邮件的收件人与抄送人
     */
    private void loadRecipientsOfMail() {
        // Setting requesting makes the upload loop and the send button wait until the recipient
        // list is in place. Every outcome below clears it and posts a new handler pass.
        requesting = true;
        RequestParams params = new RequestParams();
        params.put("mailId", mailVo.getMailId());
        ApiClient.postWithTenant(MailUrls.mailUserListUrl, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                Log.e("查询邮件收件人抄送人信息:", response.toString());
                try {
                    if (MailUrls.isZero(response.getString("retcode"))) {
                        final int total = response.getInt("totalNum");
                        if (total > 0) {
                            List<ContactsInfoVO> contacts = new ArrayList<ContactsInfoVO>();
                            JSONArray dataArray = response.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject object = dataArray.getJSONObject(i);
                                ContactsInfoVO contact = new ContactsInfoVO();
                                contact.setTargetId(object.getString("userId"));
                                contact.setName(object.getString("name"));
                                contact.setEmail(object.getString("email"));
                                contacts.add(contact);
                            }

                            // The original sender is placed in front of the to-list, so the loaded
                            // mail addresses the sender as well as the previous recipients.
                            // Example: from u1, to u2,u3 and cc u4 gives toList [u1,u2,u3] and
                            // ccList [u4].
                            String toUserId = mailVo.getFromUserId() + "," + mailVo.getToUserId(); //收件人id
                            String[] toList = toUserId.split(","); //收件人数组
                            String ccUserId = mailVo.getCcUserId();//抄送人id
                            String[] ccList = ccUserId.split(",");//抄送人数组
                            Log.e("收件人,抄送人" + toList.length + " " + ccList.length, "   收件人：" + toUserId + "  抄送人:" + mailVo.getCcUserId());

                            // Each returned contact is matched first against toList, and only if
                            // absent there against ccList. Contacts in neither list are dropped.
                            // In the example above, u1 to u3 become receivers and u4 a copy
                            // recipient. receiverNames then reads like A,B,C, with a trailing
                            // comma.
                            for (int i = 0; i < contacts.size(); i++) {//姓名邮箱
                                Log.e("list位置：" + i, contacts.get(i).getTargetId());
                                boolean isCc = true; //是否是抄送人
                                if (toList.length > 0) {
                                    for (int j = 0; j < toList.length; j++) {//收件人id数组
                                        if (contacts.get(i).getTargetId().equals(toList[j])) {//如果列表中的id和收件人id中的相等,则为收件人,id不相等为抄送人
                                            Log.e("收件人位置：" + j, toList[j]);
                                            isCc = false;
                                            receivers.add(contacts.get(i));
                                            receiverNames.append(contacts.get(i).getName() + ",");
                                            receiverIds.append(contacts.get(i).getTargetId() + ",");
                                            break;
                                        }
                                    }
                                }

                                if (isCc) {//抄送人id数组
                                    if (ccList.length > 0) {
                                        for (int j = 0; j < ccList.length; j++) {
                                            if (contacts.get(i).getTargetId().equals(ccList[j])) {//如果列表中的id和抄送人id中的相等,则为抄送人
                                                Log.e("抄送人位置：" + j, ccList[j]);
                                                ccReceivers.add(contacts.get(i));
                                                ccNames.append(contacts.get(i).getName() + ",");
                                                ccIds.append(contacts.get(i).getTargetId() + ",");
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // The text keeps the buffers' trailing comma, which is the form
                            // sendOrSaveMail expects to strip.
                            receiverInput.setText(receiverNames.toString());
                            ccInput.setText(ccNames.toString());

                            Log.e("收件人,抄送人邮箱", receivers.size() + "  " + ccReceivers.size());
                        }
                    } else {
                        ToastUtils.showToast(MailWriteActivity.this, response.getString("retmsg"));
                    }
                    requesting = false;
                    refreshUploadState(); // 检查待上传的附件
                } catch (JSONException e) {
                    ToastUtils.showToast(MailWriteActivity.this, "后台异常");//解析异常
                    requesting = false;
                    refreshUploadState();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                requesting = false;
                refreshUploadState();
            }
        });
    }


    /**
     * 发送或保存邮件
     */
    private void sendOrSaveMail(final int type) {
        // Type 0 sends and type 1 saves a draft; only the target URL and the toast texts differ.
        // Recipient names are read from the text fields, while addresses come from the receivers
        // and ccReceivers lists, so the two must stay in step.
        Log.e("发送邮件", mailType + "");
        // requesting is set before validation, so every exit, including the missing-address
        // branch, must clear it again.
        requesting = true;
        RequestParams params = new RequestParams();
        params.put("userId", UserConfigManager.getInstance().getUserId4());
        if (mailType > 0) {// 不是新建
            params.put("mailId", mailVo.getMailId());//邮件id
            params.put("contentRel", mailVo.getHeaderHtml());//邮件头html
            // Only attachments whose replyFile is ATTACH_SOURCE_MAIL are listed, each followed by
            // a comma, for example a1,a2,. Uploaded photos and disk files are left out of attIds.
            if (mailVo.getHasAttachment()) {//如果有附件
                StringBuffer ids = new StringBuffer();
                for (int i = 0; i < fileList.size(); i++) { //只提取是邮件附件的id
                    if (fileList.get(i).getReplyFile() == MailDetailActivity.ATTACH_SOURCE_MAIL) {
                        ids.append(fileList.get(i).getId() + ",");
                    }
                }
                params.put("attIds", ids.toString());//多附件id,逗号分割
            }
        } else {//新建
            // For a new mail this is the id returned by the last successful upload, or empty when
            // nothing was uploaded.
            params.put("mailId", mailId);//邮件id 上传附件后为服务器返回的mailId
        }

        String toName = receiverInput.getText().toString().trim();
        if (!TextUtils.isEmpty(toName)) {
            // Drops the trailing comma added when the names were collected; for example, Li,Wang,
            // becomes Li,Wang.
            toName = toName.substring(0, toName.length() - 1);
            params.put("toName", toName);//收件人 逗号分隔
        }

        StringBuffer toMail = new StringBuffer(); // 收件人邮箱
        boolean put = true;
        // A separator is added only before the second and later addresses, so the result has no
        // trailing comma, for example mailA,mailB. The first receiver without an email shows a
        // toast and stops both the loop and the request.
        for (int i = 0; i < receivers.size(); i++) {
            if (TextUtils.isEmpty(receivers.get(i).getEmail())) {
                ToastUtils.showToast(this, "对不起," + receivers.get(i).getUserName() + "邮箱数据缺失，无法发送");
                put = false;
                break;
            } else {
                toMail.append(i > 0 ? "," : "").append(receivers.get(i).getEmail());
            }
        }
        if (put) {
            params.put("toMail", toMail.toString()); // 收件人邮箱
            if (ccInput.getText().toString().trim().length() > 0) {
                String ccName = ccInput.getText().toString().trim();
                // Like toName, this strips the trailing comma left by the name buffer.
                params.put("ccName", ccName.substring(0, ccName.length() - 1));//抄送人 逗号分隔
                StringBuffer ccMail = new StringBuffer(); // 抄送人邮箱
                for (int i = 0; i < ccReceivers.size(); i++) {
                    ccMail.append(i > 0 ? "," : "").append(ccReceivers.get(i).getEmail());
                }
                params.put("ccMail", ccMail.toString()); // 抄送人邮箱
            }
            if (themeInput.getText().toString().trim().length() > 0) {
                params.put("title", themeInput.getText().toString().trim());//邮件主题
            }
            params.put("content", contentInput.getText().toString().trim());//邮件内容

            // Both endpoints get the same parameters.
            String url = MailUrls.sendMailUrl;
            if (type == 1) {//isSave
                url = MailUrls.saveDraftUrl;
            }
            Log.e("发送或者保存邮件", url + "   " + params.toString());
            // The non-cancelable loading view stays up until a reply arrives. On success the
            // activity goes back; otherwise dismissLoadingSafely hides it.
            showLoadingCanNotCelable();
            ApiClient.postWithTenant(url, params, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    Log.e("发送邮件返回的数据:", response.toString());
                    // Cleared before parsing, so a malformed reply still lets the user press send
                    // again.
                    requesting = false;
                    try {
                        if (MailUrls.isZero(response.getString("retcode"))) {
                            if (type == 0) {
                                ToastUtils.showToast(MailWriteActivity.this, "邮件发送成功");
                            } else {
                                ToastUtils.showToast(MailWriteActivity.this, "邮件保存成功");
                            }
                            onBackPressed();
                        } else {
                            ToastUtils.showToast(MailWriteActivity.this, response.getString("retmsg"));
                            dismissLoadingSafely();
                        }
                    } catch (JSONException e) {
                        ToastUtils.showToast(MailWriteActivity.this, "后台异常");//解析异常
                        dismissLoadingSafely();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    requesting = false;
                    if (type == 0) {
                        ToastUtils.showToast(MailWriteActivity.this, "邮件发送失败");
                    } else {
                        ToastUtils.showToast(MailWriteActivity.this, "邮件保存失败");
                    }
                    dismissLoadingSafely();
                }
            });

        } else {
            requesting = false;//没有收件人邮箱时,不能进行网络请求,只能删除
        }

    }

    /**
     * 上传图片附件, 成功后记录服务器返回的mailId
     */

    private void uploadPhoto(String filename, final int position) {
        // Posts one local file under the current mailId. On a zero code, the server's mailId
        // replaces the field, and the item at position gets loading 0 and the returned attId,
        // which deleteAttachment later sends. A non-zero code leaves the item at loading 1, so the
        // next pass picks it again. Either way requesting is cleared and another pass is posted.
        requesting = true;
        RequestParams params = new RequestParams();
        params.put("userId", UserConfigManager.getInstance().getUserId4());
        if (mailType > 0) {// 不是新建
            params.put("mailId", mailVo.getMailId());//邮件id
        } else {//新建
            params.put("mailId", mailId);//邮件id
        }
        try {
            // A missing file ends here with requesting cleared but no new pass posted.
            params.put("file", new File(filename));
        } catch (FileNotFoundException e) {
            ToastUtils.showToast(this, "图片无法找到");
            requesting = false;
            return;
        }
        Log.e("上传附件", MailUrls.uploadAttachmentUrl + "   " + filename);
        ApiClient.postWithTenant(MailUrls.uploadAttachmentUrl, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                Log.e("发送图片返回的数据:", response.toString());
                try {
                    // This endpoint reports through code and msg, not retcode and retmsg.
                    if (MailUrls.isZero(response.getString("code"))) {
                        mailId = response.getString("mailId");//为了正确删除,必须重新赋值
                        fileList.get(position).setLoading(0);//设置为上传成功
                        fileList.get(position).setId(response.getString("attId"));//文件id
                        uploadedAttachmentCount++;
                    } else {
                        ToastUtils.showToast(MailWriteActivity.this, response.getString("msg"));
                    }
                    requesting = false;
                    refreshUploadState();
                } catch (JSONException e) {
                    ToastUtils.showToast(MailWriteActivity.this, "后台异常");//解析异常
                    requesting = false;
                    refreshUploadState();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                requesting = false;
                refreshUploadState();
            }
        });
    }

    /**
     * 上传网盘文件
     *
     * @param position
     */
    private void uploadPanFile(final int position, MailFileVo m) {
        // Sends only descriptive fields (name, type, panUrl and size) and no file content. The
        // reply is handled like uploadPhoto's: a zero code stores mailId and attId and marks the
        // item done.
        requesting = true;
        RequestParams params = new RequestParams();
        params.put("userId", UserConfigManager.getInstance().getUserId4());
        // For an existing mail the id stored on the item is used. For a new mail it is the current
        // field, which the first successful upload sets.
        params.put("mailId", mailType > 0 ? m.getMailId() : mailId);//邮件id
        params.put("fileFullName", m.getTitle());//文件名+后缀名
        params.put("fileType", m.getAttType());//文件类型
        params.put("panUrl", m.getPanUrl());//文件地址
        params.put("size", m.getAttSize());//文件大小
        Log.e("上传网盘附件", MailUrls.uploadPanUrl + "   " + params);
        ApiClient.postWithTenant(MailUrls.uploadPanUrl, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                Log.e("上传网盘附件返回的数据:", response.toString());
                try {
                    if (MailUrls.isZero(response.getString("code"))) {
                        mailId = response.getString("mailId");//为了正确删除,必须重新赋值
                        fileList.get(position).setLoading(0);//设置为上传成功
                        fileList.get(position).setId(response.getString("attId"));//文件id
                        uploadedAttachmentCount++;
                        refreshUploadState();
                    } else {
                        ToastUtils.showToast(MailWriteActivity.this, response.getString("msg"));
                    }
                    requesting = false;
                    refreshUploadState();
                } catch (JSONException e) {
                    ToastUtils.showToast(MailWriteActivity.this, "后台异常");//解析异常
                    requesting = false;
                    refreshUploadState();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Log.e("网盘文件上传失败", content.toString());
                requesting = false;
                refreshUploadState();
            }
        });
    }


    /**
     * 删除附件
     *
     * @param position
     */
    private void deleteAttachment(final int position) {
        // Deletes one uploaded attachment by the server id stored after its upload. Only a zero
        // retcode removes the row and lowers both counters, keeping them equal; for example, 3 and
        // 3 become 2 and 2. It does not set requesting, and position is fixed when the delete
        // starts.
        RequestParams params = new RequestParams();
        params.put("attIds", fileList.get(position).getId());//附件id
        Log.e("删除附件", MailUrls.deleteAttachmentUrl);
        ApiClient.postWithTenant(MailUrls.deleteAttachmentUrl, params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                Log.e("删除图片返回的数据:", response.toString());
                try {
                    if (MailUrls.isZero(response.getString("retcode"))) {
                        fileList.remove(position);
                        fileAdapter.notifyDataSetChanged();
                        pendingAttachmentCount--;
                        uploadedAttachmentCount--;
                    } else {
                        ToastUtils.showToast(MailWriteActivity.this, response.getString("retmsg"));
                    }
                } catch (JSONException e) {
                    ToastUtils.showToast(MailWriteActivity.this, "后台异常,删除失败");//解析异常
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                ToastUtils.showToast(MailWriteActivity.this, "删除失败,请重试");//请求失败
            }
        });
    }

    private void dismissLoadingSafely() {
        // Hides the loading view on the UI thread, and skips it once the activity is finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    hideLoading();
                }
            }
        });
    }

    /**
     * 选择收件人或抄送人
     *
     * @param checkType
     */
    private void selectMembers(final int checkType) {
        // The list being edited is handed to SnapApplication.setContacts before the picker opens.
        // The picker's result replaces that list entirely through clearSelectedMembers. Ids and
        // names are then rebuilt with trailing commas from getUserId and getUserName.
        if (checkType == RECIPIENT_TYPE) {
            SnapApplication.setContacts(receivers);
        } else {
            SnapApplication.setContacts(ccReceivers);
        }
        Intent intent = new Intent();
        intent.setClass(MailWriteActivity.this, SelectMembersActivity.class);
        if (checkType == RECIPIENT_TYPE) {
            intent.putExtra("myTitle", "选择收件人");
        } else {
            intent.putExtra("myTitle", "选择抄送人");
        }
        // 需要排除的用户
        List<ContactsInfoVO> contactsInfoVOSList = SnapApplication.bindInstance();
        // IDs from SnapApplication.bindInstance() are collected, plus the current user if not
        // already there, and passed as myExcludeUserIds.
        final ArrayList<String> excludeIDs = new ArrayList<String>();
        if (contactsInfoVOSList != null) {
            for (final ContactsInfoVO tempContactObj : contactsInfoVOSList) {
                excludeIDs.add(tempContactObj.getUserId());
            }
        }
        if (!excludeIDs.contains(UserConfigManager.getInstance().getCurrentUser().getUserId()))
            excludeIDs.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
        intent.putStringArrayListExtra("myExcludeUserIds", excludeIDs);
        //选择联系人列表之后，在回调方法中处理获取的数据
        SelectHelper.setListener(new ImSelectCallback() {
            @Override
            public void onSelected(List<SelectBaseVO> selectBaseVOList, List<Activity> activities) {
                Log.e("选择联系人页面", "点击“保存”按钮后的回调:" + selectBaseVOList.size());
                clearSelectedMembers(checkType);
                if (checkType == RECIPIENT_TYPE) {
                    // The selected items are added through a raw List, so they enter the
                    // ContactsInfoVO list without conversion.
                    receivers.addAll((List) selectBaseVOList);
                    for (int i = 0; i < receivers.size(); i++) {
                        receiverIds.append(receivers.get(i).getUserId() + ",");
                        receiverNames.append(receivers.get(i).getUserName() + ",");
                    }
                    receiverInput.setText(receiverNames.toString());
                } else {
                    ccReceivers.addAll((List) selectBaseVOList);
                    for (int i = 0; i < ccReceivers.size(); i++) {
                        ccIds.append(ccReceivers.get(i).getUserId() + ",");
                        ccNames.append(ccReceivers.get(i).getUserName() + ",");
                    }
                    ccInput.setText(ccNames.toString());
                }
                // The picker screens passed to the callback are handed to getTopActivity and
                // finishActivities.
                getTopActivity(activities);
                finishActivities(activities);
            }
        });
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("方法回调", "resultCode:" + resultCode);
        // Request code 3 is the camera and 66 the image picker. Only the camera placeholder needs
        // undoing when the result is not OK.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) { // 判断requestCode 因为需要包含图片路径
                case 3://本地相机
                    Log.e("相机回调成功", "" + requestCode);
                    showFileContainer();
                    fileAdapter.notifyDataSetChanged();
                    // The placeholder appended in openCamera now counts as pending, and the posted
                    // pass starts its upload if nothing else is running.
                    pendingAttachmentCount++;
                    refreshUploadState();
                    break;
                case 66: // 本地相册
                    showFileContainer();
                    Log.e("相册回调成功", "" + requestCode);
                    ArrayList<String> mPaths = (ArrayList<String>) data.getSerializableExtra("outputList");
                    if (mPaths != null && mPaths.size() > 0) {
                        Map<String, String> params = new HashMap<String, String>();
                        // Each returned path becomes a type 2 item at loading 1, and the counter
                        // grows by the number of paths; for example, 3 paths raise 2 to 5.
                        for (String path : mPaths) { // 多张图片以及剪切后的图片
                            MailFileVo m = new MailFileVo();
                            m.setUrl(path);
                            m.setType(2);//设置文件类型
                            m.setLoading(1);//设置为上传中
                            m.setReplyFile(MailDetailActivity.ATTACH_SOURCE_PAN);//附件来源,不是邮件
                            fileList.add(fileList.size(), m);
                        }
                        fileAdapter.notifyDataSetChanged();
                        pendingAttachmentCount = pendingAttachmentCount + mPaths.size();
                        refreshUploadState();
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (requestCode) { // 判断requestCode 因为需要包含图片路径
                case 3://本地相机
                    Log.e("相机回调失败", "" + requestCode);//点击了回退
                    // Treats the last item as the placeholder openCamera appended and removes it;
                    // the adapter was never notified of it.
                    if (fileList.size() > 0) {
                        fileList.remove(fileList.size() - 1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does not upload directly. It posts what 1, so the check runs in a later handler pass after
     * the current callback has returned.
     */
    private void refreshUploadState() {
        Message message = handler.obtainMessage();
        message.what = 1;
        handler.sendMessage(message);
    }

    /**
     * The name and id buffers are cleared together under the name-length check alone, because the
     * shown code always appends to them in pairs.
     */
    private void clearSelectedMembers(int checkType) {
        if (checkType == RECIPIENT_TYPE) {
            receivers.clear();
            if (receiverNames.length() > 0) {
                receiverNames.delete(0, receiverNames.length());
                receiverIds.delete(0, receiverIds.length());
            }
        } else if (checkType == CC_TYPE) {
            ccReceivers.clear();
            if (ccNames.length() > 0) {
                ccNames.delete(0, ccNames.length());
                ccIds.delete(0, ccIds.length());
            }
        }
    }

}
