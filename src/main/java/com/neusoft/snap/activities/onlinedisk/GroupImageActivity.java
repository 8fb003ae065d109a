/*
 * Lists the images exchanged in one chat, either a group or a one-to-one conversation, grouped by
 * day in a pull-to-refresh list. onCreate reads targetUserId, groupId and type from the Intent,
 * sets up the views and calls loadImages(true); a pull gesture calls loadImages(false). loadImages
 * fetches the image records and turns each into an ImageVO with a yyyy-MM-dd date. It then sorts
 * them newest day first and passes them to showImages, which buckets them by day and installs a
 * new GroupImageAdapter. The showProgress flag chooses between the loading dialog on the first
 * load and the list's own refresh indicator on later loads.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.LoadingDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.RandomUtils;
import com.neusoft.snap.adapter.GroupImageAdapter;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.views.PullToRefreshListViewGai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupImageActivity extends NmafFragmentActivity {

    private PullToRefreshListViewGai listView;
    private Dialog progressDialog = null;
    private GroupImageAdapter imageAdapter;
    private String targetUserId, groupId;
    private Context context;
    /**
     * Compared only with "group"; any other value loads one-to-one images using targetUserId. type
     * must be present, since initViews calls equals on it.
     */
    private String type; // user是双方图片，group是群图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_disk);
        targetUserId = getIntent().getStringExtra("targetUserId");
        groupId = getIntent().getStringExtra("groupId");
        type = getIntent().getStringExtra("type");
        initViews();
        setListeners();
        loadImages(true);
    }

    /**
     * One image record from the server. Its size fields stay as the strings received, and date is
     * the day string derived from time, used for sorting and grouping.
     */
    public class ImageVO implements Serializable, Comparable<ImageVO> {
        String id;
        String ext;
        String date;
        String from;
        String imageWidth;
        String imageHeight;
        String mthumbnailWidth;
        String mthumbnailHeight;
        String name;
        long time;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        /**
         * Sorts by date descending: another's date is compared with this one, so the later day
         * comes first, because yyyy-MM-dd strings compare lexicographically in calendar order. If
         * either date is null the result is 1, which places this item after the other.
         */
        @Override
        public int compareTo(ImageVO another) {
            if (another.getDate() != null && getDate() != null)
                return another.getDate().compareTo(getDate());
            else
                return 1;
        }

        public String getExt() {
            return ext;
        }

        public void setExt(String ext) {
            this.ext = ext;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getImageWidth() {
            return imageWidth;
        }

        public void setImageWidth(String imageWidth) {
            this.imageWidth = imageWidth;
        }

        public String getImageHeight() {
            return imageHeight;
        }

        public void setImageHeight(String imageHeight) {
            this.imageHeight = imageHeight;
        }

        public String getMthumbnailWidth() {
            return mthumbnailWidth;
        }

        public void setMthumbnailWidth(String mthumbnailWidth) {
            this.mthumbnailWidth = mthumbnailWidth;
        }

        public String getMthumbnailHeight() {
            return mthumbnailHeight;
        }

        public void setMthumbnailHeight(String mthumbnailHeight) {
            this.mthumbnailHeight = mthumbnailHeight;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * isAdapterNull is true only on the first load, when loadImages is called with showProgress
     * set. A refresh gives the list a new adapter built from the refreshed images.
     */
    private void showImages(List<ImageVO> imageList, boolean isAdapterNull) {


        // One inner list per day, in the order the days first appear in imageList.
        ArrayList<ArrayList<ImageVO>> images = new ArrayList<ArrayList<ImageVO>>();
        /* ===== 按照日期分类 ===== */
        Map<Map<String, String>, ArrayList<ImageVO>> hm = new LinkedHashMap<>();
        // Each key is a single-entry map, and maps are equal by content, so images whose dates
        // share the same first ten characters share one bucket. A yyyy-MM-dd date is exactly ten
        // characters, so the whole string is used; a shorter date would make substring throw.
        for (ImageVO iv : imageList) {
            Map<String, String> key = new HashMap<>();
            key.put("uploadTime", iv.getDate().substring(0, 10));
            if (hm.containsKey(key)) {
                hm.get(key).add(iv);
            } else {
                ArrayList<ImageVO> list = new ArrayList<ImageVO>();
                list.add(iv);
                hm.put(key, list);
            }
        }
        // LinkedHashMap iterates in insertion order, so a list sorted newest first yields its day
        // groups newest first as well.
        for (Map<String, String> k : hm.keySet()) {
            images.add(hm.get(k));
        }
        /* ===== 显示图片 ===== */
        if (isAdapterNull) {
            imageAdapter = new GroupImageAdapter(images, GroupImageActivity.this);
            listView.setAdapter(imageAdapter);
        } else {
            imageAdapter = new GroupImageAdapter(images, GroupImageActivity.this);
            listView.setAdapter(imageAdapter);
        }

    }

    private void initViews() {
        // Hides the search, operation and title-bar right controls of the shared online-disk
        // layout for this screen.
        findViewById(R.id.search_layout).setVisibility(View.GONE);
        findViewById(R.id.group_layout).setBackgroundColor(getResources().getColor(R.color.pan_group_image_gridview));
        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        if (type.equals("group")){
            titleBar.setTitle(getResources().getString(R.string.share_group_image));
        }else {
            titleBar.setTitle(getResources().getString(R.string.share_image));
        }
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUploadDialog();
            }
        });
        titleBar.hideRightLayout();

        // context must be set here, before loadImages runs, because its network-error toast uses
        // it.
        context = this;
        progressDialog = new LoadingDialog(this);
        listView = (PullToRefreshListViewGai) findViewById(R.id.mListView);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout operate = (LinearLayout) findViewById(R.id.operate);
        operate.setVisibility(View.GONE);
    }

    private void setListeners() {
        this.listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // false selects refresh mode: no loading dialog is shown, and the list's pull
                // indicator is closed when the request ends.
                loadImages(false);
            }
        });
    }

    private void goBack() {
        finish();
    }

    /**
     * 显示上传提示窗
     */
    private void showUploadDialog() {
        // Only the file option navigates, to UploadLocalFileActivity with pathId "0"; the picture
        // option just dismisses the dialog.
        final Dialog dialog = new Dialog(this, R.style.TipDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏Title
        dialog.setContentView(R.layout.dialog_pan_upload);
        RelativeLayout uploadImage = (RelativeLayout) dialog.findViewById(R.id.pan_upload_pic);
        RelativeLayout uploadFile = (RelativeLayout) dialog.findViewById(R.id.pan_upload_file);

        uploadFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                // CLEAR_TOP makes an existing UploadLocalFileActivity in the task come forward and
                // closes the activities above it, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("pathId", "0");
                intent.setClass(context, UploadLocalFileActivity.class);
                startActivity(intent);
            }
        });

        uploadImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    private void loadImages(final boolean showProgress) {
        // With no network the request is skipped and onFinish never runs, so in refresh mode the
        // pull indicator has to be closed here.
        if (!NetworkUtils
                .isNetworkAvailable()) {
            if (!showProgress)
                listView.onRefreshComplete();
            Toast.makeText(context, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        String url;
        // Both modes send cursor "now"; only the endpoint and the contact id differ.
        if (type.equals("group")) {
            url = ApiUrls.getImUrl() + "mobile/record/group/images";
            params.put("contact", groupId);
            params.put("cursor", "now");
        } else {
            url = ApiUrls.getImUrl() + "mobile/record/single/images";
            params.put("contact", targetUserId);
            params.put("cursor", "now");
        }
        ApiClient.getWithTenant(url, params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                // Only the first load shows the dialog; refreshes rely on the list's own
                // indicator.
                if (showProgress)
                    progressDialog.show();
            }

            @Override
            public void onSuccess(int i, JSONObject jsonObject) {
                super.onSuccess(i, jsonObject);
                try {
                    // code is read as a string and compared with "0"; any other code shows the
                    // server's msg as a toast.
                    String code = jsonObject.getString("code");
                    String msg = jsonObject.getString("msg");
                    if ("0".equals(code)) {
                        JSONArray images = JsonUtils.getJSONArray(jsonObject,
                                "result");
                        List<ImageVO> imageList = new ArrayList<ImageVO>();
                        // Each record's time is formatted into a day string, which then drives
                        // both the sort and the grouping.
                        for (int c = 0; c < images.length(); c++) {
                            JSONObject obj = images.getJSONObject(c);
                            ImageVO vo = new ImageVO();
                            vo.setId(JsonUtils.getString(obj, "id"));
                            vo.setName(JsonUtils.getString(obj, "name"));
                            vo.setFrom(JsonUtils.getString(obj, "from"));
                            vo.setImageWidth(JsonUtils.getString(obj, "imageWidth"));
                            vo.setImageHeight(JsonUtils.getString(obj, "imageHeight"));
                            vo.setMthumbnailHeight(JsonUtils.getString(obj, "mthumbnailHeight"));
                            vo.setMthumbnailWidth(JsonUtils.getString(obj, "mthumbnailWidth"));
                            vo.setTime(JsonUtils.getLong(obj, "time"));
                            vo.setDate(RandomUtils.formatDate(vo.getTime(), "yyyy-MM-dd"));
                            imageList.add(vo);
                        }
                        // Sorting must happen before showImages, because showImages keeps days in
                        // first-seen order.
                        Collections.sort(imageList);
                        // showProgress also serves as isAdapterNull, so it is true only for the
                        // first load.
                        showImages(imageList, showProgress);
                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // A parse failure is only logged, and the list keeps its previous adapter.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                Toast.makeText(context, "获取失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // The dialog is dismissed in both modes, although in refresh mode it was never
                // shown; the pull indicator is closed only in refresh mode.
                progressDialog.dismiss();
                if (!showProgress) {
                    listView.onRefreshComplete();
                }
            }
        });

    }
}
