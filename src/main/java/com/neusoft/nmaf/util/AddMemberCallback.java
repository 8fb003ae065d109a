/*
 * Handles the picker result when people are added to an existing group. It takes the top picker
 * screen and shows its loading indicator. It turns the picked items into contacts and asks
 * TalkGroupManager to invite them into groupId. The outcome goes to AddMemberResultCallback, which
 * gets this object, the top activity and the remaining activity list for cleanup.
 */
package com.neusoft.nmaf.util;

import android.app.Activity;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.TalkGroupManager;
import com.neusoft.snap.activities.im.ImSelectCallback;
import com.neusoft.snap.base.SnapBaseActivity;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;

import java.util.ArrayList;
import java.util.List;

final class AddMemberCallback extends ImSelectCallback {

    final String groupId;

    AddMemberCallback(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public void onSelected(final List<SelectBaseVO> selected, final List<Activity> activities) {
        final Activity activity = getTopActivity(activities);

        if (activity != null) {
            if (activities != null && activities.size() > 0) {
                // Removing the top screen here means the list later handed to finishActivities no
                // longer holds the screen that shows the loading indicator.
                activities.remove(activity);
            }
            if (activity instanceof NmafFragmentActivity) {
                ((NmafFragmentActivity) activity).showLoading();
            }
            if (activity instanceof SnapBaseActivity) {
                ((SnapBaseActivity) activity).showLoading();
            }

            List<ContactsInfoVO> inviteContactList = new ArrayList<ContactsInfoVO>();
            for (SelectBaseVO vo : selected) {
                // Every picked item must be a ContactsInfoVO, or this cast throws.
                ContactsInfoVO contactsInfoVO = (ContactsInfoVO) vo;
                inviteContactList.add(contactsInfoVO);
            }
            TalkGroupManager.getInstance().inviteGroupMembers(groupId, inviteContactList,
                    new AddMemberResultCallback(this, activity, activities));
        }
    }
}
