/*
 * Shows one person's profile and the actions available on it. onCreate reads entry flags from the
 * intent, finds the views, attaches listeners, and then loads the contact. The contact comes from
 * the server when the network is up, otherwise from the local database, with a server fallback
 * when no row exists. Both paths end in bindContact, which stores contactInfo, fills the header
 * and department rows, and applies the server's hidden-field list. It then picks a self, friend or
 * non-friend layout that decides which action buttons show and whether real details
 * (bindContactDetail) or privacy placeholders (setAllPrivate) are written. Friend relation is the
 * string "2" and is kept in step with the local database when friends are added or removed,
 * including through UI events.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.ContextMenuDialog;
import com.neusoft.libuicustom.SnapFormRow;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.feed.PersonalNewHomePageActivity;
import com.neusoft.snap.activities.webView.CommunityActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.friend.FriendRequestService;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.StringResources;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友信息查看
 */
public class ContactDetailInfoActivity extends NmafFragmentActivity {
    /**
     * Its right-hand button opens the friend context menu. It is hidden when the friend feature is
     * off, when viewing oneself and for non-friends.
     */
    private SnapTitleBar titleBar;
    /**
     * 姓名
     */
    private TextView nameText;
    /**
     * Header signature, masked when the contact is private. It is hidden when either side is not a
     * normal (type 0) user.
     */
    private TextView signText;
    /**
     * Company and position are hidden only when both the viewer and the contact are type 0.
     * Otherwise bindContactDetail or setAllPrivate fills them.
     */
    private TextView companyText;
    private TextView positionText;
    /**
     * 头像
     */
    private ImageView portraitImage;
    /**
     * Starts GONE in initViews. bindContact shows it only when the contact has a non-blank gender.
     */
    private ImageView genderImage;
    /**
     * The three tappable rows (mobile, work phone, email) start disabled. bindContactDetail
     * enables each only when a public, non-blank value is shown, and tapping it dials or mails.
     */
    private SnapFormRow mobileRow;
    private SnapFormRow workPhoneRow;
    private SnapFormRow emailRow;
    /**
     * 认证信息
     * */
    private SnapFormRow certifyRow;
    /**
     * Fax and work place are only written, never tapped. setAllPrivate overwrites them with the
     * privacy text.
     */
    private SnapFormRow faxRow;
    private SnapFormRow workPlaceRow;
    /**
     * 个性签名
     * */
    private SnapFormRow signatureRow;
    /**
     * 所有兼职
     * */
    private LinearLayout depLayout;
    /**
     * 知识家园
     * */
    private LinearLayout knowledgeHomeLayout;
    /**
     * 个人主页入口
     */
    private LinearLayout friendGroupLayout;
    /**
     * 发起单聊
     */
    private LinearLayout singleTalkLayout;
    /**
     * 发起密聊
     */
    private LinearLayout secureTalkLayout;
    /**
     * 加为好友
     */
    private LinearLayout addFriendLayout;

    /**
     * Label of the home page entry, set once in initViews to the feed_apps string.
     */
    private TextView friendGroupTextView;
    /**
     * 删除好友对话框
     */
    private ConfirmDialog deleteDialog = null;
    /**
     * 联系人信息
     */
    private ContactsInfoVO contactInfo;
    /**
     * 联系人的Id
     */
    private String userId = null;
    /**
     * Filled from the bound contact in bindContact. The add-friend success path and the home page
     * intents read it instead of contactInfo.
     */
    private String userName = null;
    /**
     * 是否来自“我的”页面
     */
    private boolean fromPersonal = false;

    /**
     * Intent flag isFromContact. It is forwarded to the home page screen when opening it.
     */
    private boolean fromContact = false;

    /**
     * Intent flag isRebackFromContact. When set, the home page entry just finishes this screen
     * instead of opening a new one.
     */
    private boolean rebackFromContact = false;

    /**
     * Keys are the server field names that may appear in notShowFields. They are filled by
     * registerViews, and bindContact uses them to hide fields by name.
     */
    private HashMap<String, View> fieldViews = new HashMap<String, View>();
    
    /**
     * Cached by bindContact so the delete dialog and the delete event can decide whether to mask
     * details without recomputing.
     */
    private boolean vpContact;
    /**
     * Built in loadContactInfo before any load, because bindContact passes it to ImageLoader.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Order matters here. The flags are read before any listener can need them, initViews must run
     * before setListeners and registerViews touch the views, and loading comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Let the base activity initialise before the layout and views are set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail_info);
        fromPersonal = getIntent().getBooleanExtra("isFromPersonal", false);
        fromContact = getIntent().getBooleanExtra("isFromContact", false);
        rebackFromContact = getIntent().getBooleanExtra("isRebackFromContact", false);
        initViews();
        setListeners();
        loadContactInfo();
    }

    /**
     * 根据人员id加载人员
     */
    private void loadContactInfo() {
        // The placeholder avatar is used while loading, for an empty URI and on failure. Images
        // are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_default_person_small)
                .showImageForEmptyUri(R.drawable.icon_default_person_small)
                .showImageOnFail(R.drawable.icon_default_person_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Registration must follow initViews, since the map stores the view references it found.
        registerViews();
        // Offline, the cached row is shown. If there is none, loadLocalContact still tries the
        // server, which will then report its own failure.
        if (NetworkUtils.isNetworkAvailable()) {
            loadRemoteContact(getTargetUserId());
        } else {
            loadLocalContact(getTargetUserId());
        }
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        // Listeners exist before any data arrives, so those that read contact data check
        // contactInfo for null.
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        //知识家园
        knowledgeHomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the userId field, which getTargetUserId has already filled during
                // loadContactInfo.
                if (NetworkUtils.isNetworkAvailable()) {
                    Intent intent = new Intent(getActivity(), CommunityActivity.class);
                    intent.putExtra("isKnowledgeHome", true);
                    intent.putExtra("id", userId);
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(SnapApplication.appContext, getString(R.string.network_error));
                }

            }
        });

        //姓名位置的认证信息
        certifyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(contactInfo != null){
                    //进入认证页面
                    Intent intent = new Intent(ContactDetailInfoActivity.this, H5AppActivity.class);
                    // The page address carries the contact's getThirdUserId value as its id query
                    // parameter.
                    intent.putExtra("H5_URL", "http://library.example/page/artist/artistIntro.html?id=" + contactInfo.getThirdUserId());
                    intent.putExtra("H5_TITLE_FIX_FLAG", true);
                    intent.putExtra("H5_TITLE", "数字艺术馆");
                    startActivity(intent);
                }
            }
        });
        //加好友
        addFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactInfo != null) {
                    // When the contact's friend switch is on, a verification screen collects the
                    // request. Otherwise a request with a default message naming the current user
                    // is sent directly.
                    boolean isSwitchOn = ContactHelper.isFriendSwitchOn(contactInfo);
                    if (isSwitchOn) {
                        ContactHelper.openFriendVerify(getActivity(), contactInfo.getUserId());
                    } else {
                        String content = StringResources.getString(R.string.friend_verify_request_msg, UserConfigManager.getInstance().getCurrentUser().getUserName());
                        ContactHelper.queryWithNetworkCheck(contactInfo.getUserId(), content, new FriendRequestService.FriendRequestCallback() {
                            @Override
                            public void onSuccess() {

                                    // Writes relation "2" locally, the value isFriendRelation
                                    // treats as a friend, so other screens see the new friendship.
                                    SnapDBManager.getInstance(SnapApplication.appContext).updateRelation("2", userId);
                                ToastUtils.showToast(getActivity(), StringResources.getString(R.string.friend_added));

                                //验证后直接跳单聊页面
                                ContactHelper.ChatArgs chatArgs = new ContactHelper.ChatArgs();

                                // The chat target is built from the userId and userName fields,
                                // which bindContact and getTargetUserId have filled.
                                String header = ApiUrls.getSmallAvatarUrl(userId);
                                chatArgs.setAvatarUrl(header);
                                
                                chatArgs.setUserId(userId);

                                chatArgs.setName(userName);
                                
                                chatArgs.setFriend(true);
                                ContactHelper.openChat(getActivity(), chatArgs);
                                // Finishing means that returning from the chat skips this profile.
                                finish();
                            }

                            @Override
                            public void onFailure(String errMsg) {
                                ToastUtils.showToast(getActivity(), errMsg);
                            }
                        });
                    }
                }
            }
        });
        //单聊
        singleTalkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chat opens only after a contact is bound. The layout also stays disabled until
                // then and when canSendMessage is false.
                if (contactInfo != null) {
                    ContactHelper.ChatArgs chatArgs = new ContactHelper.ChatArgs();

                    String header = ApiUrls.getSmallAvatarUrl(contactInfo.getUserId());
                    chatArgs.setAvatarUrl(header);

                    String id = contactInfo.getUserId();
                    chatArgs.setName(contactInfo.getUserName());
                    chatArgs.setUserId(id);

                    ContactHelper.openChat(getActivity(), chatArgs);
                    finish();
                }
            }
        });
        //密聊
        secureTalkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Secure chat only shows a toast and opens no screen.
                ToastUtils.showToast(getActivity(), "点击这里进入密聊界面");
            }
        });

        //个人主页
        friendGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When entered from the personal page or as a return from the contact flow,
                // finishing goes back to the screen that opened this one instead of stacking
                // another home page.
                if (fromPersonal) {
                    finish();
                } else if (rebackFromContact) {
                    finish();
                } else if (fromContact) {
                    Intent intent = new Intent(ContactDetailInfoActivity.this, PersonalNewHomePageActivity.class);
                    intent.putExtra("userId", userId);
                    intent.putExtra("userName", userName);
                    intent.putExtra("isFromContact", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ContactDetailInfoActivity.this, PersonalNewHomePageActivity.class);
                    intent.putExtra("userId", userId);
                    intent.putExtra("userName", userName);
                    startActivity(intent);
                }
            }
        });
        //拨打手机
        mobileRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null and blank guard matters because the row can be enabled from an earlier
                // bind. Each row also stays disabled until bindContactDetail decides it has a
                // usable value.
                if (contactInfo != null
                        && StringUtils.isNotBlank(contactInfo.getMobilephone()))
                    ContactHelper.dialPhone(getActivity(),
                            contactInfo.getMobilephone());
            }
        });
        //拨打公司电话
        workPhoneRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactInfo != null
                        && StringUtils.isNotBlank(contactInfo.getTelephone()))
                    ContactHelper.dialPhone(getActivity(),
                            contactInfo.getTelephone());
            }
        });
        //发送邮件
        emailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactInfo != null
                        && StringUtils.isNotBlank(contactInfo.getEmail()))
                    ContactHelper.sendMail(getActivity(),
                            contactInfo.getEmail());
            }
        });
    }

    /**
     * 初始化views
     */
    private void initViews() {
        // Only looks up views and sets their initial state. No contact data exists yet.
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        //未开启好友功能时隐藏标题栏右侧按钮
        if (!UserConfigManager.getInstance().isEnableFriend()) {
            titleBar.hideRightLayout();
        }
        nameText = (TextView) findViewById(R.id.tvContactName);
        signText = (TextView) findViewById(R.id.contact_detail_sign);
        companyText = (TextView) findViewById(R.id.contact_detail_company);
        positionText = (TextView) findViewById(R.id.contact_detail_position);
        portraitImage = (ImageView) findViewById(R.id.imgPortrait);
        genderImage = (ImageView) findViewById(R.id.imgContactGender);

        // Hidden until bindContact knows whether a gender exists.
        genderImage.setVisibility(View.GONE);

        mobileRow = (SnapFormRow) findViewById(R.id.formrow_mobile_phone);
        workPhoneRow = (SnapFormRow) findViewById(R.id.formrow_work_phone);
        emailRow = (SnapFormRow) findViewById(R.id.formrow_work_email);
        certifyRow = (SnapFormRow) findViewById(R.id.formrow_certify);
        faxRow = (SnapFormRow) findViewById(R.id.formrow_fax);
        workPlaceRow = (SnapFormRow) findViewById(R.id.formrow_work_place);
        signatureRow = (SnapFormRow) findViewById(R.id.formrow_signature);
        depLayout = (LinearLayout) findViewById(R.id.contact_detail_dep_layout);

        // Disabled so taps before the data is bound do nothing.
        mobileRow.setEnabled(false);
        workPhoneRow.setEnabled(false);
        emailRow.setEnabled(false);

        knowledgeHomeLayout = (LinearLayout) findViewById(R.id.knowledge_home_layout);
        singleTalkLayout = (LinearLayout) findViewById(R.id.single_talk_layout);
        secureTalkLayout = (LinearLayout) findViewById(R.id.secure_talk_layout);
        addFriendLayout = (LinearLayout) findViewById(R.id.add_friend_layout);
        friendGroupLayout = (LinearLayout) findViewById(R.id.friend_froup_layout);

        friendGroupTextView = (TextView) findViewById(R.id.friend_froup_textview);

        // The action layouts stay disabled until the end of bindContact enables them.
        singleTalkLayout.setEnabled(false);
        secureTalkLayout.setEnabled(false);
        addFriendLayout.setEnabled(false);
        friendGroupLayout.setEnabled(false);

        // The home page entry is shown only for oneself and for friends, and bindContact decides
        // which.
        friendGroupLayout.setVisibility(View.GONE);
        friendGroupTextView.setText(getString(R.string.feed_apps));


        addFriendLayout.setVisibility(View.GONE);
        singleTalkLayout.setVisibility(View.GONE);
        singleTalkLayout.setVisibility(View.GONE);
    }

    /**
     * 加载本地联系人
     *
     * @param userId 联系人id
     */
    private void loadLocalContact(String userId) {
        // The parameter shadows the userId field. Callers pass getTargetUserId, so both refer to
        // the same contact.
        ContactsInfoVO contactsInfoVO = SnapDBManager.getInstance(getApplication()).getContact(
                userId);
        if (contactsInfoVO != null) {
            bindContact(contactsInfoVO);
        } else {
            // A missing local row falls back to the server rather than leaving the screen empty.
            loadRemoteContact(getTargetUserId());
        }
    }

    /**
     * 注册联系人各个字段的显示控件
     */
    private void registerViews() {
        // Keys must match the field names the server returns in notShowFields, or those fields are
        // not hidden.
        fieldViews.put("name", nameText);
        fieldViews.put("gender", genderImage);
        fieldViews.put("introduce", signText);
        fieldViews.put("mobilephone", mobileRow);
        fieldViews.put("telephone", workPhoneRow);
        fieldViews.put("email", emailRow);
        fieldViews.put("fax", faxRow);
        fieldViews.put("workPlace", workPlaceRow);
        fieldViews.put("company", companyText);
    }

    /**
     * 从服务器上获取联系人详细信息并刷新
     * 
     * @param userId 联系人id
     */
    private void loadRemoteContact(String userId) {
        // Requests user/obtain for one userId. The loading indicator spans from onStart to
        // onFinish.
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        ApiClient.getApi("user/obtain", params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // A missing code defaults to 0 and counts as success. Any non-zero code only
                    // shows the server's msg and binds nothing.
                    int code = JsonUtils.getIntOrDefault(response, "code", 0);
                    String msg = JsonUtils.getString(response, "msg");

                    if (code != 0) {
                        ToastUtils.showToast(ContactDetailInfoActivity.this, msg);
                    } else {
                        // 清除原有的缓存
                        ContactHelper.clearImCache(getTargetUserId());

                        // A missing result object throws. The catch below turns that, and any
                        // parse error, into the request_error toast.
                        JSONObject result = response.getJSONObject("result");
                        PersonalInfoVO personInfo = JsonUtils.fromJson(result.toString(),
                                PersonalInfoVO.class);
                        // The conversion may yield null. In that case an empty contact is still
                        // bound so the id and name below are shown.
                        ContactsInfoVO contact = ContactHelper.toContactsInfo(personInfo);
                        if (contact == null) {
                            contact = new ContactsInfoVO();
                        }

                        // userId and userName are taken straight from the raw result JSON and
                        // override whatever the conversion produced.
                        String vuserId = JsonUtils.getString(result, "userId");
                        contact.setUserId(vuserId);
                        String userName = JsonUtils.getString(result, "userName");
                        contact.setUserName(userName);
                        // 保存, 只保存'我'的好友
                        if (isFriendRelation(contact)) {
                            SnapDBManager.getInstance(SnapApplication.getInstance()).saveContact(contact);

                            UIEvent uiEvent = new UIEvent();
                            uiEvent.setType(UIEventType.UpdateLocalContactInfo);
                            UIEventManager.getInstance().broadcast(uiEvent);
                        }

                        // Non-friends are still displayed even though they are not saved.
                        bindContact(contact);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getActivity(), R.string.request_error);
                }
            }

            @Override
            public void onFailure(Throwable error, String errMsg) {
                // Network-level failure. Nothing is bound and the previous display stays as it
                // was.
                error.printStackTrace();
                ToastUtils.showToast(getActivity(), R.string.request_error);
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        });
    }

    /**
     * Swaps in the privacy_unopen text whenever isPrivate is true. For example, ("13800", true)
     * gives the privacy text, while ("13800", false) gives "13800".
     */
    private String maskIfPrivate(String text, boolean isPrivate) {
        return isPrivate ? getResources().getString(R.string.privacy_unopen) : text;
    }

    /**
     * Type 0 marks a normal personal user, as opposed to an enterprise user, in the branch in
     * bindContact.
     */
    private boolean isNormalType(PersonalInfoVO currentUser) {
        return currentUser.getType() == 0;
    }

    private boolean isNormalContactType(ContactsInfoVO contact) {
        return contact.getType() == 0;
    }

    /**
     * Rebuilds the department list from a JSON array of DepInfo. An empty string leaves the
     * existing rows untouched.
     */
    private void showDepartments(String deptJson, boolean isPrivate) {
        if (!TextUtils.isEmpty(deptJson)) {
            if (depLayout != null) {
                depLayout.removeAllViews();
            }
            // A null result adds nothing, so the layout stays empty after the clear above.
            List<PersonalInfoVO.DepInfo> depInfos = JsonUtils.fromJsonList(deptJson, PersonalInfoVO.DepInfo.class);
            if (depInfos != null) {
                for (PersonalInfoVO.DepInfo item : depInfos) {
                    View itemView = LayoutInflater.
                            from(this)
                            .inflate(R.layout.contact_detail_info_dep_layout, null);
                    TextView nextNameTv = (TextView) itemView.findViewById(R.id.contact_detail_info_dep_value);
                    TextView nextPositionTv = (TextView) itemView.findViewById(R.id.contact_detail_info_dep_position_value);
                    ImageView nextTypeImg = (ImageView) itemView.findViewById(R.id.contact_detail_info_dep_type);
                    // With several entries each gets an enterprise or part-time icon based on
                    // deptType. A single entry keeps its icon slot INVISIBLE, so the text stays
                    // aligned.
                    if (depInfos.size() > 1) {
                        String deptType = item.deptType;
                        nextTypeImg.setBackgroundResource("enterprise".equals(deptType) ? R.drawable.detail_info_dep_enterprise : R.drawable.detail_info_dep_part_time);
                    } else if (depInfos.size() == 1) {
                        nextTypeImg.setVisibility(View.INVISIBLE);
                    }

                    // The name is composed like this: parentDept "A" with dept "B" gives "A-B"; an
                    // empty parentDept gives "B"; an empty dept gives "A"; both empty gives
                    // position_undefined.
                    String deptName = "";
                    if (TextUtils.isEmpty(item.parentDept)) {
                        deptName = item.dept;
                    } else {
                        if (TextUtils.isEmpty(item.dept)) {
                            deptName = item.parentDept;
                        } else {
                            deptName = item.parentDept + "-" + item.dept;
                        }
                    }

                    if (TextUtils.isEmpty(deptName))
                        deptName = this.getString(R.string.position_undefined);
                    String positionName = item.position;
                    if (TextUtils.isEmpty(positionName)) {
                        positionName = this.getString(R.string.position_undefined);
                    }
                    // Privacy masks both the name and the position after the defaults, so a
                    // private contact never shows position_undefined.
                    if (isPrivate) {
                        deptName = getResources().getString(R.string.privacy_unopen);
                    }
                    nextNameTv.setText(deptName);
                    if (isPrivate) {
                        positionName = getResources().getString(R.string.privacy_unopen);
                    }
                    nextPositionTv.setText(positionName);
                    depLayout.addView(itemView);
                }
            }
        }
    }

    /**
     * 显示个人用户信息
     * 
     * @param contact 联系人信息
     */
    private void bindContact(final ContactsInfoVO contact) {
        
        // Stored first so the click listeners and the menu see the current contact.
        contactInfo = contact;
        
        // The large avatar is shown in place. The original-size URL is used only for the
        // full-screen viewer.
        String avatarUrl = ApiUrls.getLargeAvatarUrl(contact.getUserId());
        final String orginalAvatarUrl = ApiUrls.getOriginalAvatarUrl(contact.getUserId());
        
        ImageLoader.getInstance().displayImage(avatarUrl, portraitImage, displayOptions);
        portraitImage.setEnabled(true);
        
        portraitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer receives a one-element URL array and opens at position 0.
                List<String> picUrls = new ArrayList<>();
                picUrls.add(orginalAvatarUrl);
                String[] urls=picUrls.toArray(new String[picUrls.size()]);
                Intent intent = new Intent(getActivity(),
                        ImagePagerActivity.class);
                intent.putExtra("image_urls", urls);
                intent.putExtra("position",0);
                startActivity(intent);
            }
        });
        
        // hide == 1 marks the whole profile private. Every maskIfPrivate call here and in
        // bindContactDetail uses this flag.
        boolean isPrivate = contact.getHide()==1;
        
        // 姓名
        userName = contact.getUserName();
        // Blank names show the "暂无" placeholder.
        nameText.setText(StringUtils.defaultIfBlank(userName, "暂无"));

        // 签名
        signText.setText(maskIfPrivate(StringUtils.defaultIfBlank(contact.getIntroduce(), "暂无"), isPrivate));
        // The same masked signature is written both to the header text and to the signature row.
        signatureRow.setText(maskIfPrivate(StringUtils.defaultIfBlank(contact.getIntroduce(), "暂无"), isPrivate));
        // 性别
        if (StringUtils.isBlank(contact.getGender())) {
            genderImage.setVisibility(View.GONE);
        } else {
            genderImage.setVisibility(View.VISIBLE);
            if ("男".equals(contact.getGender())) {
                genderImage.setImageResource(R.drawable.icon_man);
            } else {
                genderImage.setImageResource(R.drawable.icon_woman);
            }
        }
        // The viewer's profile drives both the type check here and the VP check further down.
        PersonalInfoVO currentUser = UserConfigManager.getInstance().getCurrentUser();
        // Departments are still filled below even when their layout is hidden here.
        if (isNormalType(currentUser) && isNormalContactType(contact)) {//如果是个人直接隐藏公司和职位
            companyText.setVisibility(View.GONE);
            positionText.setVisibility(View.GONE);

        } else {
            //企业人隐藏个性签名
            signText.setVisibility(View.GONE);
            //工位
            workPlaceRow.setVisibility(View.GONE);
            //兼职
            depLayout.setVisibility(View.GONE);
        }

        // Only an authentication value of exactly "1" shows the certification row, labelled with
        // the contact's name.
        if (TextUtils.equals(contact.getAuthentication(), "1")) {//有认证信息
            certifyRow.setVisibility(View.VISIBLE);
            String artistInfo = contactInfo.getUserName();
            certifyRow.setText(artistInfo);
        } else {
            certifyRow.setVisibility(View.GONE);
        }
        
        // Computed before the branches because both the non-friend branch and the later delete
        // handlers read it.
        vpContact = isVpContact(contact);

        // Uses the same private flag, so department names and positions are masked together with
        // the other fields.
        showDepartments(contact.getDeptInfos(), isPrivate);

        // 不显示的字段：姓名、性别、签名、公司占位隐藏，其余完全隐藏
        List<String> notShowFields = JsonUtils.fromJsonList(contact.getNotShowFields(), String.class);
        if (notShowFields != null) {
            for (String fieldName : notShowFields) {
                if (fieldViews.containsKey(fieldName)) {
                    if (TextUtils.equals(fieldName, "name")
                    || TextUtils.equals(fieldName, "gender")
                            || TextUtils.equals(fieldName, "introduce")
                    || TextUtils.equals(fieldName, "company")) {
                        fieldViews.get(fieldName).setVisibility(View.INVISIBLE);
                    } else {
                        fieldViews.get(fieldName).setVisibility(View.GONE);
                    }
                }
            }
        }
        

        // 查看自己的信息
        if (isSelfContact()) {
            this.titleBar.hideRightLayout();

            bindContactDetail(contact);

            findViewById(R.id.contact_function).setVisibility(View.GONE);
            
            addFriendLayout.setVisibility(View.GONE);
            singleTalkLayout.setEnabled(false);
            friendGroupLayout.setVisibility(View.VISIBLE);
        } else if (isFriendRelation(contact)) {//是好友
            bindContactDetail(contact);
            addFriendLayout.setVisibility(View.GONE);
            singleTalkLayout.setVisibility(View.VISIBLE);
            friendGroupLayout.setVisibility(View.VISIBLE);
            
            this.titleBar.setRightLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFriendRelation(contact)) {
                        showContextMenu();
                    }
                }
            });
        } else {//非我的好友
            // Non-friends never get the context menu.
            this.titleBar.hideRightLayout();
            
            //自己不是VP用户而对方是VP用户时隐藏详细信息
            if (!isVpSelf(currentUser) && vpContact){
                if (UserConfigManager.getInstance().isEnableFriend())
                    addFriendLayout.setVisibility(View.VISIBLE);
                singleTalkLayout.setVisibility(View.INVISIBLE);
                friendGroupLayout.setVisibility(View.GONE);
                setAllPrivate();
                
            } else {
                bindContactDetail(contact);
                
                if (UserConfigManager.getInstance().isEnableFriend()) {
                    addFriendLayout.setVisibility(View.VISIBLE);
                    friendGroupLayout.setVisibility(View.GONE);
                }

                // In friend-only chat mode, non-friends cannot be messaged, so the chat entry is
                // removed.
                if (UserConfigManager.getInstance().isFriendChatOnly())
                    singleTalkLayout.setVisibility(View.GONE);
                else
                    singleTalkLayout.setVisibility(View.VISIBLE);

                // Chat is disabled when the intent's canSendMsg is false or the target is oneself.
                singleTalkLayout.setEnabled(canSendMessage() && !isSelfContact());
            }
        }

        // Every branch above falls through to here, so once any contact is bound these layouts
        // are enabled, and chat only when messages may be sent. initViews keeps them disabled, so taps before the first bind
        // do nothing.
        addFriendLayout.setEnabled(true);
        singleTalkLayout.setEnabled(canSendMessage() && !isSelfContact());
        secureTalkLayout.setEnabled(true);
        friendGroupLayout.setEnabled(true);
    }

    /**
     * Overwrites company, position and every contact row with the privacy text in the normal
     * colour. It disables the three tappable rows so nothing can be dialed or mailed.
     */
    private void setAllPrivate() {
        String privateText = getResources().getString(R.string.privacy_unopen);
        companyText.setText(privateText);
        positionText.setText(privateText);
        
        int color = getResources().getColor(R.color.formrow_text);
        
        mobileRow.setTextColor(color);
        mobileRow.setText(privateText);
        workPhoneRow.setTextColor(color);
        workPhoneRow.setText(privateText);
        emailRow.setTextColor(color);
        emailRow.setText(privateText);
        faxRow.setTextColor(color);
        faxRow.setText(privateText);
        
        
        workPlaceRow.setText(privateText);
        mobileRow.setEnabled(false);
        workPhoneRow.setEnabled(false);
        emailRow.setEnabled(false);
        
    }

    /**
     * Green marks a value that is non-blank and not private, and anything else uses formrow_text.
     * For example, mobile "138" with hide 0 is green and tappable, while hide 1 gives the privacy
     * text in the normal colour and the row disabled.
     */
    private void bindContactDetail(ContactsInfoVO contact) {
        boolean isPrivate = contact.getHide()==1;

        companyText.setText(maskIfPrivate(StringUtils.defaultIfBlank(contact.getCompany(), "暂无"), isPrivate));
        positionText.setText(maskIfPrivate(StringUtils.defaultIfBlank(contact.getPos(), "暂无"), isPrivate));

        // 有内容且公开的字段用绿色显示，否则用普通颜色
        int color = 0;

        // hideMobile == 1 shows the fixed "未公开" text for the mobile row, whatever the general
        // privacy flag.
        boolean exists =  contact.getHideMobile()==1;
        if(exists){
            //手机不可见
            color = getResources().getColor(R.color.formrow_text);
            mobileRow.setTextColor(color);
            mobileRow.setText("未公开");
            
        } else {
            boolean isMoblieEmpty = StringUtils.isBlank(contact.getMobilephone());
            if (isMoblieEmpty || isPrivate) {
                color = getResources().getColor(R.color.formrow_text);
            } else {
                if(!isMoblieEmpty)
                    color = getResources().getColor(R.color.common_text_color_green);
            }
            mobileRow.setTextColor(color);
            mobileRow.setText(maskIfPrivate(StringUtils.defaultIfBlank(contact.getMobilephone(), "暂无"), isPrivate));

        }
        //公司座机
        boolean isTelEmpty = StringUtils.isBlank(contact.getTelephone());
        if (isTelEmpty || isPrivate) {
            color = getResources().getColor(R.color.formrow_text);
        } else {
            if(!isTelEmpty)
                color = getResources().getColor(R.color.common_text_color_green);
        }

        workPhoneRow.setTextColor(color);
        workPhoneRow.setText(maskIfPrivate(StringUtils.defaultIfBlank(contact.getTelephone(), "暂无"), isPrivate));
        boolean isEmailEmpty = StringUtils.isBlank(contact.getEmail());
        if (isEmailEmpty || isPrivate) {
            color = getResources().getColor(R.color.formrow_text);
        } else {
            if(!isEmailEmpty)
                color = getResources().getColor(R.color.common_text_color_green);
        }

        emailRow.setTextColor(color);
        emailRow.setText(maskIfPrivate(StringUtils.defaultIfBlank(contact.getEmail(), "暂无"), isPrivate));
        boolean isFaxEmpty = StringUtils.isBlank(contact.getFax());
        if (isFaxEmpty || isPrivate) {
            color = getResources().getColor(R.color.formrow_text);
        } else {
            if(!isFaxEmpty)
                color = getResources().getColor(R.color.common_text_color_green);
        }

        faxRow.setTextColor(color);
        faxRow.setText(maskIfPrivate(StringUtils.defaultIfBlank(contact.getFax(), "暂无"), isPrivate));
        workPlaceRow.setText(maskIfPrivate(StringUtils.defaultIfBlank(contact.getWorkPlace(), "暂无"), isPrivate));

        // Each tappable row is enabled only when a real, public value is displayed. The mobile row
        // also requires hideMobile not to be set.
        mobileRow.setEnabled(!exists && !isPrivate && !StringUtils.isBlank(contact.getMobilephone()));
        workPhoneRow.setEnabled(!isPrivate && !StringUtils.isBlank(contact.getTelephone()));
        emailRow.setEnabled(!isPrivate && !StringUtils.isBlank(contact.getEmail()));
    }

    /**
     * 显示上下文弹出菜单
     */
    private void showContextMenu() {
        // The star item's label reflects the current star state, so it reads either set or cancel.
        String txt = contactInfo.getStarFriend() ? getString(R.string.cancel_star_friends)
                : getString(R.string.set_star_friends);

        List<ContextMenuDialog.ContextMenuItem> items = new ArrayList<ContextMenuDialog.ContextMenuItem>();
        // The menu has delete, star toggle, and cancel (with a null listener) entries. The delete
        // entry uses the cached confirm dialog.
        items.add(new ContextMenuDialog.ContextMenuItem(getString(R.string.delete_friends), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDeleteDialog().show();
            }
        }));
        items.add(new ContextMenuDialog.ContextMenuItem(txt, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStarFriendConfirm();
            }
        }));
        items.add(new ContextMenuDialog.ContextMenuItem(getString(R.string.cancel_button), null));

        if (items.size() > 0) {
            ContextMenuDialog menu = new ContextMenuDialog(getActivity());
            for (ContextMenuDialog.ContextMenuItem item : items) {
                menu.addItem(item);
            }
            menu.layoutItems();
            menu.show();
        }
    }

    /**
     * 是否设置星标好友确认对话框
     */
    private void showStarFriendConfirm() {
        // Acts only for a bound contact that is still a friend.
        if (contactInfo == null || !isFriendRelation(contactInfo)) {
            return;
        }

        ConfirmDialog cd = new ConfirmDialog(this);
        cd.setTitle("提示");
        cd.setMessage(contactInfo.getStarFriend() ? getString(R.string.cancel_star_friends_confirm)
                : getString(R.string.set_star_friends_tip));
        // 点击确定
        cd.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current star state. setStarFriend stores the opposite value once the
                // server confirms.
                setStarFriend(contactInfo.getUserId(), contactInfo.getStarFriend());
            }
        });
        cd.show();
    }

    /**
     * 显示确认删除好友对话框
     */
    private ConfirmDialog getDeleteDialog() {
        // Built once and reused. Its confirm handler always reads getTargetUserId, so reuse is
        // consistent for this screen.
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(getActivity());
            deleteDialog.setMessage(R.string.confirm_delete_friend);
            deleteDialog.setTitle("提示");
            // 点击确定
            deleteDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fails fast offline, before the loading indicator is shown.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        ToastUtils.showToast(SnapApplication.appContext, R.string.network_error);
                        return;
                    }
                    showLoading();

                    ContactHelper.deleteFriend(getActivity(), getTargetUserId(), new ImCallback() {
                        @Override
                        public void onSuccess(Object info) {
                            hideLoading();
                            //删除好友关系
                            SnapDBManager.getInstance(SnapApplication.appContext).updateRelation("0", getTargetUserId());
                            ToastUtils.showToast(getActivity(), "已解除好友关系");
                            if(UserConfigManager.getInstance().isEnableFriend()) {
                                addFriendLayout.setVisibility(View.VISIBLE);
                                friendGroupLayout.setVisibility(View.GONE);
                            }

                            // The flag is set when the viewer lacks VP and the contact has it. In
                            // that case chat is hidden and the profile is reloaded, so the details
                            // are re-bound from server data under the new relation.
                            boolean flag = false;

                            if(!isVpSelf(UserConfigManager.getInstance().getCurrentUser()) && vpContact)
                                flag = true;
                            if(UserConfigManager.getInstance().isFriendChatOnly() || flag) {
                                singleTalkLayout.setVisibility(View.INVISIBLE);
                            }else {
                                singleTalkLayout.setVisibility(View.VISIBLE);

                            }
                            titleBar.hideRightLayout();

                            if(flag) {
                                loadRemoteContact(getTargetUserId());
                            }
                        }

                        @Override
                        public void onFailure(int errCode, String errMsg) {
                            hideLoading();
                            ToastUtils.showToast(getActivity(), "操作失败");
                        }
                    });

                }
            });
        }

        return deleteDialog;
    }

    /**
     * Reads the intent's userId once and caches it in the field. releaseViews clears the field, so
     * a later call reads the intent again.
     */
    private String getTargetUserId() {
        if (userId == null) {
            userId = getIntent().getStringExtra("userId");
        }

        return userId;
    }

    /**
     * 是否可以发送信息
     */
    private boolean canSendMessage() {
        // Defaults to true when the intent carries no canSendMsg extra.
        return getIntent().getBooleanExtra("canSendMsg", true);
    }

    /**
     * 是否人员是VP用户
     */
    private boolean isVpContact(ContactsInfoVO r) {
        // Only vp == 1 counts as VP, for both the contact and the viewer.
        return r.getVp() == 1;
    }

    private boolean isVpSelf(PersonalInfoVO appInfo) {
        return appInfo.getVp() == 1;
    }

    /**
     * 是否已经是联系人好友关系
     */
    private boolean isFriendRelation(ContactsInfoVO r) {
        if(r == null) {
            return false;
        } else {
            String relation = r.getRelation();
            return TextUtils.equals(relation, "2");
        }
    }

    /**
     * Compares the target id from the intent, not the bound contact's id.
     */
    private boolean isSelfContact() {
        String uid = getTargetUserId();
        return ContactHelper.isSelfId(uid);
    }

    /**
     * Sends only friendId. The direction of the change is inferred locally by flipping starFriend
     * when the response code is "0".
     */
    private void setStarFriend(final String userId, final boolean starFriend) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(this, getString(R.string.network_error));
            return;
        }

        RequestParams params = new RequestParams();
        params.put("friendId", userId);
        ApiClient.postWithTenant(ApiUrls.getFriendSetStarUrl(), params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();

                try {
                    // The server's msg is toasted whether or not the code is "0".
                    ToastUtils.showToast(ContactDetailInfoActivity.this, response.getString("msg"));
                    if (TextUtils.equals("0", response.getString("code"))) {
                        // 修改更新本地数据库
                        SnapDBManager.getInstance(ContactDetailInfoActivity.this).setStarFriend(userId,
                                !starFriend);
                        // 刷新通讯录
                        contactInfo.setStarFriend(!starFriend);
                        UIEvent uiEvent = new UIEvent();
                        uiEvent.setType(UIEventType.UpdateLocalContactInfo);
                        UIEventManager.getInstance().broadcast(uiEvent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String errMsg) {
                hideLoading();
                ToastUtils.showToast(ContactDetailInfoActivity.this, getString(R.string.network_error));
            }
        });
    }

    /**
     * 好友申请被接受
     *
     * @param uiEvent 事件
     */
    @UIEventHandler(UIEventType.FriendMsgAccept)
    public void eventOnFriendMsgAccept(UIEvent uiEvent) {
        // The event data under "data" is cast to a received message. The handler acts when the
        // target is either the sender or the recipient.
        ReceivedMessageBodyBean msg = (ReceivedMessageBodyBean) uiEvent.getData("data");

        // The friend layout is shown at once, and then the profile is reloaded so the details come
        // from the server under the new relation.
        if (msg.getSender().equals(getTargetUserId())||msg.getRecipient().equals(getTargetUserId())) {
            //接受通知“已经是好友啦”
            addFriendLayout.setVisibility(View.GONE);
            singleTalkLayout.setVisibility(View.VISIBLE);
            friendGroupLayout.setVisibility(View.VISIBLE);

            titleBar.showRightLayout();

            //重新请求人员信息
            loadRemoteContact(getTargetUserId());

        }
    }

    @UIEventHandler(UIEventType.FriendMsgDelete)
    public void eventOnFriendMsgDelete(UIEvent uiEvent) {

        // Only a deletion sent by the target user is handled. The layout changes match the delete
        // dialog's success path.
        ReceivedMessageBodyBean msg = (ReceivedMessageBodyBean) uiEvent.getData("data");
        if(msg.getSender().equals(getTargetUserId())) {

            if (UserConfigManager.getInstance().isEnableFriend()) {
                addFriendLayout.setVisibility(View.VISIBLE);
                friendGroupLayout.setVisibility(View.GONE);
            }
            boolean flag = false;

            if (!isVpSelf(UserConfigManager.getInstance().getCurrentUser()) && vpContact)
                flag = true;

            if (UserConfigManager.getInstance().isFriendChatOnly() || flag) {
                singleTalkLayout.setVisibility(View.INVISIBLE);
            } else {
                singleTalkLayout.setVisibility(View.VISIBLE);

            }
            titleBar.hideRightLayout();

            if (flag) {
                loadRemoteContact(getTargetUserId());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears view references after the base class finishes its teardown.
        super.onDestroy();
        releaseViews();
    }

    /**
     * Empties the action and department layouts and drops references to views, dialogs and cached
     * state once the screen is destroyed.
     */
    private void releaseViews() {
        if (friendGroupLayout != null) {
            friendGroupLayout.removeAllViews();
            friendGroupLayout = null;
        }
        if (addFriendLayout != null) {
            addFriendLayout.removeAllViews();
            addFriendLayout = null;
        }

        if(singleTalkLayout != null) {
            singleTalkLayout.removeAllViews();
            singleTalkLayout = null;
        }
        if (fieldViews != null) {
            fieldViews.clear();
            fieldViews = null;
        }
        if (portraitImage != null) {
            portraitImage.setBackgroundDrawable(null);
            portraitImage = null;
        }
        if (genderImage != null) {
            genderImage.setBackgroundDrawable(null);
            genderImage = null;
        }
        if (depLayout != null) {
            depLayout.removeAllViews();
            depLayout = null;
        }
        friendGroupTextView = null;
        titleBar = null;
        nameText = null;
        contactInfo = null;
        signText = null;
        companyText = null;
        positionText = null;
        mobileRow = null;
        workPhoneRow = null;
        emailRow = null;
        faxRow = null;
        workPlaceRow = null;
        deleteDialog = null;
        userId = null;
        userName = null;
        displayOptions = null;
    }
}
