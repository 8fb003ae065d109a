/*
 * Shows the user agreement; the refuse button goes back through onBackPressed, and the agree
 * button has a click listener bound on its view.
 */
package com.neusoft.snap.pingan.activity;

import android.os.Bundle;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;

/**
 * 用户使用协议界面
 */
public class AgreementActivity extends NmafFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.pingan_activity_agreement);
            findViewById(R.id.pingan_act_agree_agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //同意
                }
            });
            findViewById(R.id.pingan_act_agree_refuse).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //不同意
                    onBackPressed();
                }
            });
        }
}
