package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.vo.FeedListVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a page of feeds: the status from "code" ("0" is success) and one FeedListVO per entry of
 * the "result" array.
 */
public class FeedListReponse extends Response {
    private static final long serialVersionUID = 1L;
    private String result;
    private ArrayList<FeedListVO> feedList = null;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        result = JsonUtils.getString(json, "code");
        // The list stays null when "result" is missing or is not an array of objects.
        try {
            JSONArray feeds = json.getJSONArray("result");
            ArrayList<FeedListVO> list = new ArrayList<FeedListVO>();
            for (int i = 0; i < feeds.length(); i++) {
                list.add(JsonUtils.fromJson(feeds.getJSONObject(i).toString(), FeedListVO.class));
            }
            feedList = list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getResult() {
        return result;
    }

    public ArrayList<FeedListVO> getFeedList() {
        return feedList;
    }
}
