/*
 * Parses the colleagues reply into ContactsInfoVO entries and, as a side effect, refills the
 * shared ContactsStore with userId-to-userName pairs. Each entry gets a sort letter taken from the
 * pinyin of its name, for alphabetical grouping, and an avatar URL built from its userId. The
 * store is cleared before the loop, so after a failed parse it holds only the contacts read up to
 * the failure.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.Response;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.PinyinUtils;
import com.neusoft.snap.utils.mention.ContactsStore;
import com.neusoft.snap.vo.ContactsInfoVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 联系人相关接口 相应结果
 */
public class ContactsResponse extends Response {
    private static final long serialVersionUID = 1L;
    /**
     * Null until parseJson runs; each parse then assigns a new list.
     */
    private List<ContactsInfoVO> mContactsInfos = null;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        mContactsInfos = new ArrayList<>();
        try {
            JSONObject result = json.getJSONObject("result");
            JSONArray contacts = result.getJSONArray("colleagues");

            //存储通讯录信息
            ContactsStore.clear();

            // ContactsStore was emptied just before this loop, so names from an earlier parse do
            // not remain next to the new ones.
            for (int i = 0; i < contacts.length(); i++) {
                ContactsInfoVO mContactsInfoVO = new ContactsInfoVO();
                JSONObject object = (JSONObject) contacts.get(i);


                String userId = JsonUtils.getString(object,"userId");
                mContactsInfoVO.setUserId(userId);

                String userName = JsonUtils.getString(object,"userName");
                ContactsStore.put(userId,userName);
                mContactsInfoVO.setUserName(userName);

                // Starts empty, so a blank userName skips the pinyin step and ends up under "#".
                String sortLetters = "";
                // 取拼音首字母
                if (StringUtils.isNotBlank(userName)) {
                    String pinyin = PinyinUtils.toPinyin(userName); // 获取前缀（无论中英文都将转为拼音）
                    // Example: if toPinyin returns "zhangsan", sortLetters becomes "Z"; a first
                    // character that is still not A–Z after upper-casing, such as a digit, is
                    // grouped under "#".
                    sortLetters = pinyin.substring(0, 1).toUpperCase(); // 截取首个字符
                }

                // 正则表达式，判断首个字符是否是英文字母
                if (sortLetters.matches("[A-Z]")) {
                    mContactsInfoVO.setSortLetters(sortLetters.toUpperCase());
                } else {
                    // Anything other than a single letter A–Z is grouped here, including the empty
                    // value from a blank name.
                    mContactsInfoVO.setSortLetters("#");
                }

                mContactsInfoVO.setRelation(JsonUtils.getString(object,"relation"));
                mContactsInfoVO.setPos(JsonUtils.getString(object,"pos"));
                mContactsInfoVO.setMobilephone(JsonUtils.getString(object,"mobilephone"));
                mContactsInfoVO.setGender(JsonUtils.getString(object,"gender"));
                mContactsInfoVO.setEmail(JsonUtils.getString(object,"email"));
                mContactsInfoVO.setDeptInfos(JsonUtils.getString(object,"deptInfos"));
                mContactsInfoVO.setAvatarUrl(ApiUrls.getMiddleAvatarUrl(userId));
                mContactsInfos.add(mContactsInfoVO);
            }

        } catch (Exception e) {
            // This catches every Exception, not only JSON errors, so any failure inside the loop
            // stops parsing quietly and leaves the entries added so far.
            e.printStackTrace();
        }
    }

    public List<ContactsInfoVO> getContactsInfoVOs() {
        return mContactsInfos;
    }
}
