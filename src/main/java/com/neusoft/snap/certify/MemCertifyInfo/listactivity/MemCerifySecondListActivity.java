/*
 * Shows the children of one dictionary entry chosen on the first level and decides what the next
 * tap does. initData reads the int type, the title and the parent code from the intent;
 * loadDictData fetches the whole tree, and handleData keeps only the entries whose parent code
 * matches. For regions (types 7 and 8) a tap opens MemCerifyThirdListActivity. For positions (type
 * 9) a tap broadcasts the choice as a WenLianRegistMsg UI event and closes the screen.
 */
package com.neusoft.snap.certify.MemCertifyInfo.listactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.base.SnapBaseActivity;
import com.neusoft.snap.certify.MemCertifyInfo.MemCertifyInfoActivity;
import com.neusoft.snap.certify.MemCertifyInfo.adapter.CertifyAdapter;
import com.neusoft.snap.certify.MemCertifyInfo.vo.CertifyDataResVo;
import com.neusoft.snap.certify.MemCertifyInfo.vo.CertifyInfoVo;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 省市县列表
 */
public class MemCerifySecondListActivity extends SnapBaseActivity implements CertifyAdapter.OnItemClickListener {

    private SnapTitleBar titleBar;

    private RecyclerView recyclerView;

    private CertifyAdapter adapter;

    private int type;

    private List<CertifyInfoVo> infoList = new ArrayList<>();

    /**
     * Name of the parent entry; it is shown in the title bar, copied into the fallback entry and
     * sent with a position choice.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cerify_list_layout);
        initViews();
        initData(savedInstanceState);
        initListeners();
    }

    public void initData(Bundle savedInstanceState) {
        // Defaults to 0 when absent, which requests regions and makes clicks do nothing.
        type = getIntent().getIntExtra("type", 0);
        title = getIntent().getStringExtra("title");
        titleBar.setTitle(title);
        loadDictData();
    }

    /**
     * 请求接口
     */
    private void loadDictData() {
        //网络数据请求
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(this, getString(R.string.network_error));
            return;
        }
        RequestParams params = new RequestParams();
        // Only 9 requests positions; every other type, including 7, 8 and the default 0, requests
        // regions.
        if (type == 9) {
            params.put("dictType", "D_JSPOSITION");
        } else {
            params.put("dictType", "D_REGION");
        }

        String proxyUrl = ApiUrls.getDictTreeUrl();
        ApiClient.postWithTenant(proxyUrl, params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }


            @Override
            public void onSuccess(JSONObject response) {
                hideLoading();
                CertifyDataResVo vo = JsonUtils.fromJson(response.toString(), CertifyDataResVo.class);
                handleData(vo);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                hideLoading();
                ToastUtils.showToast(MemCerifySecondListActivity.this, getString(R.string.network_error));
            }
        });
    }

    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.mem_certify_list_title_bar);
        recyclerView = (RecyclerView) findViewById(R.id.cerify_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new CertifyAdapter(0, this);
        recyclerView.setAdapter(adapter);
    }

    public void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 列表点击
     */
    @Override
    public void onItemClick(int type, int position, CertifyInfoVo vo) {
        switch (this.type) {
            case 7:
            case 8:
                Intent intent = new Intent(getActivity(), MemCerifyThirdListActivity.class);
                intent.putExtra("title", vo.getDictName());
                intent.putExtra("code", vo.getDictCode());
                // Passed on unchanged so the last level can choose the cerify_type for 7 versus 8.
                intent.putExtra("type", this.type);
                startActivity(intent);
                finish();
                break;
            case 9:
                UIEvent event = new UIEvent();
                event.setType(UIEventType.WenLianRegistMsg);
                // Listeners receive the chosen entry, the tag "job" and the parent title; the
                // screen then closes and returns to whatever lies below it, since the first level
                // has already finished.
                event.putData("cerify_info", vo);
                event.putData("cerify_type", "job");
                event.putData("cerify_title", title);
                UIEventManager.getInstance().broadcast(event);
                Intent intent1 = new Intent();
                intent1.setClass(this, MemCertifyInfoActivity.class);
                finish();
                break;
            // Types other than 7, 8 and 9 ignore the tap.
            default:
                break;
        }

    }

    private void handleData(CertifyDataResVo resVo) {
        infoList = resVo.getData();
        if (infoList == null) {
            infoList = new ArrayList<>();
        }
        List<CertifyInfoVo> dataList = new ArrayList<>();
        // Code of the entry chosen on the first level; children are matched against it on
        // dictPcode.
        String code = getIntent().getStringExtra("code");
        for (CertifyInfoVo vo : infoList) {
            if (TextUtils.equals(code, vo.getDictPcode())) {
                dataList.add(vo);
            }
        }
        // An entry with no children must still be selectable, so a single row is built from the
        // parent's title and code; for example, a region with no sub-regions shows one row with
        // its own name.
        if (dataList.isEmpty()) {
            CertifyInfoVo vo = new CertifyInfoVo();
            vo.setDictName(title);
            vo.setDictCode(code);
            dataList.add(vo);
        }
        adapter.setItems(dataList);
        // The listener is set after the items, but it is read only at click time, so rows drawn
        // before that still report clicks.
        adapter.setOnItemClickListener(this);
    }
}
