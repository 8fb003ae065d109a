/*
 * Shows the top level of a dictionary tree, either regions or positions, and forwards the chosen
 * entry to MemCerifySecondListActivity. onCreate binds the views first, then reads the intent and
 * starts the request, then wires the back button; initData must follow initViews because it writes
 * the title bar. The dictionary type depends on the int type parsed from the intent, and
 * handleData filters the response. Each click starts the next level and closes this screen.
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
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.base.SnapBaseActivity;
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
public class MemCerifyFirstListActivity extends SnapBaseActivity implements CertifyAdapter.OnItemClickListener {

    private SnapTitleBar titleBar;

    private RecyclerView recyclerView;

    private CertifyAdapter adapter;

    /**
     * Selection kind from the intent: 7 and 8 list regions, and 9 lists positions.
     */
    private int type;

    private List<CertifyInfoVo> infoList = new ArrayList<>();

    /**
     * Top-level entries shown by the adapter, rebuilt on each response.
     */
    private List<CertifyInfoVo> filterList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cerify_list_layout);
        initViews();
        initData(savedInstanceState);
        initListeners();
    }

    public void initData(Bundle savedInstanceState) {
        // The "type" extra arrives as a decimal string; a missing or non-numeric value makes
        // Integer.valueOf throw, and the screen fails to open.
        type = Integer.valueOf(getIntent().getStringExtra("type"));
        titleBar.setTitle(getIntent().getStringExtra("title"));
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
        // Any type other than 7, 8 or 9 sends no dictType, and handleData then keeps only the
        // entries whose parent code is D_REGION or D_JSPOSITION.
        switch (type) {

            case 7:
            case 8:
                params.put("dictType", "D_REGION");
                break;
            case 9:
                params.put("dictType", "D_JSPOSITION");
                break;
            default:
                break;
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
                ToastUtils.showToast(MemCerifyFirstListActivity.this, MemCerifyFirstListActivity.this.getString(R.string.network_error));
            }
        });
    }

    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.mem_certify_list_title_bar);
        recyclerView = (RecyclerView) findViewById(R.id.cerify_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Constructed with type 0; clicks use this activity's own type field instead of the
        // adapter's value.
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
        Intent intent = new Intent(getActivity(), MemCerifySecondListActivity.class);
        intent.putExtra("title", vo.getDictName());
        intent.putExtra("code", vo.getDictCode());
        // Sent as an int, which the next screen reads with getIntExtra, unlike the string this
        // screen received.
        intent.putExtra("type", this.type);
        startActivity(intent);
        // This screen closes, so going back from the next level skips this list.
        finish();
    }

    private void handleData(CertifyDataResVo resVo) {
        infoList = resVo.getData();
        if (infoList == null) {
            infoList = new ArrayList<>();
        }
        filterList = new ArrayList<>();
        for (CertifyInfoVo vo : infoList) {
            // An entry is top level when its parent code is the dictionary type itself; for
            // example, an entry with dictPcode D_REGION is kept, while one whose dictPcode is
            // another entry's code is dropped.
            if (TextUtils.equals("D_JSPOSITION", vo.getDictPcode())) {
                filterList.add(vo);
            } else if (TextUtils.equals("D_REGION", vo.getDictPcode())) {
                filterList.add(vo);
            }
        }
        adapter.setItems(filterList);
        adapter.setOnItemClickListener(this);
    }
}
