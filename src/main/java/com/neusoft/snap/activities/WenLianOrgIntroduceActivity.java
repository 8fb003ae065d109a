/*
 * Shows a titled page of introduction text loaded from a string resource; start passes in the
 * resource id and the title.
 */
package com.neusoft.snap.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;

public class WenLianOrgIntroduceActivity extends Activity {
    private SnapTitleBar titleBar;
    private TextView introduceText;

    /**
     * introduceId must be a string resource id; the title is optional.
     */
    public static void start(Context context, int introduceId, String title) {
        Intent intent = new Intent(context, WenLianOrgIntroduceActivity.class);
        intent.putExtra("introduceId", introduceId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wen_lian_org_introduce);
        titleBar = (SnapTitleBar) findViewById(R.id.org_introduce_title_bar);
        introduceText = (TextView) findViewById(R.id.org_introduce_tv);

        // Tapping the left part of the title bar closes the page.
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WenLianOrgIntroduceActivity.this.finish();
            }
        });

        Intent intent = getIntent();
        // A missing id reads as 0 and leaves the text unset, since only positive ids are looked
        // up. An empty title keeps the layout's own title.
        int introduceId = intent.getIntExtra("introduceId", 0);
        String title = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            titleBar.setTitle(title);
        }
        if (introduceId > 0) {
            String content = getResources().getString(introduceId);
            introduceText.setText(content);
        }
    }
}
