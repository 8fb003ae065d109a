/*
 * Binds a list of chat message beans to list rows, choosing a row layout for each message from its
 * message type, its attached file's origin and whether the sender is the current user.
 * getItemViewType turns each message into a row kind, inflateItemView inflates the matching layout
 * when the list has no recycled view to reuse, and getView fills the row. getView also attaches
 * shared click listeners that read the message or a payload from view tags and then open an
 * activity or broadcast a UI event. The message list is held by reference, and the add and remove
 * methods change it in place and then call notifyDataSetChanged. Image display options built in
 * the constructor use two inner helpers: one rescales bitmaps, and one clips chat pictures into
 * left or right bubble shapes.
 */
package com.neusoft.snap.adapter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.google.gson.Gson;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageLinkBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageMsgJsonBean;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.util.RandomUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.group.team.TeamDiscussDetailActivity;
import com.neusoft.snap.activities.im.ApplyGroupActivity;
import com.neusoft.snap.activities.im.VideoPlayerActivity;
import com.neusoft.snap.activities.map.LocationShowActivity;
import com.neusoft.snap.activities.officialAccounts.ArticleDetailActivity;
import com.neusoft.snap.activities.officialAccounts.OfficialAccountDetailActivity;
import com.neusoft.snap.activities.onlinedisk.ShareFolderActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.onlinedisk.detail.NetFileDetailActivity;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.EmojiUtils;
import com.neusoft.snap.utils.FileDownloader;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.TokenFetcher;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.AudioPlayerController;
import com.neusoft.snap.views.BubbleImageView;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.AddressInfoVO;
import com.neusoft.snap.vo.CardVO;
import com.neusoft.snap.vo.GroupCardVO;
import com.neusoft.snap.vo.OfficialAccountsMsgVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.belrorix.emoji.EmojiconTextView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM功能-聊天信息显示适配器
 *
 */
public class ChatMessageAdapter extends BaseAdapter {

    // 文件下载目录
    private String downloadDir;
    // 会话消息
    private List<ReceivedMessageBodyBean> messages = new ArrayList<>();
    // 上下文
    private Context context;
    // 图片加载选项
    private DisplayImageOptions microAppOptions;
    /**
     * Each options object below is built once in the constructor and handed to
     * imageLoader.displayImage for one kind of picture. They differ in placeholder drawable, scale
     * type, and whether ImageScaleProcessor resizes the bitmap or BubbleBitmapDisplayer clips it.
     */
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions locationOptions;
    private DisplayImageOptions videoOptions;
    private DisplayImageOptions videoCoverOptions;
    private DisplayImageOptions receivedImageOptions;
    private DisplayImageOptions sentImageOptions;
    private DisplayImageOptions officialBigOptions;
    private DisplayImageOptions officialSmallOptions;
    private DisplayImageOptions webUrlOptions;

    // 图片加载器
    private ImageLoader imageLoader;
    // 布局加载器
    private LayoutInflater inflater;
    // 视图参数
    private ViewGroup.LayoutParams layoutParams;
    // 窗口管理器，用于获取屏幕宽高
    private WindowManager windowManager;
    // 消息气泡最大宽度
    private int maxBubbleWidth;
    // 消息气泡最小宽度
    private int minBubbleWidth;

    // 当前用户标识
    private String currentUserId = "";
    // 会话目标Id，群Id或用户userId
    private String targetId = "";
    // 消息类型，用于区分是一对一聊天还是群聊
    private String messageType;
    /**
     * Relative path appended to ApiUrls.getBaseUrl() when getView builds a voice download URL; the
     * fileId and tenantId query parameters are added after it there.
     */
    private String voiceDownloadPath = "mobile/file/voice/download";

    private Gson gson = new Gson();

    // 链接点击监听
    private View.OnClickListener h5LinkListener = new View.OnClickListener() {
        // Used by url rows, which store the page address as the view's plain tag and the message
        // under R.id.tag_msg; an empty address does nothing, otherwise the page opens in
        // H5AppActivity with an empty title.
        public void onClick(View v) {
            String url = (String) v.getTag();
            if (!TextUtils.isEmpty(url)) {
                Intent i = new Intent(context, H5AppActivity.class);
                i.putExtra("H5_URL", url);
                i.putExtra("H5_TITLE", "");
                i.putExtra("IS_FROM_IM", true);
                context.startActivity(i);
            }
        }
    };

    // 公众号卡片
    private View.OnClickListener articleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the file bean set by the public_account and public_account_article rows;
            // a null tag or any other origin value does nothing.
            ReceivedMessageFileBean fmfb = (ReceivedMessageFileBean) v.getTag();
            if (fmfb != null) {
                if (TextUtils.equals(fmfb.getFrom(), "public_account")) {
                    Intent intent = new Intent(context, OfficialAccountDetailActivity.class);
                    intent.putExtra("id", fmfb.getId());
                    context.startActivity(intent);
                } else if (TextUtils.equals(fmfb.getFrom(), "public_account_article")) {
                    // The article payload is JSON in the bean's content; if it cannot be turned
                    // into an OfficialAccountsMsgVO, the click opens nothing.
                    OfficialAccountsMsgVO data = JsonUtils.fromJson(fmfb.getContent(), OfficialAccountsMsgVO.class);
                    if (data != null) {
                        Intent intent = new Intent(context, ArticleDetailActivity.class);
                        intent.putExtra("OFFCIAL_ACCOUNT_ARTICLE", data);
                        intent.putExtra("H5_TITLE_FIX_FLAG", true);
                        context.startActivity(intent);
                    }
                }
            }

        }
    };

    // 群聊名片点击监听
    private View.OnClickListener groupCardListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The group card row sets this tag only when the card info parsed, so unparsed cards
            // have no listener at all; the group type is sent as a String extra.
            GroupCardVO vo = (GroupCardVO) v.getTag();
            if (vo != null) {
                Intent intent = new Intent(context, ApplyGroupActivity.class);
                intent.putExtra("groupId", vo.groupId);
                intent.putExtra("GROUP_TYPE", String.valueOf(vo.groupType));
                intent.putExtra("groupName", vo.groupName);
                context.startActivity(intent);
            }
        }
    };

    // 名片点击监听
    private View.OnClickListener contactListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag is the whole message; the contact card inside its file bean supplies the
            // user id, and a message with no card does nothing.
            ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) v.getTag();
            if (bean != null) {
                CardVO cardVO = bean.getMessage().getFmfb().getContact();
                if (cardVO != null) {
                    ContactHelper.ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
                    args.setUserId(cardVO.getUserId());
                    ContactHelper.openContactDetail(context, args);
                }
            }
        }
    };

    // 视频点击监听
    private View.OnClickListener videoListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Video id and name come from the message's file bean and are passed unchanged to
            // VideoPlayerActivity.
            ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) v.getTag();
            if (bean != null) {
                String videoId = bean.getMessage().getFmfb().getId();
                String videoName = bean.getMessage().getFmfb().getName();
                Intent intent = new Intent();
                intent.setClass(context, VideoPlayerActivity.class);
                intent.putExtra("video_id", videoId);
                intent.putExtra("video_name", videoName);
                context.startActivity(intent);
            }
        }
    };

    // 消息文本中链接点击监听
    private View.OnClickListener linkListener = new View.OnClickListener() {

        // Called through LinkClickableSpan, which first replaces the view's plain tag with the
        // clicked link bean; only the "link_url" and "link_phone" types act, and any other type is
        // ignored.
        public void onClick(View v) {
            ReceivedMessageLinkBean linkBean = (ReceivedMessageLinkBean) v.getTag();
            if (linkBean != null) {
                if (TextUtils.equals(linkBean.type, "link_url")) {
                    Intent i = new Intent(context, H5AppActivity.class);
                    i.putExtra("H5_URL", linkBean.text);
                    i.putExtra("H5_TITLE", "");
                    i.putExtra("IS_FROM_IM", true);
                    context.startActivity(i);
                } else if (TextUtils.equals(linkBean.type, "link_phone")) {
                    // 拨打电话
                    ContactHelper.dialPhone(context, linkBean.text);
                }

            }
        }
    };

    // 文件夹监听
    private View.OnClickListener folderListener = new View.OnClickListener() {
        public void onClick(View v) {
            ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) v.getTag();
            if (bean != null) {
                // Any exception while reading the file bean or starting the activity is printed
                // and swallowed, so a broken folder message simply does not open.
                try {
                    Intent intent = new Intent(context, ShareFolderActivity.class);
                    String shareId = bean.getMessage().getFmfb().getshareId();
                    String dirId = bean.getMessage().getFmfb().getId();
                    String dirName = bean.getMessage().getFmfb().getName();
                    String owner = bean.getMessage().getFmfb().getOwner();
                    String ownerName = bean.getMessage().getFmfb().getOwnerName();
                    intent.putExtra("shareId", shareId);
                    intent.putExtra("dirId", dirId);
                    intent.putExtra("dirName", dirName);
                    intent.putExtra("owner", owner);
                    intent.putExtra("ownerName", ownerName);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    // 地址监听
    private View.OnClickListener locationListener = new View.OnClickListener() {
        public void onClick(View v) {
            ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) v.getTag();
            if (bean != null) {
                // The location is expected as "latitude,longitude"; for example "41.8,123.4"
                // splits into two parts and opens the map, while a value that splits into one or
                // three parts makes the click do nothing.
                String location = bean.getMessage().getFmfb().getLocation();
                String[] locationValues = StringUtils.splitString(location, ",");
                if (locationValues.length == 2) {
                    try {
                        Intent intent = new Intent(context, LocationShowActivity.class);
                        // A part that cannot be parsed becomes 0 instead of failing, so
                        // "abc,123.4" opens at latitude 0.
                        double latitude = StringUtils.parseDoubleOr(locationValues[0], 0);
                        double longtitude = StringUtils.parseDoubleOr(locationValues[1], 0);
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longtitude);
                        // The address info is optional JSON; when it does not parse, the map opens
                        // with coordinates only.
                        AddressInfoVO info = JsonUtils.fromJson(bean.getMessage().getFmfb().getInfo(), AddressInfoVO.class);
                        if (info != null) {
                            intent.putExtra("address", info.getAddress());
                            intent.putExtra("name", info.getName());
                        }

                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    // 会议和讨论的跳转
    private View.OnClickListener teamListener = new View.OnClickListener() {
        public void onClick(View v) {
            ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) v.getTag();
            if (bean != null) {
                Intent intent = new Intent(context, TeamDiscussDetailActivity.class);
                // Meeting messages set TEAM_TYPE false and discussion messages set it true; both
                // branches target the same activity class the Intent was built with, and any other
                // type starts it with no TEAM_TYPE extra.
                if (TextUtils.equals(bean.getMessage().getType(), "meeting")) {
                    intent.setComponent(new ComponentName(context.getPackageName(), "com.neusoft.snap.activities.group.team.TeamDiscussDetailActivity"));
                    intent.putExtra("TEAM_TYPE", false);
                } else if (TextUtils.equals(bean.getMessage().getType(), "discussion")) {
                    intent.setComponent(new ComponentName(context.getPackageName(), "com.neusoft.snap.activities.group.team.TeamDiscussDetailActivity"));
                    intent.putExtra("TEAM_TYPE", true);
                }
                // The discussion id is the message's own id, and the team id is the message
                // recipient.
                intent.putExtra("TEAM_DISCUSS_ID", bean.getMessage().getId());
                intent.putExtra("TEAM_TEAM_ID", bean.getRecipient());
                context.startActivity(intent);
            }
        }
    };

    // 重试按钮的点击监听
    private View.OnClickListener failIconListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The message is read from the R.id.tag_msg slot, which getView sets on the resend
            // icon of sent messages.
            ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) v.getTag(R.id.tag_msg);
            if (bean != null) {
                UIEvent uiEvent = new UIEvent();
                // No resend happens here; the message is broadcast under the key "message" with
                // the fail-icon event type, and whoever listens for that event decides what to do.
                uiEvent.setType(UIEventType.UIChatMessageFailIconClick);
                uiEvent.putData("message", bean);
                UIEventManager.getInstance().broadcast(uiEvent);
            }
        }
    };

    // 消息长按监听
    private View.OnLongClickListener bubbleLongListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Every bubble kind stores its message under R.id.tag_msg, so this one listener serves
            // text, image, voice, file, card, video and other rows.
            ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) v.getTag(R.id.tag_msg);
            if (bean != null) {
                UIEvent uiEvent = new UIEvent();
                uiEvent.setType(UIEventType.UIChatMessageBubbleLongClick);
                uiEvent.putData("message", bean);
                UIEventManager.getInstance().broadcast(uiEvent);
                // 标记长按
                bean.setLongClick(true);
            }
            // Returning true consumes the long press, so no normal click follows it at the view
            // level.
            return true;
        }
    };

    // 头像长按监听
    private View.OnLongClickListener avatarLongListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Same broadcast pattern as the bubble long press, but with the avatar event type and
            // without marking the message.
            ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) v.getTag(R.id.tag_msg);
            if (bean != null) {
                UIEvent uiEvent = new UIEvent();
                uiEvent.setType(UIEventType.UIChatAvatarLongClick);
                uiEvent.putData("message", bean);
                UIEventManager.getInstance().broadcast(uiEvent);
            }
            return true;
        }
    };

    private View.OnClickListener officialArticleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is one article from an official-account message, set by the single and multi
            // article rows; it is passed to ArticleDetailActivity as a Serializable.
            OfficialAccountsMsgVO bean = (OfficialAccountsMsgVO) v.getTag();
            if (bean != null) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("OFFCIAL_ACCOUNT_ARTICLE", bean);
                intent.putExtras(bundle);
                intent.putExtra("H5_TITLE_FIX_FLAG", true);
                intent.setClass(context, com.neusoft.snap.activities.officialAccounts.ArticleDetailActivity.class);
                context.startActivity(intent);
            }
        }
    };

    /**
     * 构造函数
     *
     * @param context
     */
    public ChatMessageAdapter(Context context, List<ReceivedMessageBodyBean> messages, String targetId, String messageType) {
        // The trailing slash matters because isFileDownloaded and the voice download step append
        // the conversation id directly to this string.
        this.downloadDir = AppPaths.getDownloadDir() + "/";

        this.context = context;
        // The caller's list is kept by reference, so adding, removing and sorting here also change
        // the list the caller holds.
        this.setMessages(messages);

        imageLoader = ImageLoader.getInstance();

        // Comparing this id with each message's sender is how every row decides between its sent
        // and received form.
        currentUserId = UserConfigManager.getInstance().getCurrentUser().getUserId();
        inflater = LayoutInflater.from(context);

        // 获取窗口宽度，确定会话消息气泡宽度范围
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        // 设置气泡宽度范围
        maxBubbleWidth = (int) (dm.widthPixels * 0.65f);
        minBubbleWidth = (int) (dm.widthPixels * 0.2f);

        this.targetId = targetId;
        this.messageType = messageType;

        // 初始化图片加载参数
        if (TextUtils.equals("micro_app_msg", messageType)) {
            microAppOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.RGB_565).preProcessor(new ImageScaleProcessor())
                    .showImageOnLoading(R.drawable.micro_app_default_image).showImageOnFail(R.drawable.micro_app_default_image).build();
        }
        // Avatars fall back to the small default person drawable both for an empty URI and for a
        // failed load.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.icon_default_person_small).showImageOnFail(R.drawable.icon_default_person_small).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
        locationOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.msg_location_default).showImageOnFail(R.drawable.msg_location_default).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
                .preProcessor(new ImageScaleProcessor()).build();
        videoOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.msg_video_default).showImageOnFail(R.drawable.msg_video_default)
                .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
                .preProcessor(new ImageScaleProcessor()).build();
        videoCoverOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.msg_video_default)
                .showImageOnFail(R.drawable.msg_video_default).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).preProcessor(new ImageScaleProcessor()).build();
        // Received and sent chat images differ only in the displayer side: 1 draws inside the left
        // bubble drawable and 2 inside the right one.
        receivedImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.msg_image_default)
                .showImageOnFail(R.drawable.msg_image_default).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new BubbleBitmapDisplayer(1)).preProcessor(new ImageScaleProcessor())
                .build();
        sentImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.msg_image_default)
                .showImageOnFail(R.drawable.msg_image_default).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new BubbleBitmapDisplayer(2)).preProcessor(new ImageScaleProcessor())
                .build();
        officialBigOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.official_acount_msg_default_big)
                .showImageOnFail(R.drawable.official_acount_msg_default_big).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).preProcessor(new ImageScaleProcessor()).build();
        // This option uses ImageScaleType.NONE, so the decoder does not subsample and only
        // ImageScaleProcessor changes the bitmap size.
        officialSmallOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.official_acount_msg_default_small)
                .showImageOnFail(R.drawable.official_acount_msg_default_small).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.RGB_565).preProcessor(new ImageScaleProcessor()).build();
        webUrlOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_web_url)
                .showImageOnFail(R.drawable.default_web_url).cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * 添加消息
     *
     * @param message
     */
    public void addMessage(ReceivedMessageBodyBean message) {
        // 时长为0的语音消息不显示
        ReceivedMessageFileBean file = message.getMessage().getFmfb();
        // A "file" message with zero seconds is a voice clip with no length; it is dropped before
        // it reaches the list.
        if (("file".equals(file.getFrom()) && file.getSecond() == 0)) {
            return;
        }
        List<ReceivedMessageBodyBean> msgList = this.getMessages();
        if (msgList != null) {
            // Duplicate detection relies on the bean's equals; a duplicate replaces the stored
            // copy at the same index instead of being added again.
            if (!msgList.contains(message)) {
                // A new single message is appended at the end without sorting, so callers are
                // expected to add messages in time order.
                msgList.add(message);
            } else {
                int index = msgList.indexOf(message);
                msgList.set(index, message);

                Log.e("snap_im_msg:", "添加重复的消息：" + message);
            }
            // The list is refreshed only when a list exists; with a null list the message is
            // silently discarded.
            notifyDataSetChanged();
        }
    }

    /**
     * 添加消息
     *
     * @param newMessages
     */
    public void addMessages(List<ReceivedMessageBodyBean> newMessages) {
        List<ReceivedMessageBodyBean> oldMessages = this.getMessages();
        // Unlike addMessage, an incoming duplicate here is skipped and the stored copy is kept.
        for (ReceivedMessageBodyBean message : newMessages) {
            // 时长为0的语音消息不显示
            ReceivedMessageFileBean file = message.getMessage().getFmfb();
            if (("file".equals(file.getFrom()) && file.getSecond() == 0)) {
                continue;
            }
            if (oldMessages != null) {
                if (!oldMessages.contains(message)) {
                    oldMessages.add(message);
                }
            }
        }
        // The whole list is re-sorted by the bean's natural order after the batch, which requires
        // the bean type to be Comparable.
        Collections.sort(this.getMessages());
        notifyDataSetChanged();
    }

    /**
     * 删除单条消息
     *
     * @param message
     */
    public void removeMessage(ReceivedMessageBodyBean message) {
        // Removal matches by equals, so an equal copy of a displayed message removes it too.
        this.getMessages().remove(message);
        notifyDataSetChanged();
    }

    /**
     * 删除多条消息
     *
     * @param newMessages
     */
    public void removeMessages(List<ReceivedMessageBodyBean> newMessages) {
        // Every stored message equal to any entry in the given list is removed.
        this.getMessages().removeAll(newMessages);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.getMessages().size();
    }

    @Override
    public Object getItem(int position) {
        return this.getMessages().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift whenever messages are inserted or removed above a
        // row.
        return position;
    }

    /**
     * Maps a message to a row kind; the check order matters because the first match wins. Sent and
     * received forms take neighbouring numbers, for example an image from the current user is 2
     * and one from anyone else is 3. System and recall tips are 8, single and multi
     * official-account messages are 25 and 26, and micro-app messages are 31.
     */
    public int getItemViewType(int position) {

        ReceivedMessageBodyBean message = this.getMessages().get(position);
        int type = 0;
        // 系统提示信息
        if ("".equals(message.getSender()) || (TextUtils.equals("system",
                message.getMessage().getType()) && TextUtils.equals("recall",
                message.getMessage().getSubType()))) {
            return 8;
        } else if (MessageUtils2.isPublicAccountMessage(message) && message.getMessage().getOfficialAcountsBeanList() != null) {
            if (message.getMessage().getOfficialAcountsBeanList().size() == 1) {
                type = 25;
            } else {
                type = 26;
            }
            return type;
        } else if (MessageUtils2.isMicroAppMessage(message)) {
            type = 31;
            return type;
        } else if ("meeting".equals(message.getMessage().getType())) {
            if (message.getSender().equals(currentUserId)) {
                type = 11;
            } else {
                type = 12;
            }
            return type;
        } else if ("discussion".equals(message.getMessage().getType())) {
            if (message.getSender().equals(currentUserId)) {
                type = 13;
            } else {
                type = 14;
            }
            return type;
        } else if ("url".equals(message
                .getMessage().getType())) {
            if (message.getSender().equals(currentUserId)) {
                type = 29;
            } else {
                type = 30;
            }
            return type;
        } else if ("".equals(message
                .getMessage().getFmfb().getFrom())) {
            if (message.getSender().equals(currentUserId)) {
                type = 1;
            } else {
                type = 0;
            }
        } else if ("image"
                .equals(message.getMessage().getFmfb().getFrom())) {
            if (message.getSender().equals(currentUserId)) {
                // Sender用户
                type = 2;
            } else {
                // 对方用户
                type = 3;
            }
        } else if ("file".equals(message
                .getMessage().getFmfb().getFrom())
                && message.getMessage().getFmfb().getSecond() != 0) {
            if (message.getSender().equals(currentUserId)) {
                // Sender用户
                type = 6;
            } else {
                // 对方用户
                type = 7;
            }
        } else if ("location".equals(message
                .getMessage().getFmfb().getFrom())) {
            if (message.getSender().equals(currentUserId)) {
                // Sender用户
                type = 4;
            } else {
                // 对方用户
                type = 5;
            }
        } else if ("contact".equals(message.getMessage()
                .getFmfb().getFrom())) {
            if (message.getSender().equals(currentUserId)) {
                // Sender用户
                type = 15;
            } else {
                // 对方用户
                type = 16;
            }
        } else if ("GroupQRCard".equals(message
                .getMessage().getFmfb().getFrom())) {
            if (message
                    .getSender().equals(currentUserId)) {
                // Sender用户
                type = 15;
            } else {
                // 对方用户
                type = 16;
            }
        } else if (TextUtils.equals("video", message.getMessage().getFmfb().getFrom())) {
            if (message.getSender().equals(currentUserId)) {
                // Sender用户
                type = 17;
            } else {
                // 对方用户
                type = 18;
            }
        } else if ("CloudFile".equals(message
                .getMessage().getFmfb().getFrom())) {
            if (message.getSender().equals(currentUserId)) {
                // Sender用户
                type = 9;
            } else {
                // 对方用户
                type = 10;
            }
        } else if ("folder".equals(message.getMessage().getFmfb()
                .getFrom())) {
            if (message
                    .getSender().equals(currentUserId)) {
                // Sender用户
                type = 19;
            } else {
                // 对方用户
                type = 20;
            }
        } else if (TextUtils.equals("public_account", message.getMessage().getFmfb().getFrom())) {
            if (message
                    .getSender().equals(currentUserId)) {
                // Sender用户
                type = 21;
            } else {
                // 对方用户
                type = 22;
            }
        } else if (TextUtils.equals("public_account_article", message
                .getMessage().getFmfb().getFrom())) {
            if (message.getSender().equals(currentUserId)) {
                // Sender用户
                type = 23;
            } else {
                // 对方用户
                type = 24;
            }
        } else {
            if (message.getSender().equals(currentUserId)) {
                // Sender用户
                type = 27;
            } else {
                // 对方用户
                type = 28;
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // The values returned by getItemViewType lie between 0 and 31, so they stay below this
        // count as the list view requires.
        return 34;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Rows themselves are never selectable; all interaction goes through listeners on views
        // inside each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position keeps list item clicks and highlights from firing, so
        // only the inner listeners react.
        return false;
    }

    /**
     * 加载视图
     */
    private View inflateItemView(ReceivedMessageBodyBean message, int position,
                                 ViewGroup parent) {
        View convertView = null;
        if (message != null) {
            // 创建系统提示信息的视图
            if (StringUtils.isBlank(message.getSender()) || (TextUtils.equals("system",
                    message.getMessage().getType()) && TextUtils.equals("recall",
                    message.getMessage().getSubType()))) {
                convertView = inflater.inflate(R.layout.item_system_message, parent, false);
            } else if (MessageUtils2.isPublicAccountMessage(message)) {
                // 公众号单图文样式
                if (this.getItemViewType(position) == 25) {
                    convertView = inflater.inflate(R.layout.item_chat_official_accounts_msg_single, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item_chat_official_accounts_msg_multi, parent, false);
                }
            } else if (MessageUtils2.isMicroAppMessage(message)) {
                convertView = inflater.inflate(R.layout.item_chat_micro_app_text_image, parent, false);
            } else if ("meeting".equals(message.getMessage().getType())) {
                // For each kind, the received type number picks the received layout and any other
                // value picks the sent layout.
                if (this.getItemViewType(position) == 12) {
                    convertView = inflater.inflate(R.layout.item_chat_receive_meet, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item_chat_send_meet, parent, false);
                }
            } else if ("discussion".equals(message.getMessage().getType())) {
                if (this.getItemViewType(position) == 14) {
                    convertView = inflater.inflate(R.layout.item_chat_receive_discuss, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item_chat_send_discuss, parent, false);
                }
            } else if ("url".equals(message.getMessage().getType())) {
                if (this.getItemViewType(position) == 30) {
                    convertView = inflater.inflate(R.layout.item_chat_receive_web_url, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item_chat_send_web_url, parent, false);
                }
            } else if ("".equals(message
                    .getMessage().getFmfb().getFrom())) {
                if (this.getItemViewType(position) == 0) {
                    // 消息接收预览
                    convertView = inflater.inflate(
                            R.layout.item_chat_received_message, parent, false);
                } else {
                    // 消息自己发送预览
                    convertView = inflater.inflate(
                            R.layout.item_chat_sent_message, parent, false);
                }
            } else if ("image".equals(message
                    .getMessage().getFmfb().getFrom())) {
                if (this.getItemViewType(position) == 3) {
                    // 图片接收预览
                    convertView = inflater.inflate(
                            R.layout.item_chat_received_image, parent, false);
                } else {
                    // 图片自己发送
                    convertView = inflater.inflate(
                            R.layout.item_chat_sent_image, parent, false);
                }
            } else if ("file".equals(message
                    .getMessage().getFmfb().getFrom())
                    && message.getMessage().getFmfb().getSecond() != 0) {
                if (this.getItemViewType(position) == 7) {
                    // 语音接收预览
                    convertView = inflater.inflate(
                            R.layout.item_chat_received_voice, parent, false);
                } else {
                    // 语音自己发送
                    convertView = inflater.inflate(
                            R.layout.item_chat_sent_voice, parent, false);
                }
            } else if ("CloudFile".equals(message
                    .getMessage().getFmfb().getFrom())) {
                if (this.getItemViewType(position) == 10) {
                    // 文件接收预览
                    convertView = inflater.inflate(
                            R.layout.item_chat_received_file, parent, false);
                } else {
                    // 文件自己发送
                    convertView = inflater.inflate(
                            R.layout.item_chat_sent_file, parent, false);
                }
            } else if ("location".equals(message
                    .getMessage().getFmfb().getFrom())) {
                if (this.getItemViewType(position) == 5) {
                    // 接收到的地理位置
                    convertView = inflater.inflate(
                            R.layout.item_chat_received_location, parent, false);
                } else {
                    // 地理位置自己发送
                    convertView = inflater.inflate(
                            R.layout.item_chat_sent_location, parent, false);
                }
            } else if ("contact".equals(message.getMessage()
                    .getFmfb().getFrom())
                    || TextUtils.equals("GroupQRCard", message.getMessage().getFmfb()
                    .getFrom())) {
                if (this.getItemViewType(position) == 16) {
                    // 接收到的名片
                    convertView = inflater.inflate(
                            R.layout.item_chat_received_card, parent, false);
                } else {
                    // 自己发送名片
                    convertView = inflater.inflate(R.layout.item_chat_send_card,
                            parent, false);
                }
            } else if ("video".equals(message.getMessage().getFmfb().getFrom())) {
                if (this.getItemViewType(position) == 18) {
                    // 接收到的视频
                    convertView = inflater.inflate(R.layout.item_chat_received_video, parent, false);
                } else {
                    // 自己发送视频
                    convertView = inflater.inflate(R.layout.item_chat_sent_video, parent, false);
                }
            } else if (TextUtils.equals("folder", message.getMessage().getFmfb().getFrom())) {
                if (this.getItemViewType(position) == 20) {
                    // 接收到的文件夹
                    convertView = inflater.inflate(R.layout.item_chat_received_folder, parent, false);
                } else {
                    // 自己发送的文件夹
                    convertView = inflater.inflate(R.layout.item_chat_send_folder, parent, false);
                }
            } else if (TextUtils.equals("public_account", message.getMessage().getFmfb()
                    .getFrom())) {
                if (this.getItemViewType(position) == 22) {
                    // 接收到的官方名片
                    convertView = inflater.inflate(R.layout.item_chat_received_official_card, parent, false);
                } else {
                    // 自己发送的官方名片
                    convertView = inflater.inflate(R.layout.item_chat_send_official_card, parent, false);
                }
            } else if (TextUtils.equals("public_account_article", message
                    .getMessage().getFmfb().getFrom())) {
                if (this.getItemViewType(position) == 24) {
                    // 接收到的官方文章
                    convertView = inflater.inflate(R.layout.item_chat_received_official_artical, parent, false);
                } else {
                    // 自己发送的官方文章
                    convertView = inflater.inflate(R.layout.item_chat_send_official_article, parent, false);
                }
            } else {
                if (this.getItemViewType(position) == 28) {
                    // 接收到的消息
                    convertView = inflater.inflate(R.layout.item_chat_received_default_no_type, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item_chat_send_default_no_type, parent, false);
                }
            }
        }

        return convertView;
    }

    /**
     * 获取真实文件（大图）路径
     *
     * @param fileBean
     * @return
     */
    private String resolveRealPath(ReceivedMessageFileBean fileBean) {
        String realPath = fileBean.getRealPath();
        if (realPath.startsWith("/")) {
            File file = new File(realPath);
            if (!file.exists()) {
                // Resetting the bean means later reads of its real path also see the emptied
                // value.
                fileBean.setRealPath("");
                realPath = fileBean.getRealPath();
            } else {
                realPath = ImageDownloader.Scheme.FILE.wrap(realPath);
            }
        }
        return realPath;
    }

    /**
     * 获取真实文件（缩略图）路径
     *
     * @param fileBean
     * @return
     */
    private String resolveThumbnailPath(ReceivedMessageFileBean fileBean) {
        // Works like resolveRealPath for the thumbnail, but a missing local file only yields an
        // empty string and the bean itself is left unchanged.
        String realPath = fileBean.getThumbnailPath();
        if (realPath.startsWith("/")) {
            File file = new File(realPath);
            if (!file.exists()) {
                realPath = "";
            } else {
                realPath = ImageDownloader.Scheme.FILE.wrap(realPath);
            }
        }
        return realPath;
    }

    /**
     * 类型为1、2、4、6、9、11、13、15、17、19、21、23、29都是自己发送的
     *
     * @param type
     * @return
     */
    private boolean isSentType(int type) {
        // getView uses this to decide whether to show the sender's name in group chats and whether
        // to draw the current user's avatar. The default sent type 27 is included; system,
        // official-account and micro-app types are not.
        return 1 == type
                || 2 == type
                || 6 == type
                || 9 == type
                || 11 == type
                || 13 == type
                || 15 == type
                || 17 == type
                || 4 == type
                || 19 == type
                || 21 == type
                || type == 23
                || 27 == type
                || 29 == type;
    }

    /**
     * 组件数据显示
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the given row view or inflates one, sets the time header, and then binds the row
        // in one of four branches: system tip, official-account articles, micro-app card, or a
        // normal chat bubble. The normal bubble branch ends with team, url and resend handling.
        final ReceivedMessageBodyBean message = this.getMessages().get(position);
        if (convertView == null) {
            // A recycled view comes from the list for the same view type, so it already has the
            // layout the bindings below expect.
            convertView = inflateItemView(message, position, parent);
        }
        // 设置信息发送时间
        TextView messageTimeTextView = ViewFinder.find(convertView, R.id.tv_time);

        // 每隔5分钟显示一条时间
        if (position > 0) {
            ReceivedMessageBodyBean previousMessage = this.getMessages().get(
                    position - 1);
            long diff = (message.getTime() - previousMessage.getTime()) / 60000;
            if (diff > 5) {
                messageTimeTextView.setVisibility(View.VISIBLE);
                messageTimeTextView.setText(message.getStrTime());
            } else {
                messageTimeTextView.setVisibility(View.GONE);
            }
        } else {
            messageTimeTextView.setVisibility(View.VISIBLE);
            messageTimeTextView.setText(message.getStrTime());
        }

        if (this.getItemViewType(position) == 8) {
            // 系统提示消息
            final TextView sysMsgTextView = ViewFinder.find(convertView, R.id.tv_sys_msg);

            // The tip text is built in one of three forms: a recall notice, a group creation
            // notice, or the raw message with its time.
            String tipMsg = "";
            if (MessageUtils2.isRecallMessage(message)) {
                // 撤销消息提示
                // 判断是否是自己撤回的消息
                String recallUserName = "你";
                if (!TextUtils.equals(currentUserId, message.getSender())) {
                    recallUserName = message.getSenderName() + " ";
                }
                tipMsg = recallUserName + context.getResources().getString(R.string.recall_msg_tip);
            } else if (MessageUtils2.isGroupCreateMessage(message)) {
                String create = context.getResources().getString(R.string.add_group_message);
                // The creator sees the "created group" string and everyone else sees the "added to
                // group" string, each followed by the message text.
                if (TextUtils.equals(currentUserId, message.getCreatorId())) {
                    create = context.getResources().getString(R.string.create_group_message);
                }
                tipMsg = create + message.getMessage().getMsg();
            } else {
                tipMsg = message.getMessage().getMsg() + "(" + message.getStrTime() + ")";
            }

            sysMsgTextView.setText(tipMsg);

        } else if (MessageUtils2.isPublicAccountMessage(message)) {
            ((TextView) ViewFinder.find(convertView, R.id.tv_time)).setText(message.getStrTime());

            // 公众号单图文样式
            if (this.getItemViewType(position) == 25) {
                TextView mTitleTextView = ViewFinder.find(convertView, R.id.tv_official_msg_title);
                TextView mDescTextView = ViewFinder.find(convertView, R.id.tv_official_msg_content);
                TextView mTimeTextView = ViewFinder.find(convertView, R.id.tv_official_msg_time);
                ImageView mImageView = ViewFinder.find(convertView, R.id.iv_official_msg_picture);
                View officialAccountLayout = ViewFinder.find(convertView, R.id.layout_official_account_msg);
                // The single layout is bound to the first article only, and the whole card opens
                // that article.
                officialAccountLayout.setTag(message.getMessage().getOfficialAcountsBeanList().get(0));
                officialAccountLayout.setOnClickListener(officialArticleListener);
                mDescTextView.setText(message.getMessage()
                        .getOfficialAcountsBeanList().get(0).getBrief());
                mTitleTextView.setText(message.getMessage()
                        .getOfficialAcountsBeanList().get(0).getTitle());
                mTimeTextView.setText(RandomUtils.formatDate(
                        message.getMessage()
                                .getOfficialAcountsBeanList().get(0).getTime(),
                        "yyyy-MM-dd HH:mm:ss"));
                String imageUrl = message.getMessage()
                        .getOfficialAcountsBeanList().get(0).getAvatar();
                imageLoader.displayImage(ApiUrls.getOfficialImageUrl(imageUrl), mImageView, officialBigOptions);

            } else if (this.getItemViewType(position) == 26) {
                LinearLayout multiDetail = ViewFinder.find(
                        convertView, R.id.ll_officail_msg_multi);
                // Children are removed first because a recycled row still holds the article views
                // from the message it showed before.
                multiDetail.removeAllViews();
                for (int i = 0; i < message.getMessage()
                        .getOfficialAcountsBeanList().size(); i++) {
                    View itemView = null;
                    // The first article uses the head layout, middle articles use the row layout
                    // followed by a 1 px divider, and the last one gets no divider. With three
                    // articles the children are head, divider, row, divider, row.
                    if (i == 0) {
                        itemView = LayoutInflater.from(context).inflate(
                                R.layout.item_chat_official_accounts_msg_multi_head,
                                null);
                        multiDetail.addView(itemView);
                        // 添加分割线
                        View view = new View(context);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        view.setBackgroundColor(context.getResources()
                                .getColor(R.color.item_line_color));
                        view.setLayoutParams(param);
                        view.setPadding(10, 0, 10, 0);
                        multiDetail.addView(view);
                    } else if (i < message.getMessage()
                            .getOfficialAcountsBeanList().size() - 1) {
                        itemView = LayoutInflater.from(context).inflate(
                                R.layout.item_chat_official_accounts_msg_multi_row,
                                null);
                        multiDetail.addView(itemView);
                        // 添加分割线
                        View view = new View(context);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        view.setPadding(10, 0, 10, 0);
                        view.setBackgroundColor(context.getResources()
                                .getColor(R.color.item_line_color));
                        view.setLayoutParams(param);
                        multiDetail.addView(view);
                    } else {
                        itemView = LayoutInflater.from(context).inflate(
                                R.layout.item_chat_official_accounts_msg_multi_row,
                                null);
                        multiDetail.addView(itemView);
                    }

                    if (itemView != null) {
                        ((TextView) itemView
                                .findViewById(R.id.tv_official_msg_title))
                                .setText(message
                                        .getMessage()
                                        .getOfficialAcountsBeanList().get(i)
                                        .getTitle());
                        ImageView bigImageView = (ImageView) itemView
                                .findViewById(R.id.iv_official_msg_picture);
                        ImageView smallImageView = (ImageView) itemView
                                .findViewById(R.id.iv_official_msg_picture_small);
                        String avatar = message
                                .getMessage().getOfficialAcountsBeanList()
                                .get(i).getAvatar();
                        // Only one of the two image views exists in a given layout (the big one in
                        // the head and the small one in a row), so the null checks choose which
                        // image options apply.
                        if (bigImageView != null) {
                            imageLoader.displayImage(ApiUrls.getOfficialImageUrl(avatar), bigImageView,
                                    officialBigOptions);
                        }
                        if (smallImageView != null) {
                            imageLoader.displayImage(ApiUrls.getOfficialImageUrl(avatar),
                                    smallImageView, officialSmallOptions);
                        }
                        // Each article view carries its own article as the tag, so a tap opens
                        // that article.
                        itemView.setTag(message.getMessage()
                                .getOfficialAcountsBeanList().get(i));
                        itemView.setOnClickListener(officialArticleListener);
                    }
                }
            }

        } else if (MessageUtils2.isMicroAppMessage(message)) {
            final LinearLayout microAppMsgLayout = ViewFinder.find(convertView, R.id.micro_app_msg_layout);
            // The message is stored under R.id.tag_msg so the shared long-press listener can
            // broadcast it.
            microAppMsgLayout.setTag(R.id.tag_msg, message);
            microAppMsgLayout.setOnLongClickListener(bubbleLongListener);
            CircleImageView imageView = ViewFinder.find(convertView, R.id.iv_avatar);

            String iconUrl = ApiUrls.getAvatarUrl(message.getSender());
            imageLoader.displayImage(iconUrl, imageView, avatarOptions);

            TextView nameText = ViewFinder.find(convertView, R.id.iv_name);
            nameText.setText(message.getSenderName());

            TextView title = ViewFinder.find(convertView, R.id.micro_app_msg_layout_title);
            title.setText(message.getMessage().getTitle());

            ImageView image = ViewFinder.find(convertView, R.id.micro_app_msg_layout_image);
            String imageUrlStr = message.getMessage().getAvatar();
            // A micro-app message without an image URL hides the image view, so a recycled row
            // does not keep showing an older picture.
            if (TextUtils.isEmpty(imageUrlStr)) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                imageLoader.displayImage(imageUrlStr, image, microAppOptions);
            }

            TextView content = ViewFinder.find(convertView, R.id.micro_app_msg_layout_content);
            content.setText(message.getMessage().getMsg());

            TextView checkDetail = ViewFinder.find(convertView, R.id.micro_app_msg_layout_click_detail);

            final String url = message.getMessage().getUrl();
            final String tokenType = message.getMessage().getTokenType();
            // With no url, the detail link is hidden and the click listener is cleared.
            if (TextUtils.isEmpty(url)) {
                checkDetail.setVisibility(View.GONE);
                microAppMsgLayout.setOnClickListener(null);
            } else {
                checkDetail.setVisibility(View.VISIBLE);

                microAppMsgLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // The redirect URL is URL-encoded and appended to the base URL; for
                            // example a redirect of "a b/c" becomes "a+b%2Fc". An encoding failure
                            // is only printed, and nothing opens.
                            String fullUrl = url + URLEncoder.encode(message.getMessage().getRedirectUrl(),
                                    "UTF-8");
                            if (!TextUtils.isEmpty(fullUrl)) {

                                // When tokenType is "1", a token is fetched first and the page
                                // opens at fullUrl + "/" + token; otherwise it opens at fullUrl
                                // directly. The cookie flag is true only when the message's fun
                                // field equals "IM".
                                if (TextUtils.equals("1", tokenType)) {// 需要先获取token
                                    TokenFetcher.fetchToken(new TokenFetcher.TokenCallback() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onGetTokenSuccess(String token) {
                                            StringBuilder tokenUrl = new StringBuilder();
                                            tokenUrl.append(fullUrl).append("/").append(token);

                                            Intent i = new Intent(context, H5AppActivity.class);
                                            i.putExtra("H5_URL", tokenUrl.toString());
                                            i.putExtra("H5_TITLE", "");
                                            i.putExtra("H5_COOKIEIM_FLAG", TextUtils.equals(message.getMessage().getFun(), "IM"));
                                            context.startActivity(i);
                                        }

                                        @Override
                                        public void onGetTokenFailed(String message) {
                                            // The failure toast uses the application context,
                                            // because the callback may run after this row's
                                            // activity context is no longer suitable.
                                            ToastUtils.showToast(SnapApplication.appContext, message);
                                        }
                                    });
                                } else {
                                    Intent i = new Intent(context, H5AppActivity.class);
                                    i.putExtra("H5_URL", fullUrl);
                                    i.putExtra("H5_TITLE", "");
                                    i.putExtra("H5_COOKIEIM_FLAG", TextUtils.equals(message.getMessage().getFun(), "IM"));
                                    context.startActivity(i);
                                }

                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            // 设置头像
            CircleImageView iconImageView = ViewFinder.find(convertView,
                    R.id.iv_avatar);
            TextView nameView = ViewFinder.find(convertView,
                    R.id.iv_name);
            // messageType must be non-null here. In "group" and "teamGroup" conversations,
            // received messages show the sender's name, while sent messages and one-to-one chats
            // hide it.
            if ((messageType.equals("group") || messageType
                    .equals("teamGroup"))
                    && !isSentType(this.getItemViewType(position))) {
                // 群聊，显示消息发送人姓名
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(message.getSenderName());
            } else {
                nameView.setVisibility(View.GONE);
            }
            // Tapping any avatar opens the sender's contact details, including the current user's
            // own avatar on sent rows.
            iconImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ContactHelper.ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
                    args.setFromContact(false);
                    args.setUserId(message.getSender());
                    ContactHelper.openContactDetail(context, args);
                }
            });

            // If the current user has no avatar list, or an empty one, nothing is set on the
            // avatar view for this row.
            List<String> iconList = UserConfigManager.getInstance().getCurrentUser().getAvatars();
            if (iconList != null && !iconList.isEmpty()) {
                // The current user's avatar is taken from the second entry of the list; with a
                // single entry it is null and the default drawable is shown.
                String myIconUrl = iconList.size() > 1 ? iconList.get(1) : null;
                if (isSentType(this.getItemViewType(position))) {
                    // 自己的头像
                    if (myIconUrl != null && !"".equals(myIconUrl)) {
                        imageLoader.displayImage(myIconUrl, iconImageView, avatarOptions);
                    } else {
                        iconImageView.setImageResource(R.drawable.icon_default_person_small);
                    }
                } else {
                    // 对方的头像
                    String iconUrl = ApiUrls.getAvatarUrl(message.getSender());
                    imageLoader.displayImage(iconUrl, iconImageView, avatarOptions);
                }
            }

            // 消息类型Text
            final ReceivedMessageFileBean fileBean = message.getMessage().getFmfb();
            if ("".equals(fileBean.getFrom())) {
                // 设置消息内容
                EmojiconTextView messageTextView = ViewFinder.find(
                        convertView, R.id.tv_message);
                if (messageTextView != null) {
                    // Link spans only receive taps when the text view uses LinkMovementMethod,
                    // which is how LinkClickableSpan gets its clicks.
                    SpannableString linkedText = buildLinkedText(message.getMessage());
                    messageTextView.setMovementMethod(LinkMovementMethod
                            .getInstance()); // 设置超链接可以点击
                    messageTextView.setText(linkedText == null ? "" : linkedText); // 设置富文本
                    messageTextView.setText(linkedText);
                    messageTextView.setOnLongClickListener(bubbleLongListener);
                    // The message tag is set so LinkClickableSpan can check the long-press flag
                    // and the long-press listener can broadcast the message.
                    messageTextView.setTag(R.id.tag_msg, message);
                }

            } else if ("image".equals(fileBean
                    .getFrom())) {
                // 图片消息
                // 设置图片
                final ImageView imageView = ViewFinder.find(
                        convertView, R.id.iv_picture);
                // The thumbnail shows in the list, and sent and received options choose which side
                // the bubble drawable clips the picture to.
                String imageUrlStr = resolveThumbnailPath(fileBean);
                if (message.getSender().equals(currentUserId)) {
                    // 自己发送的图片
                    imageLoader.displayImage(imageUrlStr, imageView, this.sentImageOptions);
                } else {
                    // 对方发送的图片
                    imageLoader.displayImage(imageUrlStr, imageView, this.receivedImageOptions);
                }
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The full image path is resolved at tap time, so a local file deleted
                        // after binding falls back to the bean's reset value.
                        String realPathStr = resolveRealPath(fileBean);
                        try {
                            // 设置点击查看大图
                            Intent intent = new Intent(context, ImagePagerActivity.class);
                            intent.putExtra("image_url", realPathStr);
                            intent.putExtra("image_from_chat", true);
                            // 会话详细的id和消息类型
                            intent.putExtra("targetId", targetId);
                            intent.putExtra("messageType", messageType);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (imageView != null) {
                    imageView.setOnLongClickListener(bubbleLongListener);
                    imageView.setTag(R.id.tag_msg, message);
                }
            } else if ("file".equals(fileBean
                    .getFrom()) && fileBean.getSecond() != 0) {
                // 音频
                LinearLayout layout_voice = ViewFinder.find(
                        convertView, R.id.layout_voice);
                try {
                    ImageView voiceTypeIcon = ViewFinder.find(
                            convertView, R.id.iv_voice);
                    TextView voiceTextView = ViewFinder.find(
                            convertView, R.id.tv_voice_length);
                    // 是否没读的视觉显示器
                    ImageView unreadType = ViewFinder.find(
                            convertView, R.id.iv_unread_flag);
                    voiceTextView.setVisibility(View.VISIBLE);

                    // 设置长度和点击播放
                    // 设置宽度警惕超过最大值
                    if (message.getSender().equals(currentUserId)) {
                        // Only sent voice messages whose messageType is 1 or -1 show their length
                        // and get a sized bubble; for others the length is made INVISIBLE, which
                        // keeps its space in the layout.
                        if (message.getMessageType() == 1
                                || message.getMessageType() == -1) {
                            voiceTextView.setVisibility(View.VISIBLE);
                            int durectionSec = CommonUtils.roundToInt(fileBean.getSecond());
                            layoutParams = layout_voice.getLayoutParams();
                            // The width grows by maxBubbleWidth/60 per second above minBubbleWidth
                            // and is capped at maxBubbleWidth. On a 1080 px screen a 10 s clip is
                            // 216 + 11.7 × 10 = 333 px, and 42 s would give 707 px, so it is
                            // capped at 702.
                            layoutParams.width = (int) (minBubbleWidth + maxBubbleWidth / 60.0F
                                    * durectionSec);
                            if (layoutParams.width > maxBubbleWidth) {
                                layoutParams.width = maxBubbleWidth;
                            }
                            voiceTextView.setText(CommonUtils.formatSeconds(durectionSec));
                        } else {
                            voiceTextView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // 接收的语音
                        unreadType.setVisibility(View.INVISIBLE);
                        voiceTextView.setVisibility(View.VISIBLE);
                        int durectionSec = CommonUtils.roundToInt(fileBean.getSecond());
                        layoutParams = layout_voice.getLayoutParams();
                        layoutParams.width = (int) (minBubbleWidth + maxBubbleWidth / 60.0F
                                * durectionSec);
                        if (layoutParams.width > maxBubbleWidth) {
                            layoutParams.width = maxBubbleWidth;
                        }
                        voiceTextView.setText(CommonUtils.formatSeconds(durectionSec));
                        // 检测文件是否存在,不存在下载文件
                        if (!isFileDownloaded(targetId, fileBean)) {
                            String targetDir = downloadDir + targetId
                                    + File.separator;
                            String fileName = message.getMessage().getFmfb().getId()
                                    + "." + message.getMessage().getFmfb().getExt();
                            String url = ApiUrls.getBaseUrl() +
                                    voiceDownloadPath +
                                    "?fileId=" +
                                    message.getMessage().getFmfb().getId() + "&tenantId=" +
                                    AppPreferences.getInstance().getTenantId();
                            // The name is checked to resolve directly inside the target folder; an
                            // id such as "../x" would make "../x.amr" land outside it, so no
                            // download starts.
                            if (isDirectChild(targetDir, fileName)) {
                                // execute receives a String[] as its whole varargs array, so the
                                // Object[] handed to doInBackground really is a String[] and the
                                // cast holds; the elements are URL, folder and file name in that
                                // order.
                                new AsyncTask() {
                                    @Override
                                    protected Integer doInBackground(Object[] params) {
                                        String[] array = (String[]) params;
                                        return this.download(array);
                                    }

                                    @Override
                                    protected void onPostExecute(Object params) {
                                        this.onDownloaded((Integer) params);
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                    }

                                    protected Integer download(String... params) {
                                        // FileDownloader.cacheOrDownload runs off the main thread
                                        // with the three parameters, and its int result is passed
                                        // to onDownloaded on the main thread.
                                        int copied = FileDownloader.cacheOrDownload(
                                                params[0], params[1], params[2]);
                                        return copied;
                                    }

                                    protected void onDownloaded(Integer totalSize) {
                                        super.onPostExecute(totalSize);
                                        if (totalSize == 0) {
                                        }
                                    }
                                }.execute(new String[]{url, targetDir, fileName});
                            }

                        }
                    }
                    // 设置语音的监听
                    layout_voice.setOnClickListener(new AudioPlayerController(
                            context, this, this.getMessages().get(position),
                            voiceTypeIcon, targetId, getMessages()));

                    // 正在播放时显示动画
                    if (AudioPlayerController.player != null
                            && AudioPlayerController.playing
                            && AudioPlayerController.currentBean
                            .equals(this.getMessages().get(position))) {
                        if (message.getSender().equals(currentUserId)) {
                            voiceTypeIcon
                                    .setImageResource(R.drawable.anim_chat_voice_right);
                        } else {
                            voiceTypeIcon
                                    .setImageResource(R.drawable.anim_chat_voice_left);
                        }
                        AnimationDrawable anima = (AnimationDrawable) voiceTypeIcon
                                .getDrawable();
                        anima.start();
                    } else {
                        if (message.getSender().equals(currentUserId)) {
                            voiceTypeIcon.setImageResource(R.drawable.voice_left3);
                        } else {
                            voiceTypeIcon.setImageResource(R.drawable.voice_right3);
                        }
                    }

                } catch (Exception e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }
                layout_voice.setOnLongClickListener(bubbleLongListener);
                layout_voice.setTag(R.id.tag_msg, message);
            } else if ("CloudFile".equals(fileBean
                    .getFrom())) {
                // 文件消息
                // 设置文件名称、大小
                RelativeLayout layout = ViewFinder.find(
                        convertView, R.id.layout_file);
                TextView fileNameTextView = ViewFinder.find(
                        convertView, R.id.iv_file_name);
                TextView fileSizeTextView = ViewFinder.find(
                        convertView, R.id.iv_file_size);
                fileNameTextView.setText(fileBean.getName());
                // Sizes above 1 MiB are shown in MB with two decimals, sizes from 1 KiB up to 1
                // MiB in KB, and smaller ones in bytes. For example 1572864 becomes "1.50MB", 1536
                // becomes "1.50KB", 512 becomes "512B", and exactly 1048576 becomes "1024.00KB".
                long fileSize = fileBean.getSize();
                if (fileSize > (1024 * 1024)) {
                    float tempSize = fileSize / (float) (1024 * 1024);
                    DecimalFormat df = new DecimalFormat("#.00");
                    fileSizeTextView.setText(df.format(tempSize) + "MB");
                } else if (fileSize >= 1024) {
                    float tempSize = fileSize / 1024f;
                    DecimalFormat df = new DecimalFormat("#.00");
                    fileSizeTextView.setText(df.format(tempSize) + "KB");
                } else {
                    fileSizeTextView.setText(fileSize + "B");
                }

                // Image extensions open the image viewer just like image messages; any other file
                // opens the net file detail screen with its ids, size, name and conversation
                // context.
                if (ImageUtils2.isImageFile(fileBean.getExt())) {
                    // 判断是否是图片类型
                    layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String realPathStr = resolveRealPath(fileBean);
                            try {
                                // 设置点击查看大图
                                Intent intent = new Intent(context, ImagePagerActivity.class);
                                intent.putExtra("image_url", realPathStr);
                                intent.putExtra("image_from_chat", true);
                                // 会话详细的id和消息类型
                                intent.putExtra("targetId", targetId);
                                intent.putExtra("messageType", messageType);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            NetFileDetailActivity.start(context, fileBean.getuId(), fileBean.getId(),
                                    fileBean.getSize().toString(), fileBean.getName(), messageType, currentUserId, targetId);
                        }
                    });
                }

                layout.setTag(R.id.tag_msg, message);
                layout.setOnLongClickListener(bubbleLongListener);
            } else if (StringUtils.isEqual("folder", fileBean.getFrom())) {
                RelativeLayout folderLayout = ViewFinder.find(
                        convertView, R.id.folder_layout);
                TextView folderOperator = ViewFinder.find(
                        convertView, R.id.folder_operator);
                TextView folderName = ViewFinder.find(
                        convertView, R.id.folder_name);
                // 设置文件夹分享操作及人信息
                folderOperator.setText(fileBean.getOwnerName() + "分享了文件夹");
                folderName.setText(fileBean.getName());
                // Two tag slots are used: the plain tag feeds folderListener and the R.id.tag_msg
                // tag feeds the long-press listener, so setting one does not overwrite the other.
                folderLayout.setTag(message);
                folderLayout.setOnClickListener(folderListener);
                folderLayout.setOnLongClickListener(bubbleLongListener);
                folderLayout.setTag(R.id.tag_msg, message);
            } else if (StringUtils.isEqual("location", fileBean.getFrom())) {
                TextView locationTextView = ViewFinder.find(
                        convertView, R.id.tv_location_name);
                TextView locationDesc = ViewFinder.find(
                        convertView, R.id.tv_location_address);
                ImageView imageView = ViewFinder.find(
                        convertView, R.id.iv_location);
                RelativeLayout layout = ViewFinder.find(
                        convertView, R.id.layout_location);

                String locationString = message.getMessage().getFmfb().getLocation();
                String[] locationValues = StringUtils.splitString(locationString, ",");
                // A location that does not split into exactly two parts leaves the map image and
                // texts unset, which on a recycled row means the previous values stay visible.
                if (locationValues.length == 2) {
                    double latitude = StringUtils.parseDoubleOr(locationValues[0], 0);
                    double longtitude = StringUtils.parseDoubleOr(locationValues[1], 0);
                    // The same coordinate pair is passed twice, together with the location row's
                    // height and width dimensions, to build the static map image URL.
                    String mapUrl = ApiUrls.getStaticMapUrl(latitude,
                            longtitude, latitude, longtitude,
                            context.getResources().getDimension(R.dimen.chat_type_location_height),
                            context.getResources().getDimension(R.dimen.chat_type_location_width));
                    imageLoader.displayImage(mapUrl, imageView, locationOptions);
                    AddressInfoVO info = JsonUtils.fromJson(fileBean.getInfo(), AddressInfoVO.class);
                    if (info != null) {
                        locationTextView.setText(info.getName());
                        locationDesc.setText(info.getAddress());
                        // A blank address hides the address line and lets the place name use two
                        // lines instead of one.
                        if (StringUtils.isBlank(info.getAddress())) {
                            locationDesc.setVisibility(View.GONE);
                            locationTextView.setMaxLines(2);
                        } else {
                            locationDesc.setVisibility(View.VISIBLE);
                            locationTextView.setMaxLines(1);
                        }
                    }
                }
                layout.setTag(message);
                layout.setOnClickListener(locationListener);
                layout.setOnLongClickListener(bubbleLongListener);
                layout.setTag(R.id.tag_msg, message);
            } else if (StringUtils.isEqual("contact", fileBean.getFrom())) {
                TextView namTextView = ViewFinder.find(
                        convertView, R.id.card_name);
                TextView idTextView = ViewFinder.find(
                        convertView, R.id.card_id);
                // 名片头像
                CircleImageView cardIconImageView = ViewFinder
                        .find(convertView, R.id.card_icon);
                LinearLayout layout = ViewFinder.find(
                        convertView, R.id.card_layout);
                TextView tipTextView = ViewFinder.find(
                        convertView, R.id.card_tip);

                CardVO cardVO = fileBean.getContact();
                if (cardVO != null) {
                    String positionText = null;
                    String positionStr = cardVO.getDepartName();
                    // An empty or missing department name is replaced by the "position undefined"
                    // string resource.
                    if ("".equals(positionStr) || null == positionStr) {
                        positionText = context.getResources().getString(
                                R.string.position_undefined);
                    } else {
                        positionText = positionStr;
                    }

                    idTextView.setText(positionText);
                    namTextView.setText(cardVO.getUserName());
                    String iconUrl = ApiUrls.getAvatarUrl(cardVO.getUserId());
                    imageLoader.displayImage(iconUrl,
                            cardIconImageView, avatarOptions);
                }
                layout.setTag(message);
                layout.setOnClickListener(contactListener);
                tipTextView.setText("个人名片");
                layout.setOnLongClickListener(bubbleLongListener);
                layout.setTag(R.id.tag_msg, message);
            } else if (TextUtils.equals("GroupQRCard", fileBean.getFrom())) {
                // The group card data is JSON in the file bean's info field; the texts, cover and
                // click target are set only when it parses.
                GroupCardVO data = JsonUtils.fromJson(fileBean.getInfo(), GroupCardVO.class);
                TextView namTextView = ViewFinder.find(
                        convertView, R.id.card_name);
                TextView idTextView = ViewFinder.find(
                        convertView, R.id.card_id);
                // 名片头像
                CircleImageView cardIconImageView = ViewFinder
                        .find(convertView, R.id.card_icon);
                LinearLayout layout = ViewFinder.find(
                        convertView, R.id.card_layout);
                TextView tipTextView = ViewFinder.find(
                        convertView, R.id.card_tip);

                if (data != null) {
                    namTextView.setText(data.groupName);
                    // The member count is shown with the "人" suffix, so a count of 12 reads "12人".
                    idTextView.setText(data.groupCount + "人");
                    imageLoader
                            .displayImage(data.groupCoverUrl,
                                    cardIconImageView, avatarOptions);
                    layout.setTag(data);
                    layout.setOnClickListener(groupCardListener);
                }
                tipTextView.setText("群名片");
                layout.setOnLongClickListener(bubbleLongListener);
                layout.setTag(R.id.tag_msg, message);
            } else if (StringUtils.isEqual("video",
                    fileBean.getFrom())) {
                BubbleImageView coverImageView = ViewFinder.find(
                        convertView, R.id.video_cover);
                RelativeLayout layout = ViewFinder.find(
                        convertView, R.id.layout_video);
                String realPathStr = message.getMessage()
                        .getFmfb().getVideoImageRealPath();
                // An existing local cover image is loaded through the file scheme; otherwise the
                // remote cover URL is used. A blank result loads nothing.
                // A received video has no local cover path.
                File file = realPathStr == null ? null : new File(realPathStr);
                if (file == null || !file.exists()) {
                    // The bean's real path is also cleared here, which affects later readers of
                    // the image real path, not just the cover.
                    fileBean.setRealPath("");
                    realPathStr = message.getMessage()
                            .getFmfb().getVideoImageUrl();
                } else {
                    realPathStr = ImageDownloader.Scheme.FILE
                            .wrap(realPathStr);
                }
                if (StringUtils.isNotBlank(realPathStr)) {
                    if (message.getSender().equals(currentUserId)) {
                        // Sender用户
                        imageLoader.displayImage(realPathStr,
                                coverImageView, videoCoverOptions);

                    } else {
                        // 对方用户
                        imageLoader.displayImage(realPathStr,
                                coverImageView, videoOptions);
                    }
                }
                layout.setTag(message);
                layout.setOnClickListener(videoListener);
                layout.setOnLongClickListener(bubbleLongListener);
                layout.setTag(R.id.tag_msg, message);
            } else if (TextUtils.equals("public_account", fileBean.getFrom())) {
                View officialCardLayout = ViewFinder
                        .find(convertView, R.id.official_card_layout);
                TextView officialCardName = ViewFinder
                        .find(convertView, R.id.official_card_name);
                CircleImageView officialCardIcon = ViewFinder
                        .find(convertView, R.id.official_card_icon);
                officialCardName.setText(fileBean.getName());
                // The card's icon is looked up by the account's uId, and the file bean becomes the
                // tag that articleListener reads.
                String officialAccountIconUrl = ApiUrls.getOfficialAccountAvatarUrl(fileBean.getuId());
                imageLoader.displayImage(officialAccountIconUrl,
                        officialCardIcon, avatarOptions);
                officialCardLayout.setTag(fileBean);
                officialCardLayout.setOnClickListener(articleListener);
                officialCardLayout.setOnLongClickListener(bubbleLongListener);
                officialCardLayout.setTag(R.id.tag_msg, message);
            } else if (TextUtils.equals("public_account_article", fileBean
                    .getFrom())) {
                // The article card binds its texts, icon, click target and long-press only when
                // the content JSON parses into an OfficialAccountsMsgVO.
                OfficialAccountsMsgVO data = JsonUtils.fromJson(fileBean.getContent(), OfficialAccountsMsgVO.class);
                View officialArticleCardLayout = ViewFinder
                        .find(convertView, R.id.official_article_card_layout);
                TextView officialArticleCardTitle = ViewFinder
                        .find(convertView, R.id.official_article_card_title);
                TextView officialArticleCardContent = ViewFinder
                        .find(convertView, R.id.official_article_card_content);
                CircleImageView officialArticleCardIcon = ViewFinder
                        .find(convertView, R.id.official_article_card_icon);

                if (data != null) {
                    officialArticleCardTitle.setText(data.getTitle());
                    officialArticleCardContent.setText(data.getBrief());
                    imageLoader.displayImage(ApiUrls.getOfficialImageUrl(data.getAvatar()), officialArticleCardIcon,
                            webUrlOptions);
                    officialArticleCardLayout.setTag(fileBean);
                    officialArticleCardLayout.setOnClickListener(articleListener);
                    officialArticleCardLayout.setOnLongClickListener(bubbleLongListener);
                    officialArticleCardLayout.setTag(R.id.tag_msg, message);
                }
            } else {
                // 其他类型消息 暂不支持
                RelativeLayout layout = ViewFinder.find(
                        convertView, R.id.type_not_support_layout);
                layout.setTag(R.id.tag_msg, message);
                layout.setOnLongClickListener(bubbleLongListener);
            }
            // 处理会议和讨论
            if (TextUtils.equals(messageType, "teamGroup")) {
                RelativeLayout layout = ViewFinder.find(
                        convertView, R.id.team_layout);
                if (layout != null) {
                    layout.setOnClickListener(teamListener);
                    layout.setTag(message);
                    layout.setOnLongClickListener(bubbleLongListener);
                    layout.setTag(R.id.tag_msg, message);
                }
                TextView title = ViewFinder.find(
                        convertView, R.id.team_title);
                TextView content = ViewFinder.find(
                        convertView, R.id.team_content);
                TextView referUsers = ViewFinder.find(
                        convertView, R.id.team_referUsers);

                ReceivedMessageMsgJsonBean jsonBean = message.getMessage().getMsgJson();
                // Meeting rows show a title built from the operation, the theme or a fixed "no
                // topic" text, an operation icon, and the invited members as "@" mentions.
                if ("meeting".equals(message.getMessage().getType())) {
                    title.setText(buildMeetingTitle(jsonBean));
                    content.setText(!TextUtils.isEmpty(jsonBean.theme) ? jsonBean.theme : "暂无会议议题");
                    // 设置会议操作图标
                    ImageView operationIcon = ViewFinder.find(
                            convertView, R.id.team_meet_icon);
                    operationIcon.setBackgroundResource(meetingIconRes(jsonBean.operation));
                    referUsers.setText(buildMentions(jsonBean.memberNames));
                } else if ("discussion".equals(message.getMessage().getType())) {
                    // Discussion content is JSON whose "text" field is pulled out and then parsed
                    // for emoji.
                    title.setText(message.getSenderName() + "有了新的讨论");
                    SpannableString spannableString = EmojiUtils
                            .parseEmoji(context, extractText(jsonBean.content));
                    content.setText(spannableString);
                }
            }

            // Url messages keep the page address in the message text, while the title, description
            // and icon come from the message JSON.
            if (TextUtils.equals("url", message.getMessage().getType())) {
                ReceivedMessageMsgJsonBean jsonBean = message.getMessage().getMsgJson();

                View webUrlLayout = ViewFinder.find(
                        convertView, R.id.web_url_layout);
                TextView title = ViewFinder.find(
                        convertView, R.id.web_url_title);
                TextView url = ViewFinder.find(
                        convertView, R.id.web_url_url);
                TextView content = ViewFinder.find(
                        convertView, R.id.web_url_content);
                ImageView webIconImageView = ViewFinder.find(
                        convertView, R.id.web_url_icon);
                final String urlStr = message.getMessage().getMsg();
                title.setText(jsonBean.title);
                url.setText(urlStr);
                content.setText(jsonBean.description);
                imageLoader.displayImage(jsonBean.avatar, webIconImageView, webUrlOptions);
                webUrlLayout.setTag(urlStr);
                webUrlLayout.setOnClickListener(h5LinkListener);
                webUrlLayout.setTag(R.id.tag_msg, message);
                webUrlLayout.setOnLongClickListener(bubbleLongListener);
            }

            // Avatar long press broadcasts the message with the avatar event, which is separate
            // from the bubble long press.
            iconImageView.setTag(R.id.tag_msg, message);
            iconImageView.setOnLongClickListener(avatarLongListener);

            // 设置重发按钮
            if (MessageUtils2.isSentBySelf(message)) {
                ImageView resendImageView = ViewFinder.find(
                        convertView, R.id.iv_fail_resend);
                ProgressBar progressLoad = ViewFinder.find(
                        convertView, R.id.progress_load);
                if (message.getLocalMsgStatus() == 1) {
                    if (resendImageView != null) {
                        resendImageView.setVisibility(View.VISIBLE);
                    }
                    if (progressLoad != null) {
                        progressLoad.setVisibility(View.GONE);
                    }
                } else if (message.getLocalMsgStatus() == 2) {
                    if (resendImageView != null) {
                        resendImageView.setVisibility(View.GONE);
                    }
                    if (progressLoad != null) {
                        progressLoad.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (resendImageView != null) {
                        resendImageView.setVisibility(View.GONE);
                    }
                    if (progressLoad != null) {
                        progressLoad.setVisibility(View.GONE);
                    }
                }
                // The icon always carries the message and the fail listener, but it only receives
                // taps while visible.
                if (resendImageView != null) {
                    resendImageView.setTag(R.id.tag_msg, message);
                    resendImageView.setOnClickListener(failIconListener);
                }
            }
        }
        return convertView;
    }

    /**
     * Returns the "text" field of a JSON object string; for example {"text":"hi"} gives "hi",
     * while an empty, invalid or text-less string gives "".
     */
    private String extractText(String content) {
        String result = "";
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject object = new JSONObject(content);
                result = object.getString("text");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private String buildMentions(String names) {
        StringBuilder mentions = new StringBuilder();
        if (!TextUtils.isEmpty(names)) {
            List<String> mentionList = JsonUtils.fromJsonList(names, String.class);
            if (mentionList != null && !mentionList.isEmpty()) {
                for (String mention : mentionList) {
                    mentions.append("@").append(mention);
                }
            }
        }
        return mentions.toString();
    }

    /**
     * Appends a phrase for the create, update or cancel operation to the user name; any other
     * operation leaves just the name.
     */
    private String buildMeetingTitle(ReceivedMessageMsgJsonBean jsonBean) {
        String title = jsonBean.userName;
        if (TextUtils.equals("create", jsonBean.operation)) {
            title += "发布了会议通知";
        } else if (TextUtils.equals("update", jsonBean.operation)) {
            title += "更新了会议通知";
        } else if (TextUtils.equals("cancel", jsonBean.operation)) {
            title += "取消了会议通知";
        }
        return title;
    }

    /**
     * Update and cancel get their own icons; create and any unknown operation fall back to the
     * create icon.
     */
    private int meetingIconRes(String operation) {
        int res = R.drawable.team_talk_group_meet_create;
        if (TextUtils.equals("update", operation)) {
            res = R.drawable.team_talk_group_meet_change;
        } else if (TextUtils.equals("cancel", operation)) {
            res = R.drawable.team_talk_group_meet_cancle;
        }
        return res;
    }

    /**
     * 查看某个文件是否已经下载
     *
     * @return
     */
    private boolean isFileDownloaded(String userId, ReceivedMessageFileBean fileBean) {
        // Looks for downloadDir/<id>/<fileId>.<ext>, where getView passes the conversation id; a
        // missing folder returns false without checking the file.
        String fullPath = downloadDir + userId + "/";
        // 目录不存在则未下载
        File dir = new File(fullPath);
        if (!dir.exists()) {
            return false;
        }
        // 文件是否存在
        File file = new File(fullPath + fileBean.getId() + "."
                + fileBean.getExt());
        // 文件存在
        return file.exists();
    }

    /**
     * 判断文件名是否直接位于指定目录下
     */
    private boolean isDirectChild(String dir, String fileName) {
        // Both paths are made canonical, so "." and ".." segments are resolved before comparing.
        // With dir "/d/t/", the name "a.amr" has parent /d/t and returns true, "../a.amr" has
        // parent /d and returns false, and "x/a.amr" has parent /d/t/x and returns false; an
        // IOException also returns false.
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by callers appear in the list without a
     * refresh.
     */
    public List<ReceivedMessageBodyBean> getMessages() {
        return messages;
    }

    private void setMessages(List<ReceivedMessageBodyBean> messages) {
        this.messages = messages;
    }

    /**
     * 构建带超链接的文本
     *
     * @param message
     * @return
     */
    private SpannableString buildLinkedText(ReceivedMessageBaseBean message) {
        // Links are found in the raw text, emoji are parsed into a spannable, and one clickable
        // span is added per link. The span runs from start to start + end, so end is used as a
        // length: start "6" and end "5" cover characters 6 to 10.
        List<ReceivedMessageLinkBean> links = ImMessageHelper.getInstance().findLinks(message.getMsg());
        SpannableString result = EmojiUtils.parseEmoji(context, message.getMsg());
        if (result != null && links != null && !links.isEmpty()) {
            for (ReceivedMessageLinkBean link : links) {
                LinkClickableSpan linkSpan = new LinkClickableSpan(linkListener, link);
                result.setSpan(linkSpan, Integer.valueOf(link.start),
                        Integer.valueOf(link.start) + Integer.valueOf(link.end),
                        SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        // When emoji parsing yields null, null is returned, and the caller sets an empty string
        // first.
        return result;
    }

    // 消息气泡边框
    private final class BubbleBitmapDisplayer implements BitmapDisplayer {

        /**
         * Side 1 uses the left bubble nine-patch and side 2 the right one; any other value leaves
         * no bubble bitmap.
         */
        int side = -1;

        BubbleBitmapDisplayer(int side) {
            this.side = side;
        }

        @Override
        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
            Bitmap arrowBitmap = null;
            if (side == 1) {
                arrowBitmap = BitmapFactory
                        .decodeResource(context.getResources(), R.drawable.chat_left_qp);
            } else if (side == 2) {
                arrowBitmap = BitmapFactory
                        .decodeResource(context.getResources(), R.drawable.chat_right_qp);
            }
            // A transparent ARGB canvas the size of the image receives the stretched bubble
            // nine-patch first; the image is then drawn with SRC_IN, so it appears only where the
            // bubble is opaque, giving a bubble-shaped picture.
            Bitmap contactBitmap = Bitmap.createBitmap(
                    bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(contactBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // 使用九宫图
            NinePatch patch = new NinePatch(arrowBitmap,
                    arrowBitmap.getNinePatchChunk(), null);
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            patch.draw(canvas, rect, null);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            imageAware.setImageBitmap(contactBitmap);
            paint.setXfermode(null);
        }
    }

    // 等比缩放图片，使其对角线长度为屏幕宽度的一半
    private final class ImageScaleProcessor implements BitmapProcessor {

        @Override
        public Bitmap process(Bitmap bitmap) {
            // Scales the bitmap so its diagonal equals half the screen width, keeping its aspect
            // ratio. For a 400×300 image on a 1080 px screen, ratio 1.333 gives a = 0.8 and b =
            // 0.6, so the new size is 432×324 with a 540 px diagonal, a factor of 1.08 on both
            // axes.
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // The adapter's context must be an Activity, or this cast fails while an image is
            // processed.
            int ScreenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();

            double ratio = bitmapWidth * 1.0 / bitmapHeight;
            double c = Math.sqrt(1 + ratio * ratio);
            double b = 1 / c;
            double a = ratio / c;

            // ScreenWidth / 2 is integer division, so an odd width such as 1081 gives 540.
            double new_a = a * (ScreenWidth / 2);
            double new_b = b * (ScreenWidth / 2);

            float scale_a = (float) (new_a / bitmapWidth);
            float scale_b = (float) (new_b / bitmapHeight);
            Matrix matrix = new Matrix();
            matrix.postScale(scale_a, scale_b);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight,
                    matrix, true);
        }
    }

    // 消息中链接
    private class LinkClickableSpan extends ClickableSpan implements View.OnClickListener {
        // 点击代理
        private View.OnClickListener clickDelegate;
        private ReceivedMessageLinkBean linkBean;

        LinkClickableSpan(View.OnClickListener clickDelegate, ReceivedMessageLinkBean linkBean) {
            super();
            this.clickDelegate = clickDelegate;
            this.linkBean = linkBean;
        }

        @Override
        public void onClick(View v) {
            // The message comes from the R.id.tag_msg tag that getView sets on the text view.
            ReceivedMessageBodyBean message = (ReceivedMessageBodyBean) v.getTag(R.id.tag_msg);
            // After a long press the flag is cleared and the tap is ignored, so the next normal
            // tap opens the link.
            if (message != null && message.isLongClick()) {
                // 执行了长按
                message.setLongClick(false);
            } else {
                // 没有长按的时候才执行span的点击事件
                v.setTag(linkBean);
                clickDelegate.onClick(v);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The link colour from the text paint is kept and the underline is turned off.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }
}
