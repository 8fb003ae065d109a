/*
 * Sends a keyword search for group chats to the server for one page and turns the JSON reply into
 * TalkGroupVO objects handed to a callback. search puts the keyword in the request as "q" and
 * issues a GET through ApiClient.getWithTenant. The anonymous JsonResponseHandler then parses the
 * reply: a code of 0 yields a list, and any other code or a transport failure yields the same
 * fixed failure message. No state is kept between calls, and each call reports only through its
 * own callback.
 */
package com.neusoft.snap.search.group;

import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.vo.TalkGroupVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSearcher implements GroupSearchApi {
    @Override
    public void search(int page, final String keyword, final GroupSearchCallback callback) {
        RequestParams requestParams = new RequestParams();
        // The page number goes into the URL, not into the request parameters, so only the keyword
        // travels as "q".
        String url = ApiUrls.getGroupSearchUrl(page);
        requestParams.put("q", keyword);

        ApiClient.getWithTenant(url, requestParams, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                // A missing code field becomes -1 and falls into the failure branch, so only an
                // explicit 0 counts as success.
                int code = JsonUtils.getIntOrDefault(response, "code", -1);

                if (code == 0) {
                    List<TalkGroupVO> result = new ArrayList<TalkGroupVO>();
                    JSONArray groups = JsonUtils.getJSONArray(response, "groups");
                    // Each array element becomes one TalkGroupVO, kept in server order. An empty
                    // array still reaches onSuccess as an empty list.
                    for (int index = 0; index < groups.length(); index++) {
                        JSONObject object = JsonUtils.getJSONObjectAt(groups, index);
                        TalkGroupVO group = new TalkGroupVO();
                        group.setId(JsonUtils.getString(object, "groupId"));
                        group.setName(JsonUtils.getString(object, "groupName"));
                        group.setType(JsonUtils.getString(object, "groupType"));
                        group.setAvatar(JsonUtils.getString(object, "groupAvatar"));
                        // Member count falls back to 0 when the field is absent.
                        group.setCount(JsonUtils.getIntOrDefault(object, "groupMemberAmount", 0));
                        group.setCreatorId(JsonUtils.getString(object, "groupCreator"));
                        // The list is created even when "matchedMembers" is absent, so every group
                        // carries a non-null, possibly empty, list that the adapter can join.
                        List<String> matchMems = new ArrayList<String>();
                        JSONArray matchedMembers = JsonUtils.getJSONArray(object, "matchedMembers");
                        if (matchedMembers != null) {
                            for (int i = 0; i < matchedMembers.length(); i++) {
                                try {
                                    String mem = matchedMembers.getString(i);
                                    matchMems.add(mem);
                                } catch (JSONException e) {
                                    // An entry that cannot be read as a string is skipped, and the
                                    // remaining names are kept.
                                    e.printStackTrace();
                                }
                            }
                        }
                        group.setSearchMatchMems(matchMems);
                        result.add(group);
                    }
                    callback.onSuccess(result);
                } else {
                    // The server's code is not passed on; the caller only gets this fixed text.
                    callback.onFailure("搜索群组失败");
                }
            }

            @Override
            public void onFailure(Throwable e, String responseBody) {
                // Transport failures report the same text as a non-zero code, so callers cannot
                // tell the two apart.
                callback.onFailure("搜索群组失败");
            }
        });
    }
}
