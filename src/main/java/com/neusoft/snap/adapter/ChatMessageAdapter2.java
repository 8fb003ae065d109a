/*
 * Turns a list of chat message beans into ListView rows for one conversation, choosing among
 * system, text, image and voice row layouts. getItemViewType classifies each message by its sender
 * and the attachment's "from" tag, newItemView inflates the matching layout, and getView fills it
 * in: time headers, left or right alignment against currentUserId, bubble-shaped thumbnails
 * through the image loader, and voice bubbles sized by duration, with a background download when a
 * received voice file is not cached yet. The two inner classes plug into the image loader: the
 * processor rescales each thumbnail and the displayer cuts it into a bubble shape. The message
 * list is held by reference; addMessage and removeMessage refresh the view after changing it,
 * while setMessages only swaps the reference.
 */
package com.neusoft.snap.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.EmojiUtils;
import com.neusoft.snap.utils.FileDownloader;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.views.AudioPlayerController;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.MessageVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.belrorix.emoji.EmojiconTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChatMessageAdapter2 extends BaseAdapter {
    /**
     * chat message
     */
    private List<ReceivedMessageBodyBean> messages;
    private LayoutInflater inflater;
    /**
     * Id of the logged-in user; a message whose sender equals it is laid out as sent (right side),
     * any other sender as received (left side).
     */
    private String currentUserId;
    private WindowManager windowManager;
    /**
     * Voice bubble width bounds in pixels, set once in the constructor from the screen width.
     */
    private int minBubbleWidth;
    private int maxBubbleWidth;
    /**
     * display options
     */
    private DisplayImageOptions avatarDisplayOptions;       //头像
    /**
     * Both bubble options rescale with BubbleResizeProcessor before caching and apply the mask
     * only at display time; they differ only in the mask side passed to BubbleMaskDisplayer (1 for
     * received, 2 for sent).
     */
    private DisplayImageOptions receivedBubbleOptions;      //左侧对话框
    private DisplayImageOptions sentBubbleOptions;          //右侧对话框

    private ImageLoader imageLoader;
    private Context context;
    /**
     * Each conversation gets its own subfolder here; isFileCached, the containment check and the
     * voice download all build paths as this root plus conversationId plus a separator plus
     * fileId.ext.
     */
    private String imageCacheDir = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/snap_im/";//图片、语音等文件存放路径

    /**
     * view type
     */
    private final int TYPE_TEXT_RECEIVED = 0;
    private final int TYPE_TEXT_SENT = 1;
    private final int TYPE_IMAGE_SENT = 2;
    private final int TYPE_IMAGE_RECEIVED = 3;
    private final int TYPE_LOCATION_SENT = 4;
    private final int TYPE_LOCATION_RECEIVED = 5;
    private final int TYPE_FILE_SENT = 6;
    private final int TYPE_FILE_RECEIVED = 7;
    private final int TYPE_SYSTEM = 8;
    /**
     * Reassigned on every received or finished sent voice bind and used only within that bind, so
     * it never outlives the row it was read from.
     */
    private ViewGroup.LayoutParams voiceLayoutParams;
    /**
     * Pixel margins read from dimension resources: iconMarginLeft becomes the right margin of sent
     * content and paddingLeft the left margin of received content.
     */
    private int iconMarginLeft;
    private int paddingLeft;
    private String conversationId = "";   //当前对话id
    //音频文件下载路径
    private String voiceDownloadPath = "mobile/file/voice/download";

    {
        // This instance initializer runs before the constructor body, so messages starts non-null;
        // the constructor then replaces it with the caller's list.
        messages = new ArrayList<>();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Requires UserConfigManager to have a current user, because its id is read below. The
     * caller's list is kept by reference, so items the caller adds to it later appear after
     * notifyDataSetChanged.
     */
    public ChatMessageAdapter2(Context context, List<ReceivedMessageBodyBean> messages,
                               String conversationId) {
        currentUserId = "";
        this.conversationId = "";
        this.context = context;
        setMessages(messages);
        this.conversationId = conversationId;
        iconMarginLeft = (int) context.getResources().getDimension(R.dimen.team_talk_group_icon_margin_left);
        paddingLeft = (int) context.getResources().getDimension(R.dimen.team_info_item_padding_left);

        {
            // Avatars are decoded in power-of-two samples as RGB_565 to save memory, with a
            // transparent stub while loading and the default person icon for an empty or failed
            // URI.
            avatarDisplayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.tranparent) // resource or drawable
                    .showImageForEmptyUri(R.drawable.icon_default_person_small) // resource or drawable
                    .showImageOnFail(R.drawable.icon_default_person_small) // resource or drawable
                    .cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            receivedBubbleOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_launcher) // resource or drawable
                    .showImageOnFail(R.drawable.ic_launcher) // resource or drawable
                    .cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new BubbleMaskDisplayer(1))
                    .preProcessor(new BubbleResizeProcessor()).build();
            sentBubbleOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_launcher) // resource or drawable
                    .showImageOnFail(R.drawable.ic_launcher) // resource or drawable
                    .cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new BubbleMaskDisplayer(2)).preProcessor(new BubbleResizeProcessor())
                    .build();
        }
        // Every sender comparison in getItemViewType and getView uses this id, so it has to be set
        // before the adapter is first drawn.
        currentUserId = UserConfigManager.getInstance().getCurrentUser().getUserId();
        inflater = LayoutInflater.from(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // On a 1080-pixel-wide screen this gives a maximum of 702 and a minimum of 162 pixels.
        maxBubbleWidth = (int) (metrics.widthPixels * 0.65f);
        minBubbleWidth = (int) (metrics.widthPixels * 0.15f);
    }

    /**
     * Appends and refreshes, except that file attachments whose length in seconds is 0 are dropped
     * silently; this matches getItemViewType and newItemView, which only build voice rows for file
     * attachments with a nonzero length.
     */
    public void addMessage(ReceivedMessageBodyBean message) {
        ReceivedMessageFileBean fmfb = message.getMessage().getFmfb();
        if ("file".equals(fmfb.getFrom())) {
            if (fmfb.getSecond() != 0) {
                getMessages().add(message);
                notifyDataSetChanged();
            }
        } else {
            getMessages().add(message);
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by id rather than identity and removes only the first match. The break right after
     * remove matters: continuing a for-each over a list it has just changed throws
     * ConcurrentModificationException for standard lists such as ArrayList. The view is refreshed
     * even when nothing matched.
     */
    public void removeMessage(ReceivedMessageBodyBean item) {
        for (ReceivedMessageBodyBean position : this.messages) {
            if (position.getId().equals(item.getId())) {
                this.messages.remove(position);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getMessages().size();
    }

    @Override
    public Object getItem(int position) {
        return getMessages().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is returned as the id, so ids shift when earlier messages are removed.
        return position;
    }

    /**
     * Tests run in order: a blank sender means a system notice, then a blank attachment tag means
     * text, then the image, file and location tags; each non-system kind splits on whether the
     * sender equals currentUserId. A file attachment with second == 0, or an unrecognised tag,
     * falls through to -1. Example: a message from another user tagged "image" gives
     * TYPE_IMAGE_RECEIVED (3).
     */
    @Override
    public int getItemViewType(int position) {
        ReceivedMessageBodyBean msg = getMessages().get(position);
        if ("".equals(msg.getSender())) {
            return TYPE_SYSTEM;
        } else if ("".equals(msg.getMessage().getFmfb().getFrom())) {
            return msg.getSender().equals(currentUserId) ? TYPE_TEXT_SENT
                    : TYPE_TEXT_RECEIVED;
        } else if ("image".equals(msg.getMessage().getFmfb().getFrom())) {
            return msg.getSender().equals(currentUserId) ? TYPE_IMAGE_SENT
                    : TYPE_IMAGE_RECEIVED;
        } else if ("file".equals(msg.getMessage().getFmfb().getFrom())) {
            if (msg.getMessage().getFmfb().getSecond() != 0) {
                return msg.getSender().equals(currentUserId) ? TYPE_FILE_SENT
                        : TYPE_FILE_RECEIVED;
            }
        } else if ("location".equals(msg.getMessage().getFmfb().getFrom())) {
            return msg.getSender().equals(currentUserId) ? TYPE_LOCATION_SENT
                    : TYPE_LOCATION_RECEIVED;
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 9;
    }

    /**
     * Inflates with a null parent and returns null for the kinds it has no layout for: location
     * messages, unrecognised tags and file attachments of zero length.
     */
    private View newItemView(ReceivedMessageBodyBean item, int position) {
        View convertView = null;
        if (item != null) {
            if ("".equals(item.getSender())) {
                convertView = inflater.inflate(R.layout.item_system_message,
                        null);
            } else {
                if ("".equals(item.getMessage().getFmfb().getFrom())) {
                    // Sent versus received is decided through getItemViewType, so the layout
                    // always agrees with the type the ListView uses when it hands back recycled
                    // rows.
                    if (getItemViewType(position) == TYPE_TEXT_RECEIVED) {
                        convertView = inflater.inflate(
                                R.layout.item_chat_received_message, null);
                    } else {

                        convertView = inflater.inflate(
                                R.layout.item_chat_sent_message, null);
                    }
                } else if ("image".equals(item.getMessage().getFmfb().getFrom())) {
                    if (getItemViewType(position) == TYPE_IMAGE_RECEIVED) {
                        convertView = inflater.inflate(R.layout.item_chat_received_image, null);
                    } else {
                        convertView = inflater.inflate(R.layout.item_chat_sent_image, null);
                    }

                } else if ("file".equals(item.getMessage().getFmfb().getFrom())) {
                    if (item.getMessage().getFmfb().getSecond() != 0) {
                        if (getItemViewType(position) == TYPE_FILE_RECEIVED) {
                            // File attachments are laid out as voice bubbles; getView fills them
                            // in only for the amr extension.
                            convertView = inflater.inflate(R.layout.item_chat_received_voice, null);
                        } else {
                            convertView = inflater.inflate(R.layout.item_chat_sent_voice, null);
                        }
                    }
                }
            }

        }
        return convertView;
    }

    /**
     * A recycled convertView is reused as it is, which relies on the ListView passing only views
     * of the same type; otherwise a new one comes from newItemView. Visibilities are set again on
     * each bind because a recycled row keeps the previous message's values.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ReceivedMessageBodyBean message = getMessages().get(position);
        if (convertView == null) {
            convertView = newItemView(message, position);
        }
        if (getItemViewType(position) == TYPE_SYSTEM) {
            //系统消息，无需添加头像
            TextView tv_sysMsg = ViewFinder.find(convertView, R.id.tv_sys_msg);
            // System rows show the notice text followed by its time in parentheses.
            tv_sysMsg.setText(message.getMessage().getMsg() + "(" + message.getStrTime() + ")");
        } else {
            // 布局引用区
            TextView tv_time = ViewFinder.find(convertView, R.id.tv_time);
            // A time header appears on the first row and wherever the gap to the previous message,
            // divided by 60000, exceeds 5; with millisecond times a gap of 6 minutes gives 6 and
            // shows the header, while a gap of 4 minutes hides it.
            if (position > 0) {
                ReceivedMessageBodyBean prevItem = getMessages().get(position - 1);
                if ((message.getTime() - prevItem.getTime()) / (1000 * 60) > 5) {
                    tv_time.setVisibility(View.VISIBLE);
                    tv_time.setText(message.getStrTime());
                } else {
                    tv_time.setVisibility(View.GONE);
                }
            } else {
                tv_time.setVisibility(View.VISIBLE);
                tv_time.setText(message.getStrTime());
            }

            final CircleImageView iv_userhead = ViewFinder.find(convertView, R.id.iv_avatar);
            EmojiconTextView messageContent = ViewFinder.find(
                    convertView, R.id.tv_message);
            // The avatar is hidden on every row; the resources chosen below only decide what it
            // holds.
            iv_userhead.setVisibility(View.INVISIBLE);
            TextView iv_name = ViewFinder.find(convertView, R.id.iv_name);
            if (iv_name != null) {
                iv_name.setText(message.getSenderName().toString());
                // The sender's name is filled in but kept hidden; layouts that lack this view are
                // skipped.
                iv_name.setVisibility(View.GONE);
            }

            final ImageView image = ViewFinder.find(
                    convertView, R.id.iv_picture);
            ProgressBar progressBar = ViewFinder.find(
                    convertView, R.id.progress_load);
            ImageView voice = ViewFinder
                    .find(convertView, R.id.iv_voice);
            TextView tv_voiceLength = ViewFinder
                    .find(convertView, R.id.tv_voice_length);
            LinearLayout voiceLayout = ViewFinder
                    .find(convertView, R.id.layout_voice);
            ImageView iv_unreadFlag = ViewFinder
                    .find(convertView, R.id.iv_unread_flag);

            String userHead = UserConfigManager.getInstance().getCurrentUser().getAvatars().get(1);
            // Sent text, file and image rows get the own-avatar drawable; every other type,
            // received rows included, gets the other-party drawable.
            switch (getItemViewType(position)) {
                case TYPE_TEXT_SENT:
                case TYPE_FILE_SENT:
                case TYPE_IMAGE_SENT: {
                    iv_userhead.setImageResource(R.drawable.security_avatar_mine);
                    break;
                }
                default:
                    iv_userhead.setImageResource(R.drawable.security_avatar_target);
            }
            //图片和音频处理
            if (getItemViewType(position) == TYPE_IMAGE_SENT || getItemViewType(position) == TYPE_FILE_SENT) {
                // For sent images and voice, a message type of 1 or -1 hides the progress spinner
                // and any other value shows it.
                if (message.getMessageType() == 1 || message.getMessageType() == -1) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            ReceivedMessageFileBean fmfb = message.getMessage().getFmfb();
            // Text rows: emoji codes are converted before display, and the bubble is pinned right
            // with iconMarginLeft for the user's own messages, or left with paddingLeft otherwise.
            if ("".equals(fmfb.getFrom())) {
                messageContent.setText(EmojiUtils.parseEmoji(context, message.getMessage().getMsg()));
                RelativeLayout.LayoutParams lpNew = (RelativeLayout.LayoutParams) messageContent.getLayoutParams();
                if (MessageUtils2.isSentBySelf(message)) {
                    lpNew.setMargins(0, 0, iconMarginLeft, 0);
                    lpNew.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    lpNew.setMargins(paddingLeft, 0, 0, 0);
                    lpNew.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }

            } else if ("image".equals(fmfb.getFrom())) {
                // Image rows are aligned the same way as text rows, then the thumbnail is loaded
                // with the options for that side so that the rescale and the bubble mask match;
                // the listeners take no action.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
                if (message.getSender().equals(currentUserId)) {
                    params.setMargins(0, 0, iconMarginLeft, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    imageLoader.displayImage(fmfb.getThumbnailPath(), image, sentBubbleOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                } else {
                    params.setMargins(paddingLeft, 0, 0, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    imageLoader.displayImage(fmfb.getThumbnailPath(), image, receivedBubbleOptions, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            }
                    );
                }
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The one-element flag array carries this image's original-available value
                        // and pairs index for index with the one-element URL array passed to the
                        // viewer.
                        int[] oriFlag = new int[]{message.getMessage().getFmfb().getHaveOriginal()};
                        List<String> urlList = new ArrayList<String>();
                        // The database key pairs the current user with the adapter's
                        // conversationId through makeSortedPairKey; inside this listener the local
                        // variable hides the field of the same name.
                        String conversationId = MessageUtils2.makeSortedPairKey(currentUserId, ChatMessageAdapter2.this.conversationId);
                        ArrayList<MessageVO> messages = new ArrayList<MessageVO>();
                        messages.add(SnapDBManager.getInstance(SnapApplication.getInstance()).getMessage(conversationId, "security", message.getId()));
                        String url = message.getMessage().getFmfb().getThumbnailPath();
                        // For remote thumbnail paths, everything from the last underscore on is
                        // cut off, so "abc_small" becomes "abc"; such a path must contain an
                        // underscore, or substring(0, -1) throws. Paths that start with "file" are
                        // used unchanged.
                        if (!url.startsWith("file")) {
                            url = url.substring(0, url.lastIndexOf("_"));
                        }
                        urlList.add(url);
                        String[] urls = urlList.toArray(new String[urlList.size()]);
                        // The viewer gets a single image at position 0, flags for the secure chat
                        // and for whether this user sent it, and the message record read from the
                        // database.
                        Intent intent = new Intent(context, ImagePagerActivity.class);
                        intent.putExtra("image_urls", urls);
                        intent.putExtra("securityChat", true);
                        intent.putExtra("position", 0);
                        intent.putExtra("IS_MESSAGE_SEND", TextUtils.equals(message.getSender(), currentUserId));
                        intent.putExtra("ORINAL_IMAGE_ARRAY", oriFlag);
                        intent.putParcelableArrayListExtra("MESSAGE_INFO", messages);
                        context.startActivity(intent);
                    }
                });
            } else if ("file".equals(fmfb.getFrom())) {
                // Only file attachments with a nonzero length and the amr extension are bound as
                // voice; any other file attachment leaves its inflated voice layout unfilled.
                if (fmfb.getSecond() != 0 && "amr".equals(fmfb.getExt())) {

                    try {
                        final RelativeLayout.LayoutParams voiceParams = (RelativeLayout.LayoutParams) voiceLayout.getLayoutParams();
                        tv_voiceLength.setVisibility(View.VISIBLE);
                        if (message.getSender().equals(currentUserId)) {
                            voiceParams.setMargins(0, 0, iconMarginLeft, 0);
                            voiceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            // While the user's own voice message has a type other than 1 or -1,
                            // the length label is hidden and the bubble keeps its current width.
                            if (message.getMessageType() != 1 && message.getMessageType() != -1) {
                                tv_voiceLength.setVisibility(View.INVISIBLE);
                            } else {
                                tv_voiceLength.setVisibility(View.VISIBLE);
                                int time = CommonUtils.roundToInt(fmfb.getSecond());
                                voiceLayoutParams = voiceLayout.getLayoutParams();
                                // The width grows linearly with duration, min plus max/60 per
                                // second, and is capped at max. On a 1080-pixel screen, 10 s gives
                                // 162 + 11.7 × 10 = 279; 47 s or more reaches the cap of 702.
                                voiceLayoutParams.width = (int) (minBubbleWidth + (maxBubbleWidth / 60f * time));
                                if (voiceLayoutParams.width > maxBubbleWidth) {
                                    voiceLayoutParams.width = maxBubbleWidth;
                                }
                                tv_voiceLength.setText(CommonUtils.formatSeconds(time));
                            }
                        } else {
                            voiceParams.setMargins(paddingLeft, 0, 0, 0);
                            voiceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            // On received voice rows the unread flag is always hidden here.
                            iv_unreadFlag.setVisibility(View.INVISIBLE);
                            tv_voiceLength.setVisibility(View.VISIBLE);
                            int time = CommonUtils.roundToInt(fmfb.getSecond());
                            voiceLayoutParams = voiceLayout.getLayoutParams();
                            voiceLayoutParams.width = (int) (minBubbleWidth + (maxBubbleWidth / 60f * time));
                            if (voiceLayoutParams.width > maxBubbleWidth) {
                                voiceLayoutParams.width = maxBubbleWidth;
                            }
                            tv_voiceLength.setText(CommonUtils.formatSeconds(time));
                            // A download starts only when the file is not cached and the
                            // id-plus-extension name resolves inside this conversation's folder,
                            // so a name that would land outside that folder is never fetched.
                            if (!isFileCached(conversationId, fmfb)
                                    && isInsideDirectory(imageCacheDir + conversationId + File.separator,
                                    fmfb.getId() + "." + fmfb.getExt())) {//如果语音文件不存在，异步下载
                                String localDir = imageCacheDir + conversationId + File.separator;
                                String url = message.getMessage().getFmfb().getId();
                                String fileName = url + "." + message.getMessage().getFmfb().getExt();
                                url = ApiUrls.getFileServerUrl() + voiceDownloadPath + "?fileId=" + url
                                        + "&tenantId=" + AppPreferences.getInstance().getTenantId();
                                // The task runs FileDownloader.cacheOrDownload off the UI thread
                                // with the URL, the target folder and the file name, in that
                                // order; the integer it returns reaches handleResult on the UI
                                // thread, which takes no action for any value.
                                new AsyncTask() {

                                    @Override
                                    protected void onPostExecute(Object o) {
                                        handleResult((Integer) o);
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        return downloadFile((String[]) params);
                                    }

                                    protected Integer downloadFile(String... params) {
                                        return FileDownloader.cacheOrDownload(params[0], params[1], params[2]);
                                    }

                                    //下载文件执行的回调
                                    protected void handleResult(Integer result) {
                                        super.onPostExecute(result);
                                        if (result.intValue() == 0) {
                                        }
                                    }
                                }.execute(new String[]{url, localDir, fileName});
                            }
                        }
                        //语音点击事件
                        voice.setOnClickListener(new AudioPlayerController(context, this, getMessages().get(position), voice, conversationId, true));
                        // Like the icon above, the whole bubble gets an AudioPlayerController for
                        // this message, so a tap on either one is handled the same way.
                        voiceLayout.setOnClickListener(new AudioPlayerController(context, this, getMessages().get(position), voice, conversationId, true));
                        //如果本条语音处于播放状态 设置显示动画
                        if (AudioPlayerController.player != null && AudioPlayerController.playing
                                && AudioPlayerController.currentBean.equals(getMessages().get(position))) {
                            // A row whose bean equals the controller's current bean during
                            // playback shows the animated drawable for its side and starts it, so
                            // a playing message keeps animating after it has been scrolled away
                            // and rebound.
                            if (message.getSender().equals(currentUserId)) {
                                voice.setImageResource(R.drawable.anim_chat_voice_right);
                            } else {
                                voice.setImageResource(R.drawable.anim_chat_voice_left);
                            }
                            AnimationDrawable drawable = (AnimationDrawable) voice.getDrawable();
                            drawable.start();
                        } else {
                            //默认播放图片
                            if (message.getSender().equals(currentUserId)) {
                                voice.setImageResource(R.drawable.voice_left3);
                            } else {
                                voice.setImageResource(R.drawable.voice_right3);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while binding a voice row is shown as a long toast with
                        // its message rather than propagating out of getView.
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return convertView;

    }

    /**
     * Returns true only when the exact file root + conversationId + "/" + id.ext exists; a missing
     * conversation folder short-circuits to false.
     */
    private boolean isFileCached(String conversationId, ReceivedMessageFileBean fmfb) {
        String directory = imageCacheDir + conversationId + "/";
        File dircetoryFile = new File(directory);
        if (!dircetoryFile.exists()) {
            return false;
        }

        String fullFilePath = directory + fmfb.getId() + "." + fmfb.getExt();
        File file = new File(fullFilePath);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Canonicalising both paths resolves "..", "." and symbolic links before they are compared,
     * and appending the separator stops a sibling folder such as "abc2" from passing as inside
     * "abc". An IOException while resolving counts as outside.
     */
    private boolean isInsideDirectory(String directory, String fileName) {
        try {
            File base = new File(directory).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * With every row disabled, the ListView does not treat rows as clickable or selectable; taps
     * reach only the listeners set on child views such as the image and the voice bubble.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    //圆角显示
    private final class BubbleMaskDisplayer implements BitmapDisplayer {
        /**
         * The adapter passes only 1 (received options) or 2 (sent options); these choose which
         * mask drawable is decoded.
         */
        int bubbleType = -1;// 1--left,2--right

        public BubbleMaskDisplayer(int bubbleType) {
            this.bubbleType = bubbleType;
        }

        /**
         * The nine-patch mask is stretched to the bitmap's size on a new ARGB_8888 canvas, and the
         * photo is then drawn over it with SRC_IN, which keeps the photo's pixels only where the
         * mask has alpha, so the thumbnail takes the bubble's outline. ARGB_8888 keeps the
         * transparency outside the bubble, since the source is decoded as RGB_565.
         */
        @Override
        public void display(Bitmap bitmap, ImageAware imageAware,
                            LoadedFrom loadedFrom) {

            Bitmap maskBitmap = null;
            if (bubbleType == 1) {
                maskBitmap = BitmapFactory.decodeResource(
                        ChatMessageAdapter2.this.context.getResources(), R.drawable.chat_left_qp);
            } else if (bubbleType == 2) {
                maskBitmap = BitmapFactory.decodeResource(
                        ChatMessageAdapter2.this.context.getResources(), R.drawable.chat_right_qp);
            }
            Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(
                    android.graphics.PorterDuff.Mode.SRC_IN));
            NinePatch patch = new NinePatch(maskBitmap,
                    maskBitmap.getNinePatchChunk(), null);
            patch.draw(canvas, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            imageAware.setImageBitmap(resultBitmap);
            paint.setXfermode(null);
        }

    }

    //气泡展示
    private final class BubbleResizeProcessor implements BitmapProcessor {

        /**
         * Rescales while keeping the aspect ratio, so that the diagonal equals half the screen
         * width: c is the diagonal of a box of height 1 with the same ratio. Example: 800×600 on a
         * 1080-pixel screen gives a ratio of 1.333, c = 1.667 and a 432×324 result, whose diagonal
         * is 540. Requires context to be an Activity, or the cast throws ClassCastException.
         */
        @Override
        public Bitmap process(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            WindowManager wm = ((Activity) (ChatMessageAdapter2.this.context)).getWindowManager();
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            double c = Math.sqrt((width * 1.0 / height) * (width * 1.0 / height) + 1);
            double img_width_new = width * 1.0 / height / c * (screenWidth / 2);
            double img_height_new = 1.0d / c * (screenWidth / 2);
            float scale_width = (float) (img_width_new / width);
            float scale_height = (float) (img_height_new / height);
            Matrix matrix = new Matrix();
            matrix.postScale(scale_width, scale_height);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                    matrix, true);

            return newBitmap;
        }

    }

    /**
     * Returns the live list, not a copy; changes made through it show only after
     * notifyDataSetChanged.
     */
    public List<ReceivedMessageBodyBean> getMessages() {
        return messages;
    }

    /**
     * Swaps the reference without refreshing the view.
     */
    public void setMessages(List<ReceivedMessageBodyBean> messages) {
        this.messages = messages;
    }

}
