/*
 * Shows one fragment, named by class in the intent extra "fragmentClassFullName": it is built by
 * reflection, given the intent's extras as arguments and added over the content view, tagged by
 * that name. Back broadcasts ReturnFromH5Center, then finishes.
 */
package com.neusoft.snap.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.StringUtils;

/**
 * CommonFragmentActivity
 * 通用的Fragment容器Activity，所有Fragement都以内嵌的Activity形式，通过Intent传出
 */
public class CommonFragmentActivity extends NmafFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String fragmentClassFullName = getIntent().getStringExtra("fragmentClassFullName");
		if(StringUtils.isNotBlank(fragmentClassFullName)){
			try {
				Fragment fragment = (Fragment) Class.forName(fragmentClassFullName).newInstance();
				// Skips adding when a fragment with this tag was restored after recreation, and
				// the new instance is then discarded.
				if(getSupportFragmentManager().findFragmentByTag(fragmentClassFullName) == null){//容器中不存在该Fragment才需要加载
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					fragment.setArguments(getIntent().getExtras());
					transaction.add(android.R.id.content, fragment, fragmentClassFullName);
					transaction.commit();
				}
			} catch (Exception e) {
				// A bad class name or failed cast is only printed, leaving an empty screen.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		UIEvent event = new UIEvent(UIEventType.ReturnFromH5Center);
		UIEventManager.getInstance().broadcast(event);
		finish();
	}
}
