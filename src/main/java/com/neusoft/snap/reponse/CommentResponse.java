package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.vo.CommentVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the comments of one feed from the "result" array.
 */
public class CommentResponse extends Response {
    private static final long serialVersionUID = 1L;
    private List<CommentVO> mCommentVOs = null;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // Never null after parsing: a missing array gives the comments read so far, or none.
        mCommentVOs = new ArrayList<CommentVO>();
        try {
            JSONArray comments = json.getJSONArray("result");
            for (int i = 0; i < comments.length(); i++) {
                mCommentVOs.add(JsonUtils.fromJson(comments.getJSONObject(i).toString(), CommentVO.class));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<CommentVO> getmCommentVOs() {
        return mCommentVOs;
    }
}
