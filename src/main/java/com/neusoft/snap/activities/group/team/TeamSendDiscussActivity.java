/*
 * Lets a user compose a team discussion post with text, emoji, up to nine local images and
 * @mentions, then publish it. Typing or inserting an at sign passes through the length filter,
 * which opens a member picker. The picked member is written back into the text as a MentionSpan,
 * and their id is recorded in mentionedUserIds. On send, the title bar's right button checks the
 * length and the network, then either posts at once or uploads imagePaths first and posts with the
 * returned file IDs. The loading indicator spans both steps and is hidden by whichever callback
 * ends the flow; on success the team's main screen is opened.
 */
package com.neusoft.snap.activities.group.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.SnapWrapLayout;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.im.ImSelectCallback;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.activities.im.TalkGroupMemActivity;
import com.neusoft.snap.nanjingwenlian.commontab.TempImageConfig;
import com.neusoft.snap.reponse.team.inner.TeamDiscussContent;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.ImageSourceDialogFragment;
import com.neusoft.snap.views.MentionSpan;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrorix.emoji.EmojiconEditText;
import com.belrorix.emoji.EmojiconListeners;
import com.belrorix.emoji.EmojiconsFragment;
import com.belrorix.emoji.emoji.Emojicon;
import com.yongchun.library.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 讨论发布
 */
public class TeamSendDiscussActivity extends TeamBaseActivity implements View.OnClickListener, TempImageConfig.PathCallback, EmojiconListeners.OnEmojiconClickListener, EmojiconsFragment.OnEmojiconBackspaceListener {

    private LinearLayout rootLayout;
    private SnapTitleBar titleBar;
    private EmojiconEditText contentEdit;
    private TextView textCountView;
    private SnapWrapLayout photoLayout;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageSourceDialogFragment photoPicker;
    private LinearLayout bottomLayout;
    private LinearLayout emojiRoot;
    private ImageView photoButton;
    private ImageView emojiButton;
    private ImageView atButton;
    /**
     * A quarter of the screen width, set in readIntentExtras and used as the keyboard threshold in
     * the layout listener; a 1080 px wide screen gives 270.
     */
    private int imageSize;

    /**
     * Holds the "creatorId" extra and is forwarded under that key to the member picker in
     * handleAtInput.
     */
    private String mentionedUserIdsPrefix = "";
    /**
     * Local file paths of the attached images, in the order shown; its size enforces the
     * nine-image cap.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();

    /**
     * Grows by one id on each picker selection in insertMention and is joined by getReferUserIds
     * for the request.
     */
    private ArrayList<String> mentionedUserIds = new ArrayList<>();

    private String teamName;
    private String creatorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_send_discuss);
        initViews();
        bindListeners();
        readIntentExtras();
    }

    private void readIntentExtras() {
        imageSize = ScreenUtils.getScreenWidth(this) / 4;
        teamId = getIntent().getStringExtra("TEAM_TEAM_ID");
        teamName = getIntent().getStringExtra("TEAM_TEAM_NAME");
        // getStringExtra yields null when the extra is absent, so this field may become null
        // despite its empty initial value.
        mentionedUserIdsPrefix = getIntent().getStringExtra("creatorId");//创建人提供@聊天使用
    }

    private void bindListeners() {
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Fires only when the bottom edge moved; a shrink larger than imageSize shows the
                // bar, e.g. bottom 1800 to 1000 with imageSize 270 gives 800 > 270, so VISIBLE,
                // while growing back gives a negative difference and hides it.
                if (oldBottom - bottom != 0) {
                    //布局高度变化，收缩较多（键盘弹出）时显示底部栏
                    int visible = oldBottom - bottom > imageSize ? View.VISIBLE : View.GONE;
                    bottomLayout.setVisibility(visible);
                }
            }
        });

        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: double-tap guard, empty text, the 1000-character cap, then
                // network, so send() starts only once all of them pass.
                if (!ClickUtils.isFastDoubleClick()) {
                    if (TextUtils.isEmpty(contentEdit.getText())) {
                        ToastUtils.showToast(TeamSendDiscussActivity.this, getString(R.string.input_content));
                    } else if (contentEdit.getText().length() > 1000) {
                        ToastUtils.showToast(TeamSendDiscussActivity.this, getString(R.string.input_limit) + "1000个字");
                    } else {
                        if (NetworkUtils.isNetworkAvailable()) {
                            send();
                        } else {
                            ToastUtils.showToast(TeamSendDiscussActivity.this, getString(R.string.network_error));
                        }
                    }
                }
            }
        });
        contentEdit.setOnClickListener(this);
        //字数处理,限制1000字
        contentEdit.setFilters(new InputFilter[]{new MaxLengthInputFilter()});
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the remaining allowance, e.g. 250 characters typed gives "还可输入 750 个字".
                String maxText = "还可输入 " + (1000 - s.length()) + " 个字";
                textCountView.setText(maxText);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        photoButton.setOnClickListener(this);
        atButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        photoLayout.setOnClickListener(this);
    }


    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.team_send_root);
        titleBar = (SnapTitleBar) findViewById(R.id.team_send_title_bar);

        contentEdit = (EmojiconEditText) findViewById(R.id.team_send_et);

        textCountView = (TextView) findViewById(R.id.team_send_text_count);
        photoLayout = (SnapWrapLayout) findViewById(R.id.team_send_discuss_photo_layout);

        bottomLayout = (LinearLayout) findViewById(R.id.team_send_discuss_bottom_layout);
        emojiRoot = (LinearLayout) findViewById(R.id.team_send_discuss_emo_root);

        photoButton = (ImageView) findViewById(R.id.team_send_discuss_photo);
        atButton = (ImageView) findViewById(R.id.team_send_discuss_at);
        emojiButton = (ImageView) findViewById(R.id.team_send_discuss_emo);

        addEmojiFragment();

        photoPicker = new ImageSourceDialogFragment();
        photoPicker.setSingleMode(true);
        photoPicker.setCallback(this);
        photoPicker.setCropEnabled(false);
    }

    private void addEmojiFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.team_send_discuss_emo_layout, EmojiconsFragment.newInstance(false))
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 66 carry their paths in "outputList" and are added here
        // directly; every other result is passed on to the picker dialog to handle.
        if (resultCode == RESULT_OK && requestCode == 66 && data != null) {//多图选择
            ArrayList<String> outputList = (ArrayList<String>) data.getSerializableExtra("outputList");
            if (outputList != null && outputList.size() > 0) {
                for (String path : outputList) {
                    addImageView(path);
                }
            }
            // Closes the picker after the images have been added; the state-loss variant avoids an
            // exception if the activity state was already saved.
            photoPicker.dismissAllowingStateLoss();
        } else {
            photoPicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rebuilds the mention list from the MentionSpans now present in the editor, so the contacts
     * come from the text itself rather than from mentionedUserIds.
     */
    private List<ContactsInfoVO> getMentionedContacts() {
        List<ContactsInfoVO> contacts = new ArrayList<>();
        Editable editable = contentEdit.getText();
        // The editor's Editable is normally a SpannableStringBuilder; if it is not, an empty list
        // is returned.
        if (editable instanceof SpannableStringBuilder) {
            SpannableStringBuilder ssb = (SpannableStringBuilder) editable;
            MentionSpan[] spans = ssb.getSpans(0, ssb.length(), MentionSpan.class);
            if (spans != null && spans.length > 0) {
                for (MentionSpan span : spans) {
                    contacts.add((ContactsInfoVO) span.getContact());
                }
            }
        }
        return contacts;
    }

    /**
     * Records the path and adds a thumbnail with its own preview and delete handlers; the closures
     * capture this path and view, so each thumbnail stays tied to its own entry.
     */
    private void addImageView(final String path) {
        imagePaths.add(path);
        final View view = LayoutInflater.from(TeamSendDiscussActivity.this).inflate(R.layout.team_send_discuss_img_layout, photoLayout, false);
        final ImageView imageView = (ImageView) view.findViewById(R.id.team_send_img);
        ImageView deleteView = (ImageView) view.findViewById(R.id.team_send_dele);
        photoLayout.addView(view);
        imageLoader.displayImage("file://" + path, imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TeamSendDiscussActivity.this, ImagePagerActivity.class);
                intent.putExtra("image_urls", toFileUrls(imagePaths));
                // The index is looked up at click time, so it matches the list after earlier
                // deletions; with duplicate paths it finds the first one.
                intent.putExtra("position", imagePaths.indexOf(path));
                startActivity(intent);
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove(Object) drops the first equal path, keeping imagePaths and the visible
                // thumbnails the same size.
                imagePaths.remove(path);
                photoLayout.removeView(view);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.team_send_et) {
            //edit
            ClickUtils.showSoftInput(this, contentEdit);
            if (emojiRoot.getVisibility() == View.VISIBLE) {
                emojiRoot.setVisibility(View.GONE);
            }

        } else if (i == R.id.team_send_discuss_photo) {
            if (emojiRoot.getVisibility() == View.VISIBLE) {
                emojiRoot.setVisibility(View.GONE);
            }
            // Caps attachments at nine and lets the picker choose only the remainder, e.g. 3
            // attached gives a limit of 6.
            if (imagePaths.size() >= 9) {
                ToastUtils.showToast(this, "最多上传9张图片");
            } else {
                // The isAdded check stops a second tap from showing the dialog fragment twice.
                if (!photoPicker.isAdded()) {
                    photoPicker.setMaxSelectCount(9 - imagePaths.size());
                    photoPicker.show(getSupportFragmentManager(), "change_photo");
                }
            }

        } else if (i == R.id.team_send_discuss_at) {
            ClickUtils.hideSoftInput(this, contentEdit);
            // Inserting the at sign goes through MaxLengthInputFilter, which calls handleAtInput
            // and opens the member picker; no picker is started here.
            int curSelection = contentEdit.getSelectionStart();
            contentEdit.getText().insert(curSelection, "@");

        } else if (i == R.id.team_send_discuss_emo) {
            ClickUtils.hideSoftInput(this, contentEdit);
            // Toggles the emoji panel; when closing it, focus returns to the editor so typing can
            // resume.
            if (emojiRoot.getVisibility() == View.VISIBLE) {
                emojiRoot.setVisibility(View.GONE);
                contentEdit.requestFocus();
            } else {
                emojiRoot.setVisibility(View.VISIBLE);
            }

        } else if (i == R.id.team_send_discuss_photo_layout) {
            ClickUtils.hideSoftInput(this, contentEdit);
            if (emojiRoot.getVisibility() == View.VISIBLE) {
                emojiRoot.setVisibility(View.GONE);
                contentEdit.requestFocus();
            }
        }
    }

    private String[] toFileUrls(ArrayList<String> list) {
        String[] resultsUrls;
        if (list != null && !list.isEmpty()) {
            resultsUrls = new String[list.size()];
            int i = 0;
            for (int len = list.size(); i < len; i++) {
                resultsUrls[i] = ("file://" + list.get(i));
            }
        } else {
            resultsUrls = null;
        }
        return resultsUrls;
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(contentEdit);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(contentEdit, emojicon);
    }

    private void send() {
        // Keyboard and emoji panel are closed before the network work starts.
        hideInputPanels();
        // With no images the post goes out at once with a null file-ID list; otherwise the upload
        // runs first and its callback posts.
        if (imagePaths == null || imagePaths.isEmpty()) {
            sendDiscussRequest(null);
        } else {
            uploadImagesThenSend();
        }
    }

    private void hideInputPanels() {
        ClickUtils.hideSoftInput(this, contentEdit);
        if (emojiRoot.getVisibility() == View.VISIBLE) {
            emojiRoot.setVisibility(View.GONE);
        }
    }

    /**
     * 发表讨论
     */
    private void sendDiscussRequest(final List<String> list) {

        RequestParams params = new RequestParams();
        params.put("teamId", teamId);
        // The content is a JSON object holding the text and the comma-joined image file IDs.
        params.put("content", buildContent(list));
        params.put("referUsers", getReferUserIds());

        ApiClient.getWithTenant(ApiUrls.getDiscussionCreateUrl(), params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                // During an image upload, loading is already shown by the upload callback's onStart, so it is shown
                // only when there are no file IDs.
                if (list == null || list.isEmpty()) {//上传图片的时候show过loading，不再show
                    showLoading();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                try {
                    // Only code "0" counts as success; any other code or a JSON parse error falls
                    // through to the generic send-failed toast.
                    if (TextUtils.equals(response.getString("code"), "0")) {
                        ToastUtils.showToast(TeamSendDiscussActivity.this, response.getString("msg"));
                        // On success the team's main screen is opened for this team and this
                        // screen closes; the early return skips the failure toast.
                        Intent intent = new Intent(TeamSendDiscussActivity.this, TeamMainActivity.class);
                        intent.putExtra("TEAM_TEAM_ID", teamId);
                        startActivity(intent);
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ToastUtils.showToast(TeamSendDiscussActivity.this, getString(R.string.send_failed));
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                hideLoading();
                ToastUtils.showToast(TeamSendDiscussActivity.this, s);
            }
        });
    }

    /**
     * 上传图片文件后，拿到imageFIleIds再发动态resp
     */
    private void uploadImagesThenSend() {
        // The loading shown in onStart stays up through the follow-up post and is hidden by that
        // request's callbacks, or here if the upload fails.
        ImageUtils2.uploadImages(imagePaths, new ImageUtils2.ImageListCallback() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(ArrayList<String> imageFileIds) {
                // The post is sent only after every image has an uploaded file ID.
                sendDiscussRequest(imageFileIds);
            }

            @Override
            public void onFailure(String errorMsg) {
                hideLoading();
                ToastUtils.showToast(TeamSendDiscussActivity.this, errorMsg);
            }
        });
    }

    private String buildContent(List<String> fileIDs) {
        TeamDiscussContent discussContent = new TeamDiscussContent();
        discussContent.text = contentEdit.getText().toString();
        // The file IDs are joined with commas; the list is null when the post has no images.
        discussContent.imgList = StringUtils.joinWithSeparator(fileIDs, ",", "");
        return JsonUtils.toJson(discussContent);
    }

    /**
     * 拼装@的人
     */
    public String getReferUserIds() {
        // Joins ids with commas and trims the trailing one, e.g. ["u1","u2"] builds "u1,u2," and
        // returns "u1,u2"; with no ids the result is an empty string.
        StringBuilder referUserIds = new StringBuilder();
        for (String userId : mentionedUserIds) {
            referUserIds.append(userId).append(",");
        }
        String referUserIds2 = referUserIds.toString();
        if (!TextUtils.isEmpty(referUserIds2))
            referUserIds2 = referUserIds2.substring(0, referUserIds2.length() - 1);
        return referUserIds2;
    }

    @Override
    public void onPathResult(String path) {
        addImageView(path);
        photoPicker.dismissAllowingStateLoss();
    }

    /**
     * Checks whole lengths rather than the replaced range, e.g. 995 existing plus 10 pasted gives
     * 1005 > 1000, so the whole insertion is dropped and a toast is shown.
     */
    private class MaxLengthInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (dest.length() + source.length() > 1000) {
                ToastUtils.showToast(getApplicationContext(), getString(R.string.input_max_limit, 1000));
                return "";
            }
            // Runs only for accepted input, so an at sign that would pass the cap never opens the
            // picker.
            handleAtInput(source);
            return source;
        }
    }

    private void handleAtInput(CharSequence source) {
        // Triggers only when the inserted text is exactly one ASCII or full-width at sign; pasted
        // text such as "@abc" does not open the picker.
        if (source.toString().equalsIgnoreCase("@") || source.toString().equalsIgnoreCase("＠")) {
            Intent intent = new Intent();
            intent.setClass(TeamSendDiscussActivity.this, TalkGroupMemActivity.class);
            intent.putExtra("groupId", teamId);
            intent.putExtra("creatorId", mentionedUserIdsPrefix);
            intent.putExtra("groupName", teamName);
            intent.putExtra("myTitle",getString(R.string.title_select_at_people));
            SelectHelper.setSelectMode(intent);
            ArrayList<String> excludeUserIds = new ArrayList<>();
            // The list is new and empty, so the current user is always added, which keeps them out
            // of the selectable members.
            if(!excludeUserIds.contains(UserConfigManager.getInstance().getCurrentUser().getUserId()))
            {
                excludeUserIds.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
            }
            intent.putStringArrayListExtra("myExcludeUserIds", excludeUserIds);
            // The picker allows a single member per at sign, matching the single result read in
            // onSelected.
            intent.putExtra("myMaxSelectMembers", 1);
            SelectHelper.setListener(new ImSelectCallback() {

                @Override
                public void onSelected(List<SelectBaseVO> resultData, List<Activity> activitiesToFinish) {
                    // Only the first selected item is used and cast to ContactsInfoVO; the
                    // picker's activities are then closed.
                    ContactsInfoVO contactsInfoVO = (ContactsInfoVO) resultData.get(0);
                    insertMention(contactsInfoVO);
                    finishActivities(activitiesToFinish);
                }
            });
            startActivity(intent);
        }
    }

    private void insertMention(ContactsInfoVO contactsInfoVO) {
        String userName = contactsInfoVO.getUserName();
        boolean needInsertAt = false;

        // An at sign is prefixed unless one already sits before the cursor. For example, "hi @"
        // with the cursor at 4 inserts "Alice ". Empty text inserts "@Alice ", and a cursor at 0
        // in non-empty text inserts the bare name.
        int selectedCursor = contentEdit.getSelectionStart();

        if (contentEdit.getText().length() == 0) {
            needInsertAt = true;
        } else {
            if (selectedCursor - 1 >= 0) {
                char c = contentEdit.getText().charAt(selectedCursor - 1);
                if (c != '@' && c != '＠') {
                    needInsertAt = true;
                } else {
                    needInsertAt = false;
                }
            } else {
                needInsertAt = false;
            }
        }

        if (needInsertAt) {
            contentEdit.getText().insert(selectedCursor, "@" + userName + " ");
        } else {
            contentEdit.getText().insert(selectedCursor, userName + " ");
        }

        // Existing mention contacts are read back from their spans before the text is rebuilt, so
        // earlier mentions keep their highlight.
        List<ContactsInfoVO> oldMentionContacts = getMentionedContacts();
        oldMentionContacts.add(contactsInfoVO);

        String newContentText = String.valueOf(contentEdit.getText());
        // A trailing at sign left at the end of the text is dropped before the spans are
        // reapplied.
        if (newContentText.endsWith("@") || newContentText.endsWith("＠"))
            newContentText = newContentText.substring(0, newContentText.length() - 1);
        SpannableString spannableString = new SpannableString(newContentText);
        // Each contact marks only the first occurrence of its "@name" or "＠name", with the ASCII
        // form tried first.
        for (ContactsInfoVO entry : oldMentionContacts) {
            String name = entry.getUserName();
            String[] texts = new String[]{"@" + name, "＠" + name};
            for (String text : texts) {
                if (newContentText.contains(text) && newContentText.indexOf(text) + text.length() <= newContentText.length()) {
                    MentionSpan mentionSpan = new MentionSpan();
                    mentionSpan.setContact(entry);
                    mentionSpan.setMentionText(text);
                    mentionSpan.setColor(getResources().getColor(R.color.text_black));
                    mentionSpan.setTextSize(contentEdit.getTextSize());
                    spannableString.setSpan(mentionSpan, newContentText.indexOf(text), newContentText.indexOf(text) + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
            }
        }
        // The styled text replaces the editor content only while under 1000 characters;
        // setTextKeepState keeps the cursor and selection where they were.
        if (spannableString.length() < 1000) {
            contentEdit.setTextKeepState(spannableString);
        }
        // The id is recorded even when the styled text was not applied because of the length
        // check.
        mentionedUserIds.add(contactsInfoVO.getUserId());
    }

    @UIEventHandler(UIEventType.GroupExitMsg)
    public void eventOnGroupExit(UIEvent event) {
        //群解散或者被管理员踢出群聊
        String reasonMsg = (String) event.getData("group_exit_reason_msg");
        String groupId = (String) event.getData("groupId");//被踢出/解散的群
        // Reacts only to exit events for this screen's team, showing the reason supplied with the
        // event.
        if (TextUtils.equals(groupId, this.teamId)) {
            showGroupChangeInfoDialog(reasonMsg);
        }
    }

}
