package com.neusoft.snap.reponse;

import java.io.Serializable;

/**
 * 入群申请。status as the request list shows it: "0" pending (approve button), "1" and "4" 已同意,
 * "2" 已拒绝, "3" 请等待, "5" 被拒绝.
 */
public class ApplyGroupResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    public String applyId;
    public String applyUserId;
    public String applyUserName;
    public String groupId;
    public String groupName;
    /** "group" or "teamGroup" */
    public String groupType;
    public String avatar;
    public String status;
    /** 申请理由 */
    public String message;
    /** 拒绝理由 */
    public String rejectMessage;
}
