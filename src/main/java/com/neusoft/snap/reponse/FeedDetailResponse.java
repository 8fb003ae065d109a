package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.vo.FeedDetailVO;

import org.json.JSONObject;

/**
 * Parses one feed with its best answer from the "result" object.
 */
public class FeedDetailResponse extends Response {
    private static final long serialVersionUID = 1L;
    private FeedDetailVO mFeedDetailVO = null;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // A missing "result" leaves the feed null.
        JSONObject result = JsonUtils.getJSONObject(json, "result");
        if (result != null) {
            mFeedDetailVO = JsonUtils.fromJson(result.toString(), FeedDetailVO.class);
        }
    }

    public FeedDetailVO getmFeedDetailVO() {
        return mFeedDetailVO;
    }
}
