package com.neusoft.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * The device's album app, as the system's picture picker: it lists the photos of the Pictures
 * folder by name; a tap hands the chosen one back to the app that asked (back hands none).
 */
public class DeviceAlbum extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        File[] photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        for (final File photo : photos == null ? new File[0] : photos) {
            TextView row = new TextView(this);
            row.setText(photo.getName());
            row.setPadding(20, 20, 20, 20);
            row.setOnClickListener(view -> {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
                finish();
            });
            list.addView(row);
        }
        setContentView(list);
    }
}
