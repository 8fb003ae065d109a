/*
 * Handles the picker result for startCreateGroupOfType. It shows loading on the top picker screen
 * and builds one contact list from the preselected ids followed by the picked contacts. It then
 * asks TalkGroupManager to create a discussion group of groupType from that list. The outcome goes
 * to CreateGroupResultCallback, which gets this object, the top activity and the full activity
 * list, the top screen included.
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
import java.util.Iterator;
import java.util.List;

final class CreateGroupOfTypeCallback extends ImSelectCallback {

    final ArrayList selectedIds;
    final String groupType;

    CreateGroupOfTypeCallback(ArrayList selectedIds, String groupType) {
        this.selectedIds = selectedIds;
        this.groupType = groupType;
    }

    @Override
    public void onSelected(List selected, List activities) {
        Activity activity = getTopActivity(activities);

        // A null top activity fails both instanceof tests, so no loading is shown, but the group
        // is still created.
        if (activity instanceof NmafFragmentActivity) {
            ((NmafFragmentActivity) activity).showLoading();
        }
        if (activity instanceof SnapBaseActivity) {
            ((SnapBaseActivity) activity).showLoading();
        }
        List inviteContactList = new ArrayList();
        if (selectedIds != null) {
            String id;
            ContactsInfoVO contactsInfoVO;
            // Each preselected id becomes a contact that carries only a userId. The loop's update
            // step adds that contact after the body builds it.
            for (Iterator iterator = selectedIds.iterator(); iterator.hasNext(); inviteContactList.add(contactsInfoVO)) {
                id = (String) iterator.next();
                contactsInfoVO = new ContactsInfoVO();
                contactsInfoVO.setUserId(id);
            }

        }
        SelectBaseVO vo;
        ContactsInfoVO contactsInfoVO1;
        // Every picked item must be a ContactsInfoVO, or the cast throws.
        for (Iterator iterator1 = selected.iterator(); iterator1.hasNext(); inviteContactList.add(contactsInfoVO1)) {
            vo = (SelectBaseVO) iterator1.next();
            contactsInfoVO1 = (ContactsInfoVO) vo;
        }

        TalkGroupManager.getInstance().createDiscussionGroup(inviteContactList, groupType, new CreateGroupResultCallback(this, activity, activities));
    }
}
