/*
 * Carries the content of one received message as plain get/set pairs with no logic of its own, so
 * a JSON mapper or the app fills it field by field. ReceivedMessageBodyBean creates one for each
 * message it holds, and its constructor writes the text and any file into it. Only fmfb has a
 * starting value; every other field is null until something sets it.
 */
package com.neusoft.nmaf.im.beans;

import com.neusoft.snap.vo.OfficialAccountsMsgVO;

import java.io.Serializable;
import java.util.List;

/**
 * The content of a message: its text, kind and link or app details, the attached file (fmfb,
 * never null), the msgJson part and official-account articles.
 */
public class ReceivedMessageBaseBean implements Serializable {

    private String id;

    private String msg;

    private String url;

    private String tokenType;

    private String redirectUrl;

    private String fun;

    private String funname;

    private String appid;

    private String friendId;

    private String type;

    private String subType;

    private String title;

    private String avatar;

    /**
     * Starts as an empty ReceivedMessageFileBean, whose from is "", so a message with no
     * attachment reads as plain text. Only this initializer keeps it non-null, since setFmfb
     * stores whatever it is given, null included.
     */
    private ReceivedMessageFileBean fmfb = new ReceivedMessageFileBean();

    /**
     * Null until set, so readers must check it before reaching its public fields.
     */
    private ReceivedMessageMsgJsonBean msgJson;

    /**
     * Null until set, so an absent article list is null rather than an empty list.
     */
    private List<OfficialAccountsMsgVO> officialAcountsBeanList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getFun() {
        return fun;
    }

    public void setFun(String fun) {
        this.fun = fun;
    }

    public String getFunname() {
        return funname;
    }

    public void setFunname(String funname) {
        this.funname = funname;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Returns the held object itself, so changes made through it change this message.
     */
    public ReceivedMessageFileBean getFmfb() {
        return fmfb;
    }

    public void setFmfb(ReceivedMessageFileBean fmfb) {
        this.fmfb = fmfb;
    }

    public ReceivedMessageMsgJsonBean getMsgJson() {
        return msgJson;
    }

    public void setMsgJson(ReceivedMessageMsgJsonBean msgJson) {
        this.msgJson = msgJson;
    }

    public List<OfficialAccountsMsgVO> getOfficialAcountsBeanList() {
        return officialAcountsBeanList;
    }

    public void setOfficialAcountsBeanList(List<OfficialAccountsMsgVO> officialAcountsBeanList) {
        this.officialAcountsBeanList = officialAcountsBeanList;
    }
}
