/*
 * Shows a list of people who refused an invitation, taken from data passed in the starting intent.
 * initViews sets the title and back button, then loadRefuses hands the received list to a
 * RefuseAdapter on the list view.
 */
package com.neusoft.snap.pingan.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.pingan.adapter.RefuseAdapter;
import com.neusoft.snap.pingan.vo.RefuseInfo;

import java.util.List;

/**
 * 拒绝人详情
 */
public class RefuseListActivity extends NmafFragmentActivity {

    private ListView listView;

    private RefuseAdapter adapter;

    private List<RefuseInfo> refuseList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_refuse_list);

        initViews();
        loadRefuses();
    }

    private void initViews() {
        TextView head = (TextView) findViewById(R.id.pingan_head_tittle);
        head.setText("邀约拒绝人详情");

        listView = (ListView) findViewById(R.id.pingan_activity_refuse_lv);

        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void loadRefuses() {
        // The "list" extra is expected to hold the refusal list as its first element, which is
        // cast to List<RefuseInfo>.
        refuseList = (List<RefuseInfo>) getIntent().getExtras().getParcelableArrayList("list").get(0);


        // Reading get(0) here requires the passed list to contain at least one entry.
        Log.e("传过来的数据", "refuse:" + refuseList.size() + "  姓名：" + refuseList.get(0).getName() + " 理由:" +refuseList.get(0).getReason());

        adapter = new RefuseAdapter(this, refuseList);
        listView.setAdapter(adapter);

    }
}
