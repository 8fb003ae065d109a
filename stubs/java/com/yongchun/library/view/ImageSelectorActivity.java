/* Stand-in for the yongchun image selector library: the picture picker. A grid of the device's
 * images (MediaStore, else the public DCIM and Pictures folders), built in code. The chosen paths
 * go back to the caller as the ArrayList<String> extra "outputList" of request 66. */
package com.yongchun.library.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.yongchun.library.utils.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageSelectorActivity extends Activity {

    /**
     * Private in this stub, unlike the yongchun library, where callers check the result against
     * ImageSelectorActivity.REQUEST_IMAGE and read the paths through
     * ImageSelectorActivity.REQUEST_OUTPUT as public constants.
     */
    private static final int REQUEST_IMAGE = 66;
    private static final String REQUEST_OUTPUT = "outputList";

    private static final int MODE_MULTIPLE = 1;
    private static final int MODE_SINGLE = 2;

    private static final String EXTRA_MAX_SELECT_NUM = "MaxSelectNum";
    private static final String EXTRA_SELECT_MODE = "SelectMode";
    private static final String EXTRA_SHOW_CAMERA = "ShowCamera";
    private static final String EXTRA_ENABLE_PREVIEW = "EnablePreview";
    private static final String EXTRA_ALL_IMAGES = "AllImages";
    private static final String EXTRA_ENABLE_CROP = "EnableCrop";
    private static final int REQUEST_CAMERA = 67;

    private int maxSelectNum;
    private int selectMode;
    private boolean showCamera;
    private boolean enablePreview;
    private boolean allImages;
    private boolean enableCrop;

    private final List<String> images = new ArrayList<String>();
    private final Set<String> selected = new LinkedHashSet<String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newFixedThreadPool(2);
    private final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ImageAdapter adapter;
    private Button doneButton;
    private Button previewButton;
    private int cellSize;
    private Uri cameraUri;

    /**
     * Opens the picker; the result comes back to the activity as request 66.
     *
     * @param mode          MODE_MULTIPLE (up to maxSelectNum pictures, confirmed with a button) or
     *                      MODE_SINGLE (the first tap picks)
     * @param isShow        whether the first cell takes a photo with the camera
     * @param enablePreview whether a button shows the pictures chosen so far (multiple mode)
     * @param allImages     true lists every image MediaStore knows, false only those in the public
     *                      DCIM and Pictures folders
     * @param enableCrop    whether a single pick is cropped (ImageCropActivity) before it is returned
     */
    public static void start(Activity activity, int maxSelectNum, int mode, boolean isShow, boolean enablePreview,
            boolean allImages, boolean enableCrop) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(EXTRA_MAX_SELECT_NUM, maxSelectNum);
        intent.putExtra(EXTRA_SELECT_MODE, mode);
        intent.putExtra(EXTRA_SHOW_CAMERA, isShow);
        intent.putExtra(EXTRA_ENABLE_PREVIEW, enablePreview);
        intent.putExtra(EXTRA_ALL_IMAGES, allImages);
        intent.putExtra(EXTRA_ENABLE_CROP, enableCrop);
        activity.startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        maxSelectNum = Math.max(1, intent.getIntExtra(EXTRA_MAX_SELECT_NUM, 9));
        selectMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTIPLE);
        showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        enablePreview = intent.getBooleanExtra(EXTRA_ENABLE_PREVIEW, true);
        allImages = intent.getBooleanExtra(EXTRA_ALL_IMAGES, true);
        enableCrop = intent.getBooleanExtra(EXTRA_ENABLE_CROP, false);
        cellSize = ScreenUtils.getScreenWidth(this) / 3;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = ScreenUtils.dip2px(this, 8);
        titleBar.setPadding(padding, padding, padding, padding);
        Button backButton = new Button(this);
        backButton.setText("返回");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        titleBar.addView(backButton);
        TextView title = new TextView(this);
        title.setText("选择图片");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (selectMode == MODE_MULTIPLE) {
            if (enablePreview) {
                previewButton = new Button(this);
                previewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPreview();
                    }
                });
                titleBar.addView(previewButton);
            }
            doneButton = new Button(this);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWith(new ArrayList<String>(selected));
                }
            });
            titleBar.addView(doneButton);
        }
        root.addView(titleBar);

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showCamera && position == 0) {
                    openCamera();
                } else {
                    onImageClicked(images.get(showCamera ? position - 1 : position));
                }
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        updateButtons();

        loader.execute(new Runnable() {
            @Override
            public void run() {
                final List<String> found = findImages();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        images.clear();
                        images.addAll(found);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        loader.shutdownNow();
        super.onDestroy();
    }

    private void onImageClicked(String path) {
        if (selectMode == MODE_SINGLE) {
            pick(path);
            return;
        }
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= maxSelectNum) {
            Toast.makeText(this, "你最多可以选择" + maxSelectNum + "张图片", Toast.LENGTH_SHORT).show();
        } else {
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * A single picture goes back at once, or through the crop screen when cropping is on.
     */
    private void pick(String path) {
        if (enableCrop) {
            ImageCropActivity.startCrop(this, path);
        } else {
            finishWith(new ArrayList<String>(Arrays.asList(path)));
        }
    }

    private void updateButtons() {
        if (doneButton != null) {
            doneButton.setText("完成(" + selected.size() + "/" + maxSelectNum + ")");
            doneButton.setEnabled(!selected.isEmpty());
        }
        if (previewButton != null) {
            previewButton.setText("预览(" + selected.size() + ")");
            previewButton.setEnabled(!selected.isEmpty());
        }
    }

    private void finishWith(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra(REQUEST_OUTPUT, paths);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The chosen pictures one under another in a full-screen dialog.
     */
    private void showPreview() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int width = ScreenUtils.getScreenWidth(this);
        for (String path : selected) {
            ImageView view = new ImageView(this);
            view.setAdjustViewBounds(true);
            view.setImageBitmap(decode(path, width));
            column.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        scroll.addView(column);
        dialog.setContentView(scroll);
        dialog.show();
    }

    /**
     * The photo is written to a new MediaStore entry, so it is listed like any other image.
     */
    private void openCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            cameraUri = null;
        }
        if (cameraUri == null) {
            Toast.makeText(this, "无法保存照片", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException | SecurityException e) {
            getContentResolver().delete(cameraUri, null, null);
            cameraUri = null;
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ImageCropActivity.REQUEST_CROP && resultCode == RESULT_OK && data != null) {
            finishWith(new ArrayList<String>(Arrays.asList(data.getStringExtra(ImageCropActivity.OUTPUT_PATH))));
        } else if (requestCode == REQUEST_CAMERA && cameraUri != null) {
            String path = resultCode == RESULT_OK ? pathOf(cameraUri) : null;
            if (path == null) {
                getContentResolver().delete(cameraUri, null, null);
            } else if (selectMode == MODE_SINGLE) {
                pick(path);
            } else {
                selected.add(path);
                finishWith(new ArrayList<String>(selected));
            }
            cameraUri = null;
        }
    }

    private String pathOf(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Newest first.
     */
    private List<String> findImages() {
        List<String> found = new ArrayList<String>();
        if (allImages) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                while (cursor != null && cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null && new File(path).isFile()) {
                        found.add(path);
                    }
                }
            } catch (RuntimeException e) {
                // No media provider, or no permission to read it: fall back to the folders.
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (found.isEmpty()) {
            List<File> files = new ArrayList<File>();
            collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files, 3);
            collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files, 3);
            java.util.Collections.sort(files, new java.util.Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                found.add(file.getAbsolutePath());
            }
        }
        return found;
    }

    private static void collect(File dir, List<File> out, int depth) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName().toLowerCase();
            if (child.isDirectory() && depth > 0) {
                collect(child, out, depth - 1);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".bmp")) {
                out.add(child);
            }
        }
    }

    /**
     * Decodes the file scaled down to about the given width.
     */
    static Bitmap decode(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return showCamera && position == 0 ? null : images.get(showCamera ? position - 1 : position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return showCamera && position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (showCamera && position == 0) {
                TextView camera = convertView instanceof TextView ? (TextView) convertView : new TextView(ImageSelectorActivity.this);
                camera.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                camera.setGravity(Gravity.CENTER);
                camera.setBackgroundColor(Color.DKGRAY);
                camera.setTextColor(Color.WHITE);
                camera.setText("拍照");
                return camera;
            }
            FrameLayout cell;
            if (convertView instanceof FrameLayout) {
                cell = (FrameLayout) convertView;
            } else {
                cell = new FrameLayout(ImageSelectorActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                ImageView image = new ImageView(ImageSelectorActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundColor(Color.LTGRAY);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                TextView check = new TextView(ImageSelectorActivity.this);
                check.setTextColor(Color.WHITE);
                check.setPadding(8, 4, 8, 4);
                cell.addView(check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            }
            final String path = (String) getItem(position);
            final ImageView image = (ImageView) cell.getChildAt(0);
            TextView check = (TextView) cell.getChildAt(1);
            boolean isSelected = selected.contains(path);
            check.setVisibility(selectMode == MODE_MULTIPLE ? View.VISIBLE : View.GONE);
            check.setText(isSelected ? "\u2611" : "\u2610");
            check.setBackgroundColor(isSelected ? Color.rgb(0x2e, 0x7d, 0x32) : Color.argb(0x80, 0, 0, 0));
            image.setContentDescription(new File(path).getName());
            image.setTag(path);
            Bitmap cached = thumbnails.get(path);
            image.setImageBitmap(cached);
            if (cached == null) {
                loader.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = decode(path, cellSize);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null) {
                                    thumbnails.put(path, bitmap);
                                    if (path.equals(image.getTag())) {
                                        image.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        });
                    }
                });
            }
            return cell;
        }
    }
}
