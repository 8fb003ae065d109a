/*
 * Builds outgoing chat messages and passes them to ImManager for sending, and writes messages,
 * recent-chat rows and drafts to the local database through SnapDBManager. Every create*Message
 * builder starts from buildBaseMessage, which stamps a fresh mark id, the current user as sender
 * and the current time. Most builders then write a "from" tag and type-specific fields into the
 * message's file bean. forwardMessage and shareMessage read that tag on an existing message to
 * choose which builder to call for each target. The persistence methods derive a conversation key
 * (bothId) from the catalog before saving, and the singleton keeps no state besides its own
 * instance.
 */
package com.neusoft.nmaf.im;

import android.text.TextUtils;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.util.RegexPatterns;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageLinkBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageMsgJsonBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.Analytics;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.vo.AddressInfoVO;
import com.neusoft.snap.vo.CardVO;
import com.neusoft.snap.vo.FileVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.RecentChatVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.neusoft.snap.vo.TalkGroupVO;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImMessageHelper {

    /**
     * Lazily created shared instance. The class has no other fields, so its methods share no state
     * between calls.
     */
    private static ImMessageHelper instance = null;

    private ImMessageHelper() {

    }

    /**
     * Creates the instance on first call and returns the same object afterwards.
     */
    public static ImMessageHelper getInstance() {
        if (instance == null) {
            instance = new ImMessageHelper();
        }
        return instance;
    }

    /**
     * Resolves the database manager with the application context on each call. Other methods in
     * this class call SnapDBManager.getInstance directly instead.
     */
    private SnapDBManager getDbManager() {
        return SnapDBManager.getInstance(SnapApplication.appContext);
    }

    /**
     * 清空指定会话的消息记录
     * @param recipientId
     * @param type
     */
    public void clearChatRecent(String recipientId, String type) {
        // The order is local recent row first, then the server request, then the UI event.
        // Listeners of the event therefore run after the local delete has been issued.
        getDbManager().deleteRecent(recipientId, type);

        // The server request identifies the conversation by its type and id and always reports the
        // device type as "android".
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", type);
        map.put("id", recipientId);
        map.put("deviceType", "android");
        ImManager.getInstance().deleteRecentContact(map);

        UIEvent uiEvent = new UIEvent();
        uiEvent.setType(UIEventType.ClearChatRecent);
        uiEvent.putData("targetId", recipientId);
        uiEvent.putData("messageType", type);

        UIEventManager.getInstance().broadcast(uiEvent);
    }

    public void forwardRequest(String requestId, String type, ImCallback callback) {
        ImManager.getInstance().clearMessages(requestId, type, callback);
    }

    /**
     * 上传文件并发送消息
     *
     * @param body
     */
    public void sendMessage(final ReceivedMessageBodyBean body) {
        ImManager.getInstance().uploadAttachment(body);
    }

    /**
     * 发送重试
     *
     * @param body
     */
    public void retryMessage(final ReceivedMessageBodyBean body) {
        ImManager.getInstance().resendMessage(body);
    }

    public void sendMessageWithCallback(final ReceivedMessageBodyBean body, ImCallback callback) {
        ImManager.getInstance().deleteMessage(body, callback);
    }

    public void retryMessageWithCallback(final ReceivedMessageBodyBean body, ImCallback callback) {
        ImManager.getInstance().sendWithAttachment(body);
    }

    /**
     * 转发文件
     *
     * @param targets 目标列表
     */
    public void forwardFile(List<SelectBaseVO> targets, FileVO fileVo) {
        // A null fileVo sends nothing. Otherwise each target gets its own folder message built
        // from the file's id and name.
        if (fileVo != null) {
            for (SelectBaseVO targetVo : targets) {
                String recipientId = targetVo.getTargetId();
                String recipientName = targetVo.getTargetName();

                // Targets default to the "user" type. Only a TalkGroupVO supplies its own type,
                // for example "group", which buildBaseMessage then uses to set the discussion
                // group id instead of an avatar.
                String type = "user";
                if (targetVo instanceof TalkGroupVO) {
                    type = targetVo.getTargetType();
                }

                sendMessage(getInstance().createFolderMessage(recipientId, recipientName, type, fileVo.getId(), fileVo.getName()));
            }
        }
    }

    /**
     * 转发消息
     *
     * @param targets 目标列表
     */
    public void forwardMessage(List<SelectBaseVO> targets, ReceivedMessageBodyBean msgBean) {
        if (msgBean != null) {
            for (SelectBaseVO targetVo : targets) {
                String recipientId = targetVo.getTargetId();
                String recipientName = targetVo.getTargetName();

                String type = "user";
                if(targetVo instanceof TalkGroupVO){
                    type = targetVo.getTargetType();
                }

                // The source bean is read again for every target, but it is the same object each
                // time, and nothing in this loop writes to it.
                ReceivedMessageFileBean fmfb = msgBean.getMessage().getFmfb();
                // URL messages are recognised by the message type rather than the file bean's from
                // tag. createUrlMessage sets that type to "url", so a forwarded URL message is
                // recognised again if it is forwarded later.
                if (TextUtils.equals(msgBean.getMessage().getType(), "url")) {
                    String text = msgBean.getMessage().getMsg();
                    ReceivedMessageBodyBean newMsgBody = ImMessageHelper.getInstance().createUrlMessage(recipientId, recipientName, type, text);
                    getInstance().sendMessage(newMsgBody);
                } else {
                    // An empty from tag is what createTextMessage writes, so plain text is resent
                    // as new text. A from value that matches none of the branches below sends
                    // nothing for that target.
                    if (StringUtils.isEqual(fmfb.getFrom(), "")) {
                        String text = msgBean.getMessage().getMsg();
                        ReceivedMessageBodyBean newMsgBody = getInstance().createTextMessage(recipientId, recipientName, type, text);
                        getInstance().sendMessage(newMsgBody);
                    } else if (StringUtils.isEqual(fmfb.getFrom(), "image")) {
                        String imagePath = fmfb.getRealPath();
                        ReceivedMessageBodyBean newMsgBody = getInstance().createImageMessage(recipientId, recipientName, type, imagePath, fmfb.getHaveOriginal());
                        // These copies overwrite what createImageMessage derived from the local
                        // path, such as the size from file.length(). The new message therefore
                        // carries the source image's id, extension, size and dimensions.
                        newMsgBody.getMessage().getFmfb().setId(fmfb.getId());
                        newMsgBody.getMessage().getFmfb().setExt(fmfb.getExt());
                        newMsgBody.getMessage().getFmfb().setSize(fmfb.getSize());
                        newMsgBody.getMessage().getFmfb().setImageWidth(fmfb.getImageWidth());
                        newMsgBody.getMessage().getFmfb().setImageHeight(fmfb.getImageHeight());
                        newMsgBody.getMessage().getFmfb().setMthumbnailWidth(fmfb.getMthumbnailWidth());
                        newMsgBody.getMessage().getFmfb().setMthumbnailHeight(fmfb.getMthumbnailHeight());
                        getInstance().retryMessageWithCallback(newMsgBody, null);
                    } else if (StringUtils.isEqual(fmfb.getFrom(), "CloudFile")) {
                        // createFileMessage takes a FileVO, so one is rebuilt from the bean. The
                        // size goes through a string and back: a size of 2048 becomes "2048" here
                        // and is parsed back to 2048 in createFileMessage.
                        FileVO fileVo = new FileVO();
                        fileVo.setId(fmfb.getId());
                        fileVo.setUid(fmfb.getuId());
                        fileVo.setName(fmfb.getName());
                        fileVo.setSizeInBytes(fmfb.getSize().toString());
                        fileVo.setType(fmfb.getExt());
                        fileVo.setPath(fmfb.getPathId());

                        ReceivedMessageBodyBean newMsgBody = getInstance().createFileMessage(recipientId, recipientName, type, fileVo);
                        getInstance().retryMessageWithCallback(newMsgBody, null);
                    } else if (TextUtils.equals(fmfb.getFrom(),"GroupQRCard")){
                        ReceivedMessageBodyBean newMsgBody = getInstance().createGroupCardMessage(recipientId, recipientName, type, fmfb.getInfo());
                        getInstance().retryMessageWithCallback(newMsgBody, null);
                    } else if(TextUtils.equals(fmfb.getFrom(),"public_account")){
                        ReceivedMessageBodyBean newMsgBody = getInstance().createOfficialCardMessage(recipientId, recipientName, type, fmfb.getId(), fmfb.getuId(), fmfb.getName());
                        getInstance().retryMessageWithCallback(newMsgBody, null);
                    } else if(TextUtils.equals(fmfb.getFrom(), "public_account_article")){
                        ReceivedMessageBodyBean newMsgBody = getInstance().createArticleMessage(recipientId, recipientName, type, fmfb.getContent());
                        getInstance().retryMessageWithCallback(newMsgBody, null);
                    }
                }
            }
            // Recorded once per call, after the loop and whether or not any branch matched. It is
            // also recorded when targets is empty, as long as msgBean is non-null.
            Analytics.recordEvent("TRANSPOND");
        }
    }

    /**
     * 分享
     *
     * @param targets 目标列表
     */
    public void shareMessage(List<SelectBaseVO> targets, ReceivedMessageBodyBean msgBean) {
        if (msgBean != null) {
            for (SelectBaseVO targetVo : targets) {
                String recipientId = targetVo.getTargetId();
                String recipientName = targetVo.getTargetName();

                String type = "user";
                if (targetVo instanceof TalkGroupVO) {
                    type = targetVo.getTargetType();
                }

                ReceivedMessageFileBean fmfb = msgBean.getMessage().getFmfb();

                // Sharing handles only image and CloudFile beans and ignores other from tags. Both
                // cases go through sendMessage, whereas forwardMessage uses
                // retryMessageWithCallback for the same kinds.
                if (StringUtils.isEqual(fmfb.getFrom(), "image")) {
                    String imagePath = fmfb.getRealPath();
                    ReceivedMessageBodyBean newMsgBody = getInstance().createImageMessage(recipientId, recipientName, type, imagePath, fmfb.getHaveOriginal());
                    newMsgBody.getMessage().getFmfb().setId(fmfb.getId());
                    newMsgBody.getMessage().getFmfb().setExt(fmfb.getExt());
                    newMsgBody.getMessage().getFmfb().setSize(fmfb.getSize());
                    newMsgBody.getMessage().getFmfb().setImageWidth(fmfb.getImageWidth());
                    newMsgBody.getMessage().getFmfb().setImageHeight(fmfb.getImageHeight());
                    newMsgBody.getMessage().getFmfb().setMthumbnailWidth(fmfb.getMthumbnailWidth());
                    newMsgBody.getMessage().getFmfb().setMthumbnailHeight(fmfb.getMthumbnailHeight());
                    getInstance().sendMessage(newMsgBody);
                } else if (StringUtils.isEqual(fmfb.getFrom(), "CloudFile")) {
                    FileVO fileVo = new FileVO();
                    fileVo.setId(fmfb.getId());
                    fileVo.setUid(fmfb.getuId());
                    fileVo.setName(fmfb.getName());
                    fileVo.setSizeInBytes(fmfb.getSize().toString());
                    fileVo.setType(fmfb.getExt());
                    fileVo.setPath(fmfb.getPathId());

                    ReceivedMessageBodyBean newMsgBody = getInstance().createFileMessage(recipientId, recipientName, type, fileVo);
                    getInstance().sendMessage(newMsgBody);
                }
            }
        }
    }

    public ReceivedMessageBodyBean createUrlMessage(String recipientId, String recipientName, String type, String text) {
        // The text is used both as the base body text and as the message's msg. The msgJson title
        // is set to the web_url_sending string resource.
        ReceivedMessageBodyBean urlBody = buildBaseMessage(recipientId, recipientName, type, text);
        urlBody.getMessage().setMsg(text);
        ReceivedMessageMsgJsonBean msgJsonBean = new ReceivedMessageMsgJsonBean();
        msgJsonBean.title = SnapApplication.appContext.getString(R.string.web_url_sending);
        urlBody.getMessage().setMsgJson(msgJsonBean);
        urlBody.getMessage().setType("url");
        String uuid = UUID.randomUUID().toString();
        // The file bean gets a random UUID as its id, even though a URL message carries no file.
        urlBody.getMessage().getFmfb().setId(uuid);
        return urlBody;
    }

    public List<ReceivedMessageLinkBean> findLinks(String text) {
        List<ReceivedMessageLinkBean> links = new ArrayList<>();
        // URL matches come first and phone matches after them, so the list is grouped by kind and
        // not sorted by position in the text.
        List<ReceivedMessageLinkBean> httpLinks = matchLinks(text, RegexPatterns.URL_PATTERN, "link_url");
        if (httpLinks != null && !httpLinks.isEmpty()) {
            links.addAll(httpLinks);
        }

        List<ReceivedMessageLinkBean> phoneLinks = matchLinks(text, RegexPatterns.PHONE_PATTERN, "link_phone");
        if (phoneLinks != null && !phoneLinks.isEmpty()) {
            links.addAll(phoneLinks);
        }

        return links;
    }

    public List<ReceivedMessageLinkBean> matchLinks(String text, Pattern pattern, String type) {
        List<ReceivedMessageLinkBean> links = new ArrayList<>();

        // Each non-overlapping match of one pattern becomes a link. matchLinks always returns a
        // list, possibly empty, and never null.
        Matcher match = pattern.matcher(text);
        while (match.find()) {
            ReceivedMessageLinkBean link = new ReceivedMessageLinkBean();
            link.start = String.valueOf(match.start());
            // The end field receives the match length, not the end index. For example, a match
            // spanning characters 4 to 14 gives start "4" and end "10".
            link.end = String.valueOf(match.end() - match.start());
            link.type = type;
            link.text = match.group();
            links.add(link);
        }

        return links;
    }

    public ReceivedMessageBodyBean createTextMessage(String recipientId, String recipientName, String type, String text) {
        ReceivedMessageBodyBean textBody = buildBaseMessage(recipientId, recipientName, type, text);
        // An empty from tag marks plain text. forwardMessage tests for exactly this value to
        // resend a message as text.
        textBody.getMessage().getFmfb().setFrom("");
        return textBody;
    }

    public ReceivedMessageBodyBean createFileMessage(String recipientId, String recipientName, String type, FileVO fileVo) {
        // The body text is the msg_body_file string resource. The file details are kept in the
        // file bean.
        String text = SnapApplication.appContext.getString(R.string.msg_body_file);

        ReceivedMessageBodyBean fileBody = buildBaseMessage(recipientId, recipientName, type, text);

        ReceivedMessageFileBean fileBean = fileBody.getMessage().getFmfb();
        fileBean.setFrom("CloudFile");
        // The mark id is a random UUID, while the bean id is the cloud file's own id. Forwarding a
        // CloudFile copies that id, so the forwarded message points at the same file.
        fileBean.setMarkId(UUID.randomUUID().toString());
        fileBean.setId(fileVo.getId());
        fileBean.setuId(fileVo.getUid());
        fileBean.setName(fileVo.getName());
        // Long.parseLong throws NumberFormatException when sizeInBytes is null or not a plain
        // integer, so callers must supply a numeric size string.
        fileBean.setSize(Long.parseLong(fileVo.getSizeInBytes()));
        fileBean.setExt(fileVo.getType());
        fileBean.setPathId(fileVo.getPath());

        return fileBody;
    }

    public ReceivedMessageBodyBean createFolderMessage(String recipientId, String recipientName, String type, String folderId, String folderName) {
        String text = SnapApplication.appContext.getString(R.string.msg_body_share_dir);
        ReceivedMessageBodyBean folderBody = buildBaseMessage(recipientId, recipientName, type, text);

        ReceivedMessageFileBean fileBean = folderBody.getMessage().getFmfb();
        fileBean.setFrom("folder");
        fileBean.setId(folderId);
        // The owner is read from the sender that buildBaseMessage has just set to the current
        // user. This works only because the base message is built first.
        fileBean.setOwner(folderBody.getSender());
        fileBean.setOwnerName(folderBody.getSenderName());
        fileBean.setName(folderName);

        return folderBody;
    }

    public ReceivedMessageBodyBean createLocationMessage(String recipientId, String recipientName, String type, double lat, double lon, String street, String place, String mapType) {
        String text = SnapApplication.appContext.getString(R.string.msg_body_location);
        ReceivedMessageBodyBean locationBody = buildBaseMessage(recipientId, recipientName, type, text);

        ReceivedMessageFileBean fileBean = locationBody.getMessage().getFmfb();
        fileBean.setFrom("location");
        fileBean.setExt(mapType);
        String locationId = UUID.randomUUID().toString();
        // The place and street are stored as JSON in info. The location is "lat,lon" built with
        // Double.toString, so 39.9 and 116.4 give "39.9,116.4" whatever the device locale.
        fileBean.setInfo(JsonUtils.toJson(new AddressInfoVO(place, street)));
        fileBean.setId(locationId);
        fileBean.setLocation(lat + "," + lon);

        return locationBody;
    }

    public ReceivedMessageBodyBean createCardMessage(String recipientId, String recipientName, String type, CardVO cardEntity) {
        String text = SnapApplication.appContext.getString(R.string.msg_body_card);
        ReceivedMessageBodyBean cardBody = buildBaseMessage(recipientId, recipientName, type, text);

        ReceivedMessageFileBean fileBean = cardBody.getMessage().getFmfb();
        fileBean.setFrom("contact");
        // Each card message gets a random bean id, and the CardVO is stored as is in the contact
        // field.
        fileBean.setId(UUID.randomUUID().toString());
        fileBean.setContact(cardEntity);

        return cardBody;
    }

    /**
     * 名片
     * @param recipientId
     * @param recipientName
     * @param type
     * @return
     */
    public ReceivedMessageBodyBean createGroupCardMessage(String recipientId, String recipientName, String type, String info) {
        String text = SnapApplication.appContext.getString(R.string.msg_body_group_card);

        ReceivedMessageBodyBean qrCardBody = buildBaseMessage(recipientId, recipientName, type, text);
        ReceivedMessageFileBean fileBean = qrCardBody.getMessage().getFmfb();
        // The info string is passed through unchanged. forwardMessage hands over the source bean's
        // info, so a forwarded group card carries the same content.
        fileBean.setId(UUID.randomUUID().toString());
        fileBean.setFrom("GroupQRCard");
        fileBean.setInfo(info);

        return qrCardBody;
    }

    /**
     * 公众号名片
     * @param recipientId
     * @param recipientName
     * @param type
     * @param id
     * @param officialUid
     * @param officialName
     * @return
     */
    public ReceivedMessageBodyBean createOfficialCardMessage(String recipientId, String recipientName, String type, String id, String officialUid, String officialName) {
        String text = SnapApplication.appContext.getString(R.string.msg_body_official_card_recommend);
        ReceivedMessageBodyBean qrCardBody = buildBaseMessage(recipientId, recipientName, type, text);
        ReceivedMessageFileBean fileBean = qrCardBody.getMessage().getFmfb();
        fileBean.setFrom("public_account");
        // Unlike most builders, the bean id here is the caller's id and not a random UUID.
        // forwardMessage passes the source id, uid and name.
        fileBean.setId(id);
        fileBean.setuId(officialUid);
        fileBean.setName(officialName);

        return qrCardBody;
    }

    /**
     * 公众号文章
     * @param recipientId
     * @param recipientName
     * @param type
     * @param articleId
     * @return
     */
    public ReceivedMessageBodyBean createArticleMessage(String recipientId, String recipientName, String type, String articleId) {
        String text = SnapApplication.appContext.getString(R.string.msg_body_official_account_article);
        ReceivedMessageBodyBean qrCardBody = buildBaseMessage(recipientId, recipientName, type, text);
        ReceivedMessageFileBean fileBean = qrCardBody.getMessage().getFmfb();
        fileBean.setId(UUID.randomUUID().toString());
        fileBean.setFrom("public_account_article");
        // The article id is stored in the content field. forwardMessage reads it back from there
        // when forwarding an article.
        fileBean.setContent(articleId);

        return qrCardBody;
    }

    /**
     * catalog is the conversation type that buildBaseMessage uses to set the avatar or the group
     * id.
     */
    public ReceivedMessageBodyBean createVideoMessage(String recipientId, String recipientName, String catalog, String videoLocalPath, String videoImageLocalPath) {
        String text = SnapApplication.appContext.getString(R.string.msg_body_video);
        ReceivedMessageBodyBean videoBody = buildBaseMessage(recipientId, recipientName, catalog, text);

        ReceivedMessageFileBean fmfb = videoBody.getMessage().getFmfb();
        fmfb.setFrom("video");
        fmfb.setId(UUID.randomUUID().toString());

        File file = new File(videoLocalPath);
        fmfb.setRealPath(videoLocalPath);
        fmfb.setVideoImageRealPath(videoImageLocalPath);
        // The name is the text after the last "/". With no "/", lastIndexOf returns -1, and the +1
        // makes it start at 0, so the whole path becomes the name.
        fmfb.setName(videoLocalPath.substring(videoLocalPath.lastIndexOf("/") + 1, videoLocalPath.length()));
        // The extension is the text after the last dot. For "/sdcard/clip.mov" it is "mov". For
        // "/sdcard/clip." nothing follows the dot, so the fallback "mp4" below is used.
        String extName = file.getPath().substring(file.getPath().lastIndexOf(".") + 1);
        fmfb.setExt(StringUtils.isBlank(extName) ? "mp4" : extName);
        // File.length() returns 0 when the file does not exist, so a wrong path yields a zero size
        // rather than an error.
        fmfb.setSize(file.length());
        fmfb.setSelfFlag(true);

        return videoBody;
    }

    public ReceivedMessageBodyBean createVoiceMessage(String recipientId, String recipientName, String catalog, String audioLocalPath, double time) {
        String text = SnapApplication.appContext.getString(R.string.msg_body_voice);
        ReceivedMessageBodyBean imageBody = buildBaseMessage(recipientId, recipientName, catalog, text);

        // The US symbols fix the decimal separator to ".", so Double.parseDouble can read the
        // formatted text on any device locale.
        DecimalFormat decimalFormat = new DecimalFormat("######0.0", new DecimalFormatSymbols(Locale.US));

        File file = new File(audioLocalPath);
        ReceivedMessageFileBean fmfb = imageBody.getMessage().getFmfb();
        fmfb.setRealPath(audioLocalPath);
        // Voice messages set a random mark id but no bean id, and they use the "file" from tag
        // rather than a voice-specific one.
        fmfb.setMarkId(UUID.randomUUID().toString());
        fmfb.setName(audioLocalPath.substring(audioLocalPath.lastIndexOf("/") + 1, audioLocalPath.length()));
        fmfb.setFrom("file");
        // The duration is rounded to one decimal place: 3.46 seconds formats as "3.5" and is
        // stored as 3.5, while 0.04 becomes 0.0.
        fmfb.setSecond(Double.parseDouble(decimalFormat.format(time)));
        String extName = file.getPath().substring(file.getPath().lastIndexOf(".") + 1);
        // The same extension rule as video applies, with "amr" as the fallback when nothing
        // follows the last dot.
        fmfb.setExt(StringUtils.isBlank(extName) ? "amr" : extName);
        fmfb.setSize(file.length());
        fmfb.setSelfFlag(true);

        return imageBody;
    }

    public ReceivedMessageBodyBean createImageMessage(String recipientId, String recipientName, String catalog, String localPath, int haveOriginal) {
        String text = SnapApplication.appContext.getString(R.string.msg_body_image);
        ReceivedMessageBodyBean imageBody = buildBaseMessage(recipientId, recipientName, catalog, text);

        File file = new File(localPath);
        ReceivedMessageFileBean fmfb = imageBody.getMessage().getFmfb();
        fmfb.setRealPath(localPath);
        fmfb.setMarkId(UUID.randomUUID().toString());
        fmfb.setName(localPath.substring(localPath.lastIndexOf("/") + 1, localPath.length()));
        fmfb.setFrom("image");
        String extName = file.getPath().substring(file.getPath().lastIndexOf(".") + 1);
        fmfb.setExt(StringUtils.isBlank(extName) ? "jpg" : extName);
        fmfb.setSize(file.length());
        fmfb.setSelfFlag(true);
        // haveOriginal is stored unchanged. forwardMessage and shareMessage pass the source
        // image's value back in here.
        fmfb.setHaveOriginal(haveOriginal);

        return imageBody;
    }

    private ReceivedMessageBodyBean buildBaseMessage(String recipientId, String recipientName, String type, String text) {
        String markId = MessageUtils2.generateUuid();
        // The constructor receives the mark id, the current user's id, the recipient, the current
        // time in milliseconds and the body text.
        ReceivedMessageBodyBean body = new ReceivedMessageBodyBean(
                markId, UserConfigManager.getInstance().getCurrentUser().getUserId(), recipientId,
                new Date().getTime(), text, null);
        body.setType(type);
        body.setRecipientName(recipientName);
        body.setName(recipientName);
        body.setOnline(0);
        body.setMessageType(0);
        body.setUserId(body.getSender());
        body.setLocalMsgStatus(2);
        // The sender and sender name are set explicitly from the current user after the
        // constructor has run. createFolderMessage reads them back as the folder owner.
        body.setSender(UserConfigManager.getInstance().getCurrentUser().getUserId());
        body.setSenderName(UserConfigManager.getInstance().getCurrentUser().getUserName());

        // Only "user" gets the recipient's large avatar URL. "group" and "teamGroup" record the
        // recipient as the discussion group id, and any other type gets neither.
        if (StringUtils.isEqual("user", type)) {
            body.setAvatar(ApiUrls.getLargeAvatarUrl(recipientId));
        } else if (StringUtils.isEqual("group", type)) {
            body.setDiscussionGroupId(recipientId);
        } else if (StringUtils.isEqual("teamGroup", type)) {
            body.setDiscussionGroupId(recipientId);
        }

        return body;
    }

    /**
     * Stores a single message with a conversation key chosen by catalog. catalog must be non-null,
     * because catalog.equals is called on it.
     */
    public void saveMessage(ReceivedMessageBodyBean body, String catalog, boolean isReset){
        String bothId = "";
        MessageVO messageVO = new MessageVO(body);

        // One-to-one catalogs key the message by a pair key built from recipient and sender. Group
        // catalogs use the group id (the recipient). Micro-app and public-account catalogs use the
        // sender. Any other catalog leaves bothId empty.
        if (catalog.equals("user") || catalog.equals("security")) {
            bothId = MessageUtils2.makeSortedPairKey(body.getRecipient(), body.getSender());
        } else if (catalog.equals("group") || catalog.equals("teamGroup")) {
            bothId = body.getRecipient();
        } else if (TextUtils.equals("micro_app_msg", catalog) || "public_account_1".equals(catalog) || "public_account_0".equals(catalog)){
            bothId = body.getSender();
        }

        messageVO.setBothId(bothId);

        SnapDBManager.getInstance(SnapApplication.appContext).saveMessage(messageVO);
    }

    /**
     * Compares the new draft with the stored one using the null-safe TextUtils.equals, so two
     * nulls count as equal.
     */
    public void updateDraft(String draft, RecentChatVO recentChatVO) {
        String oldDraft = SnapDBManager.getInstance(SnapApplication.appContext).getDraft(recentChatVO.getTargetId(), recentChatVO.getMsgType());
        // Only a change is saved and broadcast. Typing "hi" over a stored "hi" does nothing, while
        // "hi" over "h" saves the draft with the current time and asks the chat list to refresh.
        if (!TextUtils.equals(draft, oldDraft)) {
            recentChatVO.setDraft(draft);
            recentChatVO.setDraftTime(System.currentTimeMillis());
            SnapDBManager.getInstance(SnapApplication.appContext).saveDraft(recentChatVO);

            UIEvent uiEvent = new UIEvent(UIEventType.RefreshImList);
            UIEventManager.getInstance().broadcast(uiEvent);
        }
    }

    /**
     * Saves the message and then updates its recent-chat row. The row's target, name and group
     * field depend on the catalog, and any unmatched catalog leaves them empty.
     */
    public void saveRecentChat(ReceivedMessageBodyBean body, String catalog, boolean isReset) {
        String bothId = "";
        String recipientId = "";
        String recipientName = "";
        String dept = "";

        MessageVO messageVO = new MessageVO(body);

        // For one-to-one chats, the row's target is the other party. The current user's id is
        // compared with the sender to decide which side that is.
        if (TextUtils.equals(catalog, "user") || TextUtils.equals(catalog, "security")) {
            bothId = MessageUtils2.makeSortedPairKey(body.getRecipient(), body.getSender());

            String uid = UserConfigManager.getInstance().getUserId4();
            // Worked example: with the current user "u1", a message from "u1" to "u2" gives target
            // "u2" with the recipient's name, while a message from "u3" gives target "u3" with the
            // sender's name.
            recipientId = TextUtils.equals(uid, body.getSender()) ? body.getRecipient() : body.getSender();
            recipientName = TextUtils.equals(uid, body.getSender()) ? body.getRecipientName() : body.getSenderName();

        } else if (TextUtils.equals(catalog, "group") || TextUtils.equals(catalog, "teamGroup")) {
            bothId = body.getRecipient();

            recipientId = body.getRecipient();
            recipientName = body.getRecipientName();
            // For group and public-account catalogs, the group field holds the recipient id. It
            // stays empty for one-to-one and micro-app rows.
            dept = body.getRecipient();

        } else if (TextUtils.equals("public_account_0", catalog) || TextUtils.equals("public_account_1", catalog)) {
            bothId = body.getRecipient();

            recipientId = body.getRecipient();
            recipientName = body.getRecipientName();
            dept = body.getRecipient();

        } else if (TextUtils.equals("micro_app_msg", catalog)) {
            // Micro-app messages are keyed and titled by their sender, so all messages from one
            // app share one recent row.
            bothId = body.getSender();

            recipientId = body.getSender();
            recipientName = body.getSenderName();

        }

        messageVO.setBothId(bothId);
        // The message is saved before the recent row, so the row describes a message that is
        // already stored.
        SnapDBManager.getInstance(SnapApplication.appContext).saveMessage(messageVO);

        // The row's preview is the message text and its time is the message time. The unread
        // counter comes from the body's new-message counter.
        RecentChatVO recentChatVO = new RecentChatVO(recipientId, recipientName, body.getMessage().getMsg(),
                body.getTime().longValue(), catalog,
                body.getNewMsgCtr().intValue(), dept, body.getDept(),
                body.getCreatorId(), 0, body.getAvatar());
        boolean setAt = false;

        // The at-me marker and the flag passed to saveRecent are set only for group or teamGroup
        // messages that mention the current user.
        if ((catalog.equals("group") || catalog.equals("teamGroup")) && body.isAtMe()) {
            recentChatVO.setRecentAtMeInfos(body.getSenderName());
            setAt = true;
        }

        if (TextUtils.equals("public_account", catalog)) {
            recentChatVO.setMessage(recentChatVO.getMessage());
        }

        // isReset is passed through to saveRecent. Its effect lies inside SnapDBManager.
        SnapDBManager.getInstance(SnapApplication.appContext).saveRecent(recentChatVO, isReset, setAt);
    }

    /**
     * Uses the same catalog mapping as saveRecentChat. The message itself is always saved, while
     * the recent row is saved only when dbFlag is true.
     */
    public void saveRecentChatIfNeeded(ReceivedMessageBodyBean body, String catalog, boolean dbFlag) {
        String bothId = "";
        String recipientId = "";
        String recipientName = "";
        String dept = "";

        MessageVO messageVO = new MessageVO(body);

        if (TextUtils.equals(catalog, "user") || TextUtils.equals(catalog, "security")) {
            bothId = MessageUtils2.makeSortedPairKey(body.getRecipient(), body.getSender());

            String uid = UserConfigManager.getInstance().getUserId4();
            recipientId = TextUtils.equals(uid, body.getSender()) ? body.getRecipient() : body.getSender();
            recipientName = TextUtils.equals(uid, body.getSender()) ? body.getRecipientName() : body.getSenderName();

        } else if (TextUtils.equals(catalog, "group") || TextUtils.equals(catalog, "teamGroup")) {
            bothId = body.getRecipient();

            recipientId = body.getRecipient();
            recipientName = body.getRecipientName();
            dept = body.getRecipient();

        } else if (TextUtils.equals("public_account_0", catalog) || TextUtils.equals("public_account_1", catalog)) {
            bothId = body.getRecipient();

            recipientId = body.getRecipient();
            recipientName = body.getRecipientName();
            dept = body.getRecipient();

        } else if (TextUtils.equals("micro_app_msg", catalog)) {
            bothId = body.getSender();

            recipientId = body.getSender();
            recipientName = body.getSenderName();

        }

        messageVO.setBothId(bothId);
        SnapDBManager.getInstance(SnapApplication.appContext).saveMessage(messageVO);

        RecentChatVO recentChatVO = new RecentChatVO(recipientId, recipientName, body.getMessage().getMsg(), body.getTime().longValue(), catalog,
                body.getNewMsgCtr().intValue(), dept, body.getDept(),
                body.getCreatorId(), 0, body.getAvatar());

        // The at-me sender name is still limited to group catalogs here. However, the flag passed
        // to saveRecent below is body.isAtMe() for any catalog.
        if ((catalog.equals("group") || catalog.equals("teamGroup")) && body.isAtMe()) {
            recentChatVO.setRecentAtMeInfos(body.getSenderName());
        }

        // When dbFlag is false, the recent row is built but discarded. When it is true, the row is
        // saved with isReset fixed to false.
        if (dbFlag) {
            SnapDBManager.getInstance(SnapApplication.appContext).saveRecent(recentChatVO, false, body.isAtMe());
        }
    }
}
