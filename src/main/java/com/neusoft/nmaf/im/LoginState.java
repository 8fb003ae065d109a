package com.neusoft.nmaf.im;

/**
 * Whether a user is logged in, as recorded by ImHelper at login and logout.
 */
public final class LoginState {

    private LoginState() {
    }

    public static boolean isLoggedIn() {
        return ImHelper.isLoggedIn();
    }
}
