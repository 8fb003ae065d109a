package com.neusoft.snap.vo;

import java.io.Serializable;

/**
 * A contact card sent in a chat message: whose card it is and their department.
 */
public class CardVO implements Serializable {
    private String userId;
    private String userName;
    private String departName;

    public CardVO(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }
}
