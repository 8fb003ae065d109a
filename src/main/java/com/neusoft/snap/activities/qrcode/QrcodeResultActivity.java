/*
 * Lets the user ask for a new scan or back out, reporting the choice only through its result. The
 * redo button finishes with RESULT_OK and the extra "cmd" set to 1. The title bar's back control
 * and the back key both finish with RESULT_CANCELED.
 */
package com.neusoft.snap.activities.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;

public class QrcodeResultActivity extends NmafFragmentActivity implements View.OnClickListener {

    SnapTitleBar titleBar;
    View redoButton;

    /**
     * Shared by the title bar's back control and the back key.
     */
    private void finishWithCancel() {
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_result);

        titleBar = (SnapTitleBar)findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCancel();
            }
        });
        redoButton = findViewById(R.id.btnRedo);
        redoButton.setOnClickListener(this);
	}

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (R.id.btnRedo == viewId) {
            // 重新扫描
            redo();
        }
    }


    private void redo() {
        Intent intent = new Intent();
        // The caller can tell a rescan request by RESULT_OK together with "cmd" equal to 1.
        intent.putExtra("cmd", 1);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // 退出扫二维码界面
        finishWithCancel();
    }
}
