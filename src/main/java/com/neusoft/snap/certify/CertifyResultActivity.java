/*
 * Shows the screen that follows submitting certification info; the title-bar back button decides
 * where to go next. start passes an isfinish flag. When the flag is false, that button opens
 * MemCertifyStateActivity before closing this screen; when it is true, the button only closes this
 * screen.
 */
package com.neusoft.snap.certify;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.certify.MemCertifyState.MemCertifyStateActivity;

/**
 * @Description :提交认证信息后的提示界面
 */
public class CertifyResultActivity extends NmafFragmentActivity {

    private boolean isFinish = false;

    public static void start(Context context,boolean isfinish) {
        Intent i = new Intent(context, CertifyResultActivity.class);
        i.putExtra("isfinish",isfinish);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certify_result);

        Intent intent = getIntent();

        // Without the extra, isFinish stays false and the state screen is opened on leaving.
        if(intent.hasExtra("isfinish")){
            isFinish = intent.getBooleanExtra("isfinish",false);
        }

        SnapTitleBar titleBar = findViewById(R.id.certify_result_title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isFinish) {
                    Intent intent = new Intent(CertifyResultActivity.this, MemCertifyStateActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

    }
}
