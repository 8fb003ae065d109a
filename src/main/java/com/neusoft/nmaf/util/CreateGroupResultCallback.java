/*
 * Ends the create-group flow that CreateGroupOfTypeCallback started. Both outcomes first clear
 * SelectMembersActivity.savingInProgress and hide loading on the top picker screen. On success,
 * the result map gives groupId, groupName and creatorId. If a top activity exists, the id and the
 * type group are stored in ImHelper and TalkGroupChatActivity opens from that activity before the
 * picker screens are finished. On failure, the screens are finished and the message is toasted
 * when an activity is available.
 */
package com.neusoft.nmaf.util;

import android.app.Activity;
import android.content.Intent;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.base.SnapBaseActivity;
import com.neusoft.snap.utils.ToastUtils;

import java.util.List;
import java.util.Map;

class CreateGroupResultCallback implements ImCallback {

    final CreateGroupOfTypeCallback owner;
    final Activity activity;
    final List activities;

    CreateGroupResultCallback(CreateGroupOfTypeCallback owner, Activity activity, List activities) {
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
        Map map = (Map) result;
        // The concatenation turns a missing groupId into the text null rather than throwing.
        String groupId = "" + map.get("groupId");
        // Without a top activity, no chat can be started, so only the picker screens are finished.
        if (activity == null) {
            owner.finishActivities(activities);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, TalkGroupChatActivity.class);
        intent.putExtra("discussionGroupId", groupId);
        intent.putExtra("name", "" + map.get("groupName"));
        intent.putExtra("creatorId", "" + map.get("creatorId"));
        ImHelper.chatId = groupId;
        ImHelper.chatType = "group";
        activity.startActivity(intent);
        owner.finishActivities(activities);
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
        if (activity != null) {
            ToastUtils.showToast(activity, message);
        }
    }
}
