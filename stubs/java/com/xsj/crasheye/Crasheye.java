/* Stand-in for the Crasheye crash reporter: accepts the app's calls and records nothing. */
package com.xsj.crasheye;

public final class Crasheye {

    /**
     * Would add a note to the next crash report; nothing is recorded here.
     */
    public static void leaveBreadcrumb(String breadcrumb) {
    }
}
