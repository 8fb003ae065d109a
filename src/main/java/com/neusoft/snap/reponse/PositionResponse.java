package com.neusoft.snap.reponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the groups or departments a feed can be shown to.
 */
public class PositionResponse {

    /**
     * Returns one map per entry of result[key] ("groups" or "departments"), holding every field of
     * the entry as text: groupId or deptId, and name.
     */
    public static List<Map<String, String>> getList(JSONObject json, String key) throws JSONException {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        JSONArray array = json.getJSONObject("result").getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Map<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                map.put(name, object.getString(name));
            }
            list.add(map);
        }
        return list;
    }
}
