/*
 * Turns a category listing reply into one flat list of FileVO entries, directories first and then
 * files, each tagged with fileType "dir" or "file". parseJson first lets the base Response read
 * its own fields, then walks the "dir" array and then the "file" array. The getter exposes the
 * list built there. Each parseJson call creates a new list, so a second parse replaces the earlier
 * result rather than adding to it.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.vo.FileVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryResponse extends Response {
    private static final long serialVersionUID = 1L;
    /**
     * Stays null until parseJson runs or the setter assigns it, so callers that read it earlier
     * get null.
     */
    private List<FileVO> mFileVOList = null;

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // Created before the try, so a malformed reply still leaves a non-null list holding
        // whatever entries were read before the failure.
        mFileVOList = new ArrayList<FileVO>();
        try {
            JSONArray mDir = json.getJSONArray("dir");
            for (int i = 0; i < mDir.length(); i++) {
                FileVO mFileVO = new FileVO();
                JSONObject object = (JSONObject) mDir.get(i);
                mFileVO.setFileType("dir");
                mFileVO.setFileAmount(object.getString("fileAmount"));
                mFileVO.setId(object.getString("id"));
                mFileVO.setName(object.getString("name"));
                mFileVO.setOrderNumber(object.getString("orderNumber"));
                mFileVO.setOwner(object.getString("owner"));
                mFileVO.setCreator(JsonUtils.getString(object,"creator"));
                mFileVO.setParent(object.getString("parent"));
                // creatorName is optional, and setCreatorName is simply not called when the key is
                // absent. The keys read with getString are required, and a missing one raises
                // JSONException.
                if (object.has("creatorName")){
                    mFileVO.setCreatorName(object.getString("creatorName"));
                }

                mFileVOList.add(mFileVO);
            }

            // Reached only after every directory has been added; if "dir" is missing or malformed,
            // this array is never read and the result holds no files.
            JSONArray mFile = json.getJSONArray("file");
            for (int i = 0; i < mFile.length(); i++) {
                JSONObject object = (JSONObject) mFile.get(i);
                FileVO mFileVO = new FileVO();
                mFileVO.setFileType("file");
                mFileVO.setCompressed(object.getString("compressed"));
                mFileVO.setDescription(object.getString("description"));
                mFileVO.setId(object.getString("id"));
                mFileVO.setUid(object.getString("uid"));
                mFileVO.setName(object.getString("name"));
                mFileVO.setOwner(object.getString("owner"));
                mFileVO.setPath(object.getString("path"));
                mFileVO.setPreview(object.getString("preview"));
                mFileVO.setPublisherName(object.getString("publisherName"));
                mFileVO.setSizeInBytes(object.getString("sizeInBytes"));
                mFileVO.setType(object.getString("type"));
                mFileVO.setUid(object.getString("uid"));
                mFileVO.setUploadTime(object.getString("uploadTime"));
                mFileVO.setIsImage(object.getString("isImage"));
                mFileVOList.add(mFileVO);
            }

        } catch (JSONException e) {
            // Any JSONException stops parsing at the failing entry and is only printed, so
            // parseJson returns normally with a partial list.
            e.printStackTrace();
        }
    }


    public List<FileVO> getmFileVOs() {
        return mFileVOList;
    }

    public void setmFileVOs(List<FileVO> mFileVOList) {
        this.mFileVOList = mFileVOList;
    }

}
