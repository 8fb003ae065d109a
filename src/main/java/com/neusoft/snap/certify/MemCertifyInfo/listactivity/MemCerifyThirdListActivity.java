/*
 * Shows the third level of the region tree and reports the chosen entry back through a UI event.
 * It always requests the region dictionary and keeps the entries whose parent code equals the code
 * passed from the second level. On a tap it broadcasts a WenLianRegistMsg event, whose cerify_type
 * depends on the int type carried from the first level, and then closes. Views are bound before
 * initData runs because initData writes the title bar.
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
 * 县
 */
public class MemCerifyThirdListActivity extends SnapBaseActivity implements CertifyAdapter.OnItemClickListener {

    private SnapTitleBar titleBar;

    private RecyclerView recyclerView;

    private CertifyAdapter adapter;

    /**
     * Carried from the first level; 7 and 8 decide which cerify_type tag the event carries.
     */
    private int type;

    private List<CertifyInfoVo> infoList = new ArrayList<>();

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
        // Defaults to 0 when absent; the event is then broadcast without a cerify_type.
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
        // Only regions reach this level, so the dictionary type is fixed whatever the type field
        // holds.
        params.put("dictType", "D_REGION");
        String proxyUrl = ApiUrls.getDictTreeUrl();
        ApiClient.postWithTenant(proxyUrl, params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The loading indicator is shown as the request starts and hidden in both the
                // success and failure callbacks.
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
                hideLoading();
                super.onFailure(error, content);
                ToastUtils.showToast(MemCerifyThirdListActivity.this, getString(R.string.network_error));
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

    private void handleData(CertifyDataResVo resVo) {
        infoList = resVo.getData();
        if (infoList == null) {
            infoList = new ArrayList<>();
        }
        List<CertifyInfoVo> dataList = new ArrayList<>();
        for (CertifyInfoVo vo : infoList) {
            // The parent code is read from the intent again for each entry; an entry is kept when
            // its dictPcode equals it.
            if (TextUtils.equals(getIntent().getStringExtra("code"), vo.getDictPcode())) {
                dataList.add(vo);
            }
        }
        // A region with no children shows one row built from the parent's title and code, so the
        // user can still pick it.
        if (dataList.isEmpty()) {
            CertifyInfoVo vo = new CertifyInfoVo();
            vo.setDictName(title);
            vo.setDictCode(getIntent().getStringExtra("code"));
            dataList.add(vo);
        }
        adapter.setItems(dataList);
        adapter.setOnItemClickListener(this);
    }

    /**
     * 列表点击
     */
    @Override
    public void onItemClick(int type, int position, CertifyInfoVo vo) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MemCertifyInfoActivity.class);
        UIEvent event = new UIEvent();
        event.setType(UIEventType.WenLianRegistMsg);
        // Listeners receive the chosen entry and the parent title; the tag is "palace" for type 7
        // and "now_palace" for type 8, and any other type adds no tag.
        event.putData("cerify_info", vo);
        event.putData("cerify_title", title);
        if (this.type == 7) {
            event.putData("cerify_type", "palace");
        } else if (this.type == 8) {
            event.putData("cerify_type", "now_palace");
        }
        UIEventManager.getInstance().broadcast(event);
        // Closing here returns to the screen below the list chain, since the first and second
        // levels each finished when they opened the next one.
        finish();
    }
}
