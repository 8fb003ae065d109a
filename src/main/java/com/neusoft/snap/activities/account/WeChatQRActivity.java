/*
 * Shows a static layout under a title bar whose left area closes the screen; no data is loaded and
 * no state is kept.
 */
package com.neusoft.snap.activities.account;

import android.os.Bundle;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;

public class WeChatQRActivity extends NmafFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_we_chat_qr);

        //标题栏
        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.wechat_qr_title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
