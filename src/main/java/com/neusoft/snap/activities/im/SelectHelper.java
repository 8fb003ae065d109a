/*
 * Static helpers for the member picker keep its settings as extras on an Intent and keep a shared
 * list of the open picker activities. Max and min counts and the select, add-friend and forward
 * mode flags travel in extras, and copySelectParams carries exclusions and limits into the next
 * intent. Picker screens register with pushActivity. confirmSelection checks the minimum, then
 * notifySelected hands the list and the activity list to the single registered ImSelectCallback,
 * which can close them with finishAll. All state is static, so every picker screen in the process
 * shares it.
 */
package com.neusoft.snap.activities.im;

import android.app.Activity;
import android.content.Intent;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.vo.SelectBaseVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 处理人员选择返回的回调
 */
public class SelectHelper {

    /**
     * 获取允许选中的最多联系人
     */
    public static int getMaxSelectMembers(Intent baseIntent) {
        // With no extra set the limit is Integer.MAX_VALUE, so the picker has no upper bound.
        // There is no null check here, so a null intent throws, unlike the mode getters.
        return baseIntent.getIntExtra("myMaxSelectMembers", Integer.MAX_VALUE);
    }

    public static boolean isSingleSelect(Intent baseIntent) {
        // This is true only when the max extra is exactly 1. A missing extra gives MAX_VALUE, so
        // false.
        return getMaxSelectMembers(baseIntent) == 1;
    }

    /**
     * 获取允许选中的最少联系人
     */
    public static int getMinSelectMembers(Intent baseIntent) {
        // The default is 1, so confirming an empty list fails unless a caller set the minimum to
        // 0.
        return baseIntent.getIntExtra("myMinSelectMembers", 1);
    }

    /**
     * 设置最小选中成员数
     * 
     * @param size
     */
    public static void setMinSelectMembers(Intent baseIntent, int size) {
        if (baseIntent != null) {
            baseIntent.putExtra("myMinSelectMembers", size);
        }
    }

    /**
     * 当前是否是选择人员界面
     */
    public static boolean isSelectMode(Intent baseIntent) {
        // The flag counts as on whenever StringUtils.isNotBlank accepts the extra; the stored text
        // is never compared. A null intent reads as false.
        return baseIntent != null ? StringUtils.isNotBlank(baseIntent.getStringExtra("mySelectMode")) : false;
    }

    /**
     * 设置当前为选择人员界面
     */
    public static void setSelectMode(Intent baseIntent) {
        if (baseIntent != null) {
            baseIntent.putExtra("mySelectMode", "SELECT_MODE");
        }
    }

    /**
     * 当前是否是添加好友界面
     */
    public static boolean isAddFriendMode(Intent baseIntent) {
        // This must read the exact key literal that setAddFriendMode writes; renaming one without
        // the other breaks the flag.
        return baseIntent != null ? StringUtils.isNotBlank(baseIntent.getStringExtra("myAddFriendtMode")) : false;
    }

    /**
     * 设置当前为添加好友界面
     */
    public static void setAddFriendMode(Intent baseIntent) {
        if (baseIntent != null) {
            baseIntent.putExtra("myAddFriendtMode", "ADD_FRIEND_MODE");
        }
    }

    /**
     * 当前是否是消息转发界面
     */
    public static boolean isForwardMode(Intent baseIntent) {
        return baseIntent != null ? StringUtils.isNotBlank(baseIntent.getStringExtra("forwordMode")) : false;
    }

    /**
     * 设置当前为消息转发界面
     */
    public static void setForwardMode(Intent baseIntent) {
        if (baseIntent != null) {
            baseIntent.putExtra("forwordMode", "FORWORD_MODE");
        }
    }

    /**
     * 复制人员选择框的参数，传递给新intent
     * 
     * @param source
     * @param target
     */
    public static void copySelectParams(Intent source, Intent target) {
        // 排除的人员id
        ArrayList<String> excudeIds = source.getStringArrayListExtra("myExcludeUserIds");

        // The exclusion list is copied only when present, so a target keeps any list it already
        // has.
        if (excudeIds != null) {
            target.putExtra("myExcludeUserIds", excudeIds);
        }

        // 最小和最大人数
        int min = source.getIntExtra("myMinSelectMembers", 1);
        // Both limits are always written, with the same defaults as the getters, so a missing
        // extra becomes an explicit 1 and MAX_VALUE on the target.
        int max = source.getIntExtra("myMaxSelectMembers", Integer.MAX_VALUE);
        target.putExtra("myMinSelectMembers", min);
        target.putExtra("myMaxSelectMembers", max);
    }

    /**
     * 返回SelectActivity的状态机
     * 
     * @return SelectActivity的状态机
     */
    public static List<Activity> getActivityStack() {
        // This returns the live field itself, so callers that change the list change the registry.
        return activityStack;
    }

    /**
     * Entries are kept in push order, oldest first; getTopActivity and finishAll rely on the last
     * element being the newest.
     */
    private static final List<Activity> activityStack = new ArrayList<Activity>();

    /**
     * 插入 SelectActivity到状态机
     * 
     * @param activity
     *            SelectActivity 类
     */
    public static void pushActivity(Activity activity) {
        // Duplicate pushes are ignored, so an activity keeps its first position.
        if (!activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    /**
     * 取得当前使用的TAG标签
     */
    public static String getCurrentTag() {
        return currentTag;
    }

    /**
     * 设置当前TAG
     * 
     * @param tag
     */
    public static void setCurrentTag(String tag) {
        currentTag = tag;
    }

    /**
     * 从状态机中删除 SelectActivity
     * 
     * @param activity
     *            要删除的 SelectActivity
     */
    public static void removeActivity(Activity activity) {
        // This removes by equals; an activity that is not registered leaves the list unchanged.
        activityStack.remove(activity);
    }

    /**
     * 清空 SelectActivity 的状态机
     */
    public static void clearActivities() {
        activityStack.clear();
    }

    /**
     * 默认一次最大选择人数
     */
    public static int defaultLimit = 11;

    /**
     * This public static field can also be set directly, bypassing setCurrentTag; nothing in this
     * class reads it.
     */
    public static String currentTag = null;

    /**
     * Only one callback is held; a later setListener replaces the earlier one for every picker
     * screen.
     */
    private static ImSelectCallback listener;

    public static void setListener(ImSelectCallback listener) {
        SelectHelper.listener = listener;
    }

    public static void notifySelected(List<SelectBaseVO> users) {
        // With no listener set, the selection is dropped without any feedback.
        if (listener != null) {
            listener.onSelected(users, getActivityStack());
        }
    }

    public static void selectOne(SelectBaseVO user) {
        // One user is wrapped in a one-element list, so single picks reach the same callback as
        // multi picks.
        List<SelectBaseVO> selectedList = new ArrayList<SelectBaseVO>(1);
        selectedList.add(user);
        notifySelected(selectedList);
    }

    /**
     * 确认按钮点击事件
     */
    public static void confirmSelection(Activity activity, ArrayList<SelectBaseVO> users, SelectMembersBottomView selectMemebersBottomView) {
        // A null list is treated as empty and passes only when the minimum is 0 or less. Example:
        // with min 2, one user shows the toast with 2 formatted in, and two users notify the
        // listener.
        List<SelectBaseVO> list = users;
        if (list == null) {
            list = new ArrayList<SelectBaseVO>();
        }
        Intent baseIntent = activity.getIntent();

        int minMembers = SelectHelper.getMinSelectMembers(baseIntent);
        if (list.size() >= minMembers) {
            // The static flag on SelectMembersActivity is set before notifying, so it is already
            // true while the listener runs.
            SelectMembersActivity.savingInProgress = true;
            notifySelected(list);
        } else {
            String msg = activity.getString(R.string.txt_select_people_must_great_than_number, minMembers);
            ToastUtils.showToast(activity, msg);
        }
    }

    public static void finishAll() {
        // Activities are finished by index from the newest to the oldest, then the registry is
        // emptied.
        for (int j = activityStack.size() - 1; j >= 0; j--) {
            Activity a = activityStack.get(j);
            a.finish();
        }
        clearActivities();
    }

    public static Activity getTopActivity(List<Activity> list) {
        if (list == null) {
            return null;
        }
        // The top is the last element, the most recently pushed one; a null or empty list gives
        // null.
        if (list.size() > 0) {
            return list.get(list.size() - 1);
        }
        return null;
    }
}
