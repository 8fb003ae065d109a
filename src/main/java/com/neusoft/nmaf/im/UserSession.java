package com.neusoft.nmaf.im;

/**
 * The logged-in user, as kept by UserConfigManager.
 */
public final class UserSession {

    private static final UserSession instance = new UserSession();

    private UserSession() {
    }

    public static UserSession getInstance() {
        return instance;
    }

    /** The current user's id, or "" when nobody is logged in. */
    public String getUserId() {
        return UserConfigManager.getInstance().getUserId4();
    }
}
