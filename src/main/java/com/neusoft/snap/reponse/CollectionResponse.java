package com.neusoft.snap.reponse;

import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.snap.vo.OfficialAccountsMsgVO;

import java.io.Serializable;
import java.util.List;

/**
 * 一条收藏。message is the saved IM message as a JSON string; collectType, textMsg, msgFileBean
 * and articleVO are filled in by the list adapter once it has parsed message, then the item goes
 * whole to the detail screen.
 */
public class CollectionResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    /** e.g. "teamGroup" or "public_account_article" */
    public String type;
    public String message;
    public String sender;
    public String senderName;
    public String senderPosition;
    public String senderDept;
    public String senderCompany;
    public String recipient;
    public String discussionGroupId;
    public String discussionGroupName;
    public String introduce;
    /** 收藏时间, epoch milliseconds; also the paging cursor */
    public long time;
    public List<String> remarks;

    public int collectType;
    public String textMsg;
    public ReceivedMessageFileBean msgFileBean;
    public OfficialAccountsMsgVO articleVO;
}
