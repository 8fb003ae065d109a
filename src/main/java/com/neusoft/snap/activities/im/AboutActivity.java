/*
 * Shows an about screen: after the layout is inflated, one label gets the app name and version,
 * and another gets a fixed description text. Tapping the title bar's left area closes the screen.
 */
package com.neusoft.snap.activities.im;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.utils.ClickUtils;

public class AboutActivity extends NmafFragmentActivity {

    SnapTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
    }

    /**
     * This runs only after setContentView, because every findViewById call looks in that layout.
     * The version label joins the app name, a space and the version name.
     */
    public void initViews() {
        titleBar = (SnapTitleBar)findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        ((TextView)findViewById(R.id.about_versison)).setText(getResources().getString(R.string.app_name) + " " + ClickUtils.getVersionName(getActivity()));
        ((TextView)findViewById(R.id.about_content)).setText(getResources().getString(R.string.wen_lian_about));
    }

}
