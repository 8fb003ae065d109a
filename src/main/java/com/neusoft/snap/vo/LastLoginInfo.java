package com.neusoft.snap.vo;

/**
 * Who logged in last, with the saved password and whether to log in again automatically.
 */
public class LastLoginInfo {
    private String username;
    private String password;
    private boolean autoLogin;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }
}
