package com.neusoft.snap.activities.feed;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.fragments.FeedListFragment;

/*
* 动态列表界面
* */
public class FeedListActivity extends NmafFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_list);
		// The list lives in FeedListFragment; this screen only hosts it, adding it to
		// fragment_content on first create; a restored fragment is kept.
		if (savedInstanceState != null) {
			return;
		}
		FeedListFragment feedListFrag = new FeedListFragment();
		FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
		fragTran.add(R.id.fragment_content, feedListFrag);
		fragTran.commit();
	}
}
