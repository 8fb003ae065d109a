/*
 * Static helpers for a user profile. One copies the fields of a reply's "result" object into a
 * caller-supplied PersonalInfoVO, one turns a JSON array into a list of strings, and one scores
 * how complete a profile is. The class holds no state of its own.
 */
package com.neusoft.snap.reponse;

import com.neusoft.snap.utils.PersonalInfoUtils;
import com.neusoft.snap.vo.PersonalInfoVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoResponse implements Serializable {
    /**
     * Fills info in place, in the listed order; a missing key throws at that field, so earlier
     * fields stay set and later ones keep their previous values.
     */
    public static void jsonToPersonalInfo(JSONObject json, PersonalInfoVO info) {
        try {
            JSONObject result = json.getJSONObject("result");
            info.setAvatars(jsonArrayToArrayList(result.getJSONArray("avatars")));
            info.setBirthday(result.getString("birthday"));
            info.setDept(result.getString("dept"));
            info.setEmail(result.getString("email"));
            info.setEmailValidated(result.getString("emailValidated"));
            info.setGender(result.getString("gender"));
            info.setHobbies(result.getString("hobbies"));
            info.setHometown(result.getString("hometown"));
            info.setIntroduce(result.getString("introduce"));
            info.setMobilephone(result.getString("mobilephone"));
            info.setPos(result.getString("pos"));
            info.setSpeciality(result.getString("speciality"));
            info.setUserId(result.getString("userId"));
            info.setUserName(result.getString("userName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the elements read before any failure, so a bad element shortens the list instead of
     * failing the call.
     */
    public static List<String> jsonArrayToArrayList(JSONArray array) {
        List<String> list = new ArrayList<String>();

        try {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Counts the fields named in PersonalInfoUtils.fieldNames whose value is neither null nor
     * empty, then divides the count by 12; for example, 9 filled fields give 0.75.
     */
    public static float getCompletion(PersonalInfoVO infoVO) {

        int total = PersonalInfoUtils.fieldNames.length;
        float numOfFilledField = 0;

        for (int i = 0; i < total; i++) {
            String value = PersonalInfoUtils.getPersonalInfoValue(PersonalInfoUtils.fieldNames[i], infoVO);
            if (value != null && !"".equals(value)) {
                numOfFilledField++;
            }
        }

        return numOfFilledField / 12.0F;
    }
}
