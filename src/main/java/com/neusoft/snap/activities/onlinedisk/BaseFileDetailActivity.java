/*
 * Shared base for file detail screens. It keeps the current file's metadata in protected fields
 * that subclasses fill in, and supplies the local download and preview folders on external
 * storage. It can also fetch a document's page count and open the document as a pager of
 * server-rendered page images. openPreview needs fileId, userId, diskType and, in share mode,
 * shareId set beforehand. The preview folder is deleted recursively when the activity is
 * destroyed.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.FileUtils;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BaseFileDetailActivity extends NmafFragmentActivity {
    /**
     * Endpoint path appended to the base URL for downloads; openPreview also uses it as the
     * page-image path.
     */
    protected String downloadAction = "download";
    protected String fileId;
    protected String userId;
    protected String fileName;
    protected String fileSize;
    protected String ownerName;
    protected String uploadTime;
    protected String fileType;
    protected String shareId;
    /**
     * Empty by default, so the equals checks against the personal disk type fall through to the
     * static URL base until a subclass sets it.
     */
    protected String diskType = "";
    protected int pageCount = 0;
    protected Dialog progressDialog = null;
    protected boolean shareMode = false;

    /**
     * Nested inside the download folder, so getFileDirectory's folder also contains it; both
     * methods create their folder on demand before returning it.
     */
    protected File getPreviewDirectory(){
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snap_im/file/preview/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    protected File getFileDirectory(){
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snap_im/file/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    @Override
    protected void onDestroy() {
        // Clears any preview files when the screen goes away; getPreviewDirectory recreates the
        // folder first if it is missing.
        FileUtils.deleteRecursively(getPreviewDirectory());
        super.onDestroy();
    }

    public void openPreview(String url){
        if(!NetworkUtils.isNetworkAvailable()){
            ToastUtils.showToast(this, getString(R.string.network_error));
        }else {
            RequestParams params = new RequestParams();
            params.put("id", fileId);
			// The relative endpoint becomes absolute: personal-disk files use the pfile base,
			// everything else the static base.
			if(diskType.equals(OnlineDiskUtils.personalPan)){
				url = ApiUrls.getPfileUrl() + url;
			}else{
				url = ApiUrls.getStaticUrl() + url;
			}
			ApiClient.getWithTenant(url, params, new JsonResponseHandler() {
				@Override
				public void onStart() {
					showLoading();
					super.onStart();
				}

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
                    hideLoading();
					String code = JsonUtils.getString(response, "code");
					String msg = JsonUtils.getString(response, "msg");

					if (StringUtils.isEqual(code,"0")) {
						// A missing pages value gives 0, so the loop adds nothing and the pager
						// opens with an empty array.
						pageCount = JsonUtils.getIntOrDefault(response, "pages", 0);

                        String previewUrl;
                        if(diskType.equals(OnlineDiskUtils.personalPan)){
                            previewUrl = ApiUrls.getPfileUrl() + downloadAction;
                        }else{
                            previewUrl = ApiUrls.getStaticUrl() + downloadAction;
                        }
                        List<String> imageList = new ArrayList<String>();
                        // Builds one thumbnail URL per page, numbered from 0: with pages = 3 the
                        // URLs end in page=0, page=1 and page=2, each followed by shareId in share
                        // mode. The id here is userId, not the fileId sent in the page-count
                        // request.
                        for(int i = 0; i< pageCount; i++) {
                            String url = previewUrl + "?id=" + userId + "&" + "thumbnail=1&page=" + i;
                            if(shareMode){
                                url = previewUrl + "?id=" + userId + "&" + "thumbnail=1&page=" + i + "&shareId=" + shareId;
                            }
                            imageList.add(url);
                        }
                        String[] images = imageList.toArray(new String[imageList.size()]);

                        Intent intent = new Intent(BaseFileDetailActivity.this, ImagePagerActivity.class);
                        intent.putExtra("image_urls", images);
                        intent.putExtra("position", 0);
                        startActivity(intent);
					} else {
						ToastUtils.showToast(getActivity(), msg);
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
                    hideLoading();
					ToastUtils.showToast(getActivity(), "预览失败");
				}
			});
		}
	}
}
