/*
 * Receives the result of inviting members to a group and tidies up the picker flow that
 * AddMemberCallback started. Both outcomes take the same four steps in order. They clear
 * SelectMembersActivity.savingInProgress, hide the loading indicator on the kept top activity,
 * finish the other picker screens through the owner, and clear the SelectHelper tag that
 * startAddMemberSelect set to the group id. A failure then also shows the server message as a
 * toast on that activity.
 */
package com.neusoft.nmaf.util;

import android.app.Activity;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.base.SnapBaseActivity;
import com.neusoft.snap.utils.ToastUtils;

import java.util.List;

class AddMemberResultCallback implements ImCallback {

    final AddMemberCallback owner;
    final Activity activity;
    final List activities;

    AddMemberResultCallback(AddMemberCallback owner, Activity activity, List activities) {
        this.owner = owner;
        this.activity = activity;
        this.activities = activities;
    }

    @Override
    public void onSuccess(Object result) {
        SelectMembersActivity.savingInProgress = false;
        if (activity instanceof NmafFragmentActivity) {
            ((NmafFragmentActivity) activity).hideLoading();
        }
        if (activity instanceof SnapBaseActivity) {
            ((SnapBaseActivity) activity).hideLoading();
        }
        owner.finishActivities(activities);
        SelectHelper.setCurrentTag(null);
    }

    @Override
    public void onFailure(int errorCode, String message) {
        SelectMembersActivity.savingInProgress = false;
        if (activity instanceof NmafFragmentActivity) {
            ((NmafFragmentActivity) activity).hideLoading();
        }
        if (activity instanceof SnapBaseActivity) {
            ((SnapBaseActivity) activity).hideLoading();
        }
        owner.finishActivities(activities);
        SelectHelper.setCurrentTag(null);
        ToastUtils.showToast(activity, message);
    }
}
