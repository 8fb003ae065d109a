/*
 * Compresses, rotates and saves images to JPEG files, uploads avatars and image batches, encodes
 * and decodes QR codes, and grabs video frames. compressImage reads the image bounds first, picks
 * an inSampleSize from the longer side, and decodes the image. It then corrects the EXIF rotation
 * through rotateBitmap and getExifRotation and writes the result with saveBitmapToDir.
 * uploadImages runs every path through compressImage before posting it. The synchronized static
 * methods share the class lock, so compressing, rotating and saving to a directory run one at a
 * time across threads. successCount and failureCount are static state that each uploadImages call
 * resets and that its response handlers update.
 */
package com.neusoft.nmaf.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.artnchina.njwl.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.IntentHelper;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.PermissionUtils;
import com.neusoft.snap.vo.ImageVO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片工具类，主要用于用户头像等图片的保存处理,并提供保存图片到相册功能
 *
 */
public class ImageUtils2 {

	/**
	 * These count the finished uploads of an uploadImages batch, which ends when successCount plus
	 * failureCount reaches the number of files. Both are static and reset at the start of every
	 * uploadImages call, so all batches share this one pair.
	 */
	private static int successCount = 0;//ImageList上传 成功计数
	private static int failureCount = 0;//ImageList上传 失败计数

    /**
     * 图片列表回调接口，在onSuccess()中返回ImageId列表
     *
     */
    public interface ImageListCallback {
        /**
         * Called at most once per batch, and only when every file returned an image ID. IDs are in
         * the order the responses arrived.
         */
        public void onSuccess(ArrayList<String> ImageIds);

        public void onFailure(String errmsg);

        /**
         * Called on the caller's thread at the start of uploadImages, before any compression, and
         * only for a non-empty list.
         */
        public void onStart();
    }

    /**
     * 上传回调接口，在onSuccess()中返回文件ID
     *
     */
    public interface UploadCallback {
        /**
         * Receives the user ID in uploadAvatarWithId and the generated UUID in uploadAvatar.
         */
        public void onSuccess(String id);

        public void onStart();

        public void onFinish();

        /**
         * Also called directly, with no onStart or onFinish, when the network is unavailable or
         * the image file can't be read.
         */
        public void onFailure(String errmsg);
    }

    /**
     * 压缩并保存图片到指定目录
     *
     * @param filePath 文件路径，当为完整路径时，文件名不可缺少
     * @param dirPath  保存 目录路径
     * @return 压缩后图片的路径，未压缩时返回原路径
     */
    public synchronized static String compressImage(String filePath, String dirPath) {
        // A null or blank path yields an empty string rather than a path.
        if (StringUtils.isBlank(filePath))
            return "";

        String _filePath = filePath;

        if (StringUtils.startsWithSafe(filePath, "file://"))
            _filePath = filePath.substring("file://".length());

        //解析图片配置
        BitmapFactory.Options options = new BitmapFactory.Options();
        //先解码，不加载到内存中
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
        // no pixels. The later decode replaces whatever it returns.
        Bitmap bitmap = BitmapFactory.decodeFile(_filePath, options);
        //再次解码
        options.inJustDecodeBounds = false;
        //计算压缩压缩比例
        int w = options.outWidth;
        int h = options.outHeight;
        int sampleSize = 1;

        // The threshold compares an estimated decoded size, not the file size. A 100x100 image
        // gives 40,000 bytes, below 51,200, so its path is returned unchanged.
        int MAX_SIZE = 50 * 1024;//50KB

        if (w * h * 4 > MAX_SIZE) {//按每像素4字节估算
            // Landscape images are sampled by width/480 and portrait images by height/800,
            // truncated. Square images use the width rule. For example, 4000x3000 gives 8.33, so 8,
            // and decodes to 500x375; 3000x4000 gives 5, which BitmapFactory rounds down to the
            // power of two 4, giving 750x1000.
            if (w >= h && w > 480) {//压缩到480x800
                sampleSize = (int) (options.outWidth / (480f));
            } else if (w < h && h > 800) {
                sampleSize = (int) (options.outHeight / (800f));
            }
            //避免0比例
            if (sampleSize <= 0)
                sampleSize = 1;
            options.inSampleSize = sampleSize;// 设置缩放比例,这个数字越大,图片大小越小.

            //设置解码方式，ARGB_8888：32位，ARGB_4444：16位，RGB_565：16位，Alpha_8：8位
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;//ARGB_8888用于保存高质量图片
            options.inPurgeable = true;// 同时设置才会有效
            options.inInputShareable = true;// 当系统内存不够时候图片自动被回收

            //获得压缩后的图片
            bitmap = BitmapFactory.decodeFile(_filePath, options);

            //对图片校正
            bitmap = rotateBitmap(_filePath, bitmap);

            // If decoding, rotation or saving fails, the method falls back to the original path
            // instead of a compressed copy.
            if (bitmap != null) {
                // The output is a new timestamp-named JPEG at quality 80 in dirPath. The source
                // file is left in place.
                String savedPath = saveBitmapToDir(bitmap, dirPath);
                if (savedPath != null)
                    return savedPath;
            }
        }
        // Images under the threshold return here without their pixels being decoded, so no
        // rotation correction is applied to them.
        return _filePath;
    }


    /**
     * 保存Bitmap 为指定路径的jpg图片，保存后回收bitmap
     *
     * @param path   图片路径
     * @param bitmap bitmap
     * @param rate   输出比率，100为不压缩
     */
    public static void saveBitmap(String path, Bitmap bitmap, int rate) {
        FileOutputStream fos = null;
        File f = new File(path);
        if (!f.exists()) {
            try {
                // A failure to create the file is only logged. Opening the stream below then
                // reports it as FileNotFoundException.
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            fos = new FileOutputStream(f);
            // rate is the JPEG quality handed to compress, from 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, rate, fos);

            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The bitmap is recycled even when writing failed, so callers must not draw or reuse
            // it after this call.
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    /**
     * 解析缩略图
     *
     * @param path      图片路径
     * @param reqWidth  缩略图宽度
     * @param reqHeight 缩略图高度
     * @return 缩略图
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        //再次解码
        options.inJustDecodeBounds = false;
        //计算压缩压缩比例
        int w = options.outWidth;
        int h = options.outHeight;
        int sampleSize = 1;

        // Integer division truncates. A 2000x1000 image with reqWidth 480 gives 4 and decodes to
        // 500x250. A square image takes neither branch and keeps sampleSize 1.
        if (w > h && w > reqWidth) {//压缩到reqWidth x reqHeight
            sampleSize = options.outWidth / reqWidth;
        } else if (w < h && h > reqHeight) {
            sampleSize = options.outHeight / reqHeight;
        }
        //避免0比例
        if (sampleSize <= 0)
            sampleSize = 1;
        options.inSampleSize = sampleSize;// 设置缩放比例,这个数字越大,图片大小越小.

        //设置解码方式，ARGB_8888：32位，ARGB_4444：16位，RGB_565：16位，Alpha_8：8位
        options.inPreferredConfig = Bitmap.Config.RGB_565;//RGB_565每像素2字节
        options.inPurgeable = true;// 同时设置才会有效
        options.inInputShareable = true;// 当系统内存不够时候图片自动被回收

        // Returns null when the file can't be decoded. Unlike compressImage, no EXIF rotation is
        // applied here.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 利用ExifInteface对图片方向处理
     *
     * @param path   图片路径
     * @param bitmap 待旋转的图片
     * @return 旋转后的图片，内存不足时为null
     */
    public synchronized static Bitmap rotateBitmap(final String path, Bitmap bitmap) {
        // degree is only ever 0, 90, 180 or 270, so this check just skips the matrix work for
        // unrotated images.
        int degree = getExifRotation(path);
        if (Math.abs(degree) > 0) {
            Matrix m = new Matrix();
            m.postRotate(degree);
            try {
                // With filter true this builds a new, rotated bitmap. At 90 or 270 degrees the
                // width and height swap, so 750x1000 becomes 1000x750. The input bitmap isn't
                // recycled here.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                bitmap = null;
            }
        }
        return bitmap;
    }

    private synchronized static int getExifRotation(final String path) {

        int degree = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Mirrored and transposed orientations have no case and keep degree 0. A missing tag
            // reads as ORIENTATION_NORMAL and also gives 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    degree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            // An unreadable file or bad EXIF data is treated as unrotated.
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 保存bitmap到相册目录
     */
    public synchronized static void saveBitmapToAlbum(final Activity activity, Bitmap bitmap, final ImCallback callback) {
        // The result of mkdirs isn't checked. If the directory is still missing, opening the
        // stream fails with FileNotFoundException.
        File dir = new File(AppPaths.getAlbumDir().getAbsolutePath());
        if (!dir.exists()) {
            dir.mkdirs();// 创建文件夹
        }
        File f = null;
        FileOutputStream fos = null;

        // The file name is the current time in milliseconds with a .jpg suffix.
        f = new File(dir, String.valueOf(System.currentTimeMillis()) + ".jpg");
        try {
            fos = new FileOutputStream(f);
            // Quality 100 keeps the highest JPEG quality. callback must be non-null, because it is
            // called without a check.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // onSuccess is reported before the gallery registration below, so a failed
            // registration is never seen by the caller.
            callback.onSuccess(null);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is treated as missing storage permission, so the permission
            // dialog opens on the given activity before onFailure is called.
            PermissionUtils.showStoragePermissionDialog(activity);
            e.printStackTrace();
            callback.onFailure(-1, "");
            return;
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(-1, "");
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Gallery registration runs only after the write above succeeded.
        try {
            IntentHelper.saveImageToGallery(SnapApplication.appContext,f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存bitmap到指定目录
     *
     * @return 返回保存的文件路径
     */
    public synchronized static String saveBitmapToDir(Bitmap bitmap, String dirName) {
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();// 创建文件夹
        }

        // The file is named with the current time in milliseconds plus .jpg.
        File f = new File(dir, String.valueOf(System.currentTimeMillis()) + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            // A false return from compress is turned into an IOException, so the catch returns
            // null rather than the path of an incomplete file.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos))
                throw new IOException("JPEG encoding failed");
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed on both paths. Unlike in saveBitmap, the bitmap isn't recycled,
            // so the caller still owns it.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The path is returned only when the write succeeded; otherwise null is returned.
        return f.getPath();
    }

    /**
     * 保存bitmap到指定目录下的指定文件
     *
     * @return 返回保存的文件路径
     */
    public synchronized static String saveBitmapAs(Bitmap bitmap, String dirName, String fileName) {
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();// 创建文件夹
        }

        // FileOutputStream truncates and overwrites an existing file with the same name.
        File f = new File(dir, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The path is returned even when opening or writing failed, so the caller can't use it to
        // tell success from failure.
        return f.getPath();
    }

    /**
     * Files of 300 bytes or fewer are rejected at once. For larger files a bounds-only decode
     * runs, but its result isn't inspected, so the method returns true unless that decode throws.
     */
    public static boolean isValidImage(String path) {
        File f = new File(path);
        try {
            //长度大于300
            if (f.exists() && f.length() > 300) {
                //解析图片配置
                BitmapFactory.Options options = new BitmapFactory.Options();
                //先解码，不加载到内存中
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 判断文件是否是图片
     *
     * @param filename 文件名
     * @return 是否为图片
     */
    public static boolean isImageFile(String filename) {
        // The whole argument is compared with each of five extension strings, so callers pass an
        // extension such as jpg, not a file name.
        return StringUtils.equalsIgnoreCase(filename, "png")
                || StringUtils.equalsIgnoreCase(filename, "jpg")
                || StringUtils.equalsIgnoreCase(filename, "jpeg")
                || StringUtils.equalsIgnoreCase(filename, "gif")
                || StringUtils.equalsIgnoreCase(filename, "bmp");
    }

    /**
     * 上传文件到服务器，使用User Id作为头像文件ID
     *
     * @param imageFile 图片文件
     * @param userId    用户ID
     * @param callback  回调
     */
    public static void uploadAvatarWithId(File imageFile, String userId, final UploadCallback callback) {
        // When offline, onFailure is called at once, without onStart or onFinish.
        if(!NetworkUtils.isNetworkAvailable()){
            if(callback!=null){
                callback.onFailure(SnapApplication.getInstance().getString(R.string.network_error));
            }
            return;
        }

        //上传当前用户头像
        String url = ApiUrls.getFileServerUrl() + "mobile/avatar/upload";
        // id is set to the user ID, and onSuccess hands back that same userId. name tells the
        // server which parameter carries the file.
        RequestParams params = new RequestParams();
        //文件ID，使用userId
        params.put("id", userId);
        //头像类型
        params.put("avatarType", "user");
        //上传文件对应的参数名，即文件管理服务器接收文件使用的参数名
        params.put("name", "image");
        //读取上传的图片数据
        try {
            // A missing file is reported through onFailure and no request is sent.
            params.put("image", imageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure("上传失败");
            }
            return;
        }
        // postWithTenant sends the multipart request. The handler treats a body code of 0 as
        // success; any other code, or a missing one read as -1, goes to onFailure with the body's
        // msg.
        ApiClient.postWithTenant(url, params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                int code = JsonUtils.getIntOrDefault(response, "code", -1);
                String msg = JsonUtils.getString(response, "msg");
                if (code == 0) {
                    if (callback != null) {
                        callback.onSuccess(userId);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(msg);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // Transport or HTTP errors give a fixed failure message, not the server's text.
                if (callback != null) {
                    callback.onFailure("上传失败");
                }
            }

            @Override
            public void onFinish() {

                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    /**
     * 上传文件到服务器，同时生成头像文件ID
     *
     * @param imageFile 图片文件
     * @param callback  回调
     */
    public static void uploadAvatar(File imageFile, final UploadCallback callback) {
        // The offline and missing-file paths work as in uploadAvatarWithId: onFailure only, with
        // no request sent.
        if(!NetworkUtils.isNetworkAvailable()){
            if(callback!=null){
                callback.onFailure(SnapApplication.getInstance().getString(R.string.network_error));
            }
            return;
        }

        //上传当前用户头像
        String url = ApiUrls.getFileServerUrl() + "mobile/avatar/upload";
        RequestParams params = new RequestParams();
        //文件ID，随机生成
        final String id = UUID.randomUUID().toString();
        // The handler captures this same generated id and passes it to onSuccess, which is how the
        // caller learns the ID of the stored avatar.
        params.put("id", id);
        //头像类型
        params.put("avatarType", "user");
        //文件名
        params.put("name", (id + ".jpg"));
        //读取上传的图片数据
        try {
            params.put("image", imageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure("上传失败");
            }
            return;
        }
        ApiClient.postWithTenant(url, params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                int code = JsonUtils.getIntOrDefault(response, "code", -1);
                String msg = JsonUtils.getString(response, "msg");
                if (code == 0) {
                    if (callback != null) {
                        callback.onSuccess(id);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(msg);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                if (callback != null) {
                    callback.onFailure("上传失败");
                }
            }

            @Override
            public void onFinish() {

                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    /**
     * 上传多张图片到服务器，接口返回图片ID
     *
     * @param imageList 图片绝对路径列表
     * @param callback  回调，onSuccess()中返回图片ID列表
     */
    public static void uploadImages(ArrayList<String> imageList, ImageListCallback callback) {
        // A null or empty list returns without calling any callback, not even onStart.
        if (imageList == null || imageList.isEmpty()) return;

        if (callback != null) {
            callback.onStart();//开启加载框
        }

        // The counters are reset before any request is sent, so this batch's responses are counted
        // against imageFiles.size().
        successCount = 0;
        failureCount = 0;
        final ArrayList<String> imageIds = new ArrayList<>();

        final ArrayList<File> imageFiles = new ArrayList<>();
        // All paths are compressed first, on the calling thread, into the image cache directory. A
        // path that isn't compressed keeps pointing at its original file.
        for (String path : imageList) {
            path = compressImage(path, AppPaths.getImageCacheDir().getAbsolutePath());
            imageFiles.add(new File(path));
        }

        //读取上传的图片数据
        for (final File imageFile : imageFiles) {
            // Each file is posted as its own request. A file that can't be read is counted as a
            // failure at once through the IOException branch.
            try {
                RequestParams params = new RequestParams();
                params.put("name", "image");
                params.put("image", imageFile);
                ApiClient.postWithTenant(ApiUrls.getFileServerUrl() + "image/upload", params, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        //{"data":{"imageId":"SceJiAZomwmM"},"code":0,"msg":"success"}
                        try {
                            // A response without data makes getString throw, and the catch counts
                            // that as a failure. An ImageVO that parses to null is counted the
                            // same way.
                            ImageVO imageVO = JsonUtils.fromJson(response.getString("data"), ImageVO.class);
                            // IDs are appended in the order the responses arrive, which need not
                            // match the order of imageList.
                            if (imageVO != null) {
                                //将每个上传图片后返回的ID保存到集合中
                                imageIds.add(imageVO.getImageId());
                                successCount++;
                            } else {
                                failureCount++;
                            }
                            // onSuccess fires only when every file succeeded; after any failure,
                            // only onFailure can end the batch.
                            if (successCount == imageFiles.size()) {//所有图片上传成功
                                if (callback != null) {
                                    //最后，返回所有图片ID集合
                                    callback.onSuccess(imageIds);
                                }
                            } else if (failureCount + successCount == imageFiles.size()) {
                                if (callback != null) {
                                    callback.onFailure("失败");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse error counts like any other failure and can complete the
                            // batch.
                            failureCount++;
                            if (failureCount + successCount == imageFiles.size()) {
                                if (callback != null) {
                                    callback.onFailure("失败");
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        failureCount++;
                        // For example, with 3 files, 2 successes followed by 1 failure gives 2 + 1
                        // = 3, so onFailure fires once.
                        if (failureCount + successCount == imageFiles.size()) {//若有失败，都加上进行判断，结束加载框
                            if (callback != null) {
                                callback.onFailure("失败");
                            }
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // Counting a request that was never sent keeps the batch total reachable.
                failureCount++;
                if (failureCount + successCount == imageFiles.size()) {
                    if (callback != null) {
                        callback.onFailure("失败");
                    }
                }
            }
        }
    }

    /**
     * 创建二维码
     *
     * @param content 二维码内容
     * @param size    二维码宽度
     * @param size2   二维码高度
     * @return 二维码图片，内容为空时为null
     */
    public static Bitmap createQrCode(String content, int size, int size2) {
        Bitmap qrBitmap = null;
        if (TextUtils.isEmpty(content)) return qrBitmap;
        //创建二维码
        try {
            Hashtable hashtable = new Hashtable();
            // The UTF-8 character set hint lets non-ASCII content, such as Chinese text, be
            // encoded.
            hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix result = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size2, hashtable);
            int width = size;
            int height = size2;
            // pixels is row-major, so with width 200 the module at x=3, y=2 goes to index 2*200+3
            // = 403. Set modules become opaque black and the rest opaque white.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (result.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return qrBitmap;
    }

    /**
     * 识别二维码
     *
     * @param bitmap 二维码图片
     * @return 识别结果，失败时为null
     */
    public static Result decodeQrCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels copies ARGB ints row by row with stride width, the layout RGBLuminanceSource
        // expects.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        // HybridBinarizer turns luminance into black and white using local thresholds, which copes
        // with uneven lighting.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        Result result = null;
        // Any of the three zxing decode exceptions leaves result null.
        try {
            result = reader.decode(binaryBitmap);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取本地视频的一帧图片
     *
     * @param videoPath 视频路径
     * @param width     宽度
     * @param height    高度
     * @return 视频帧图片，失败时为null
     * @throws IOException
     */
    public static Bitmap getVideoFrame(String videoPath, int width, int height) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(videoPath);
            // getFrameAtTime with no arguments lets the retriever pick a frame at a time of its
            // own choosing. A bad path or an unreadable video leaves bitmap null.
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
        } catch (RuntimeException ex) {
        } finally {
            // release runs in finally so the retriever's native resources are freed even when
            // reading failed. Errors from release are ignored.
            try {
                retriever.release();
            } catch (RuntimeException ex) {
            }
        }
        return bitmap;
    }

    /**
     * 压缩大图片并保存到指定路径
     *
     * @param filePath     文件路径，当为完整路径时，文件名不可缺少
     * @param saveFilePath 要保存的绝对路径名称
     * @param rate         压缩比率，范围是0到100，100为不压缩
     */
    public static void compressAndSaveFile(String filePath, String saveFilePath, int rate) {
        //解析图片配置
        BitmapFactory.Options options = new BitmapFactory.Options();
        //先解码，不加载到内存中
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        //再次解码
        options.inJustDecodeBounds = false;
        //计算压缩压缩比例
        int w = options.outWidth;
        int h = options.outHeight;
        int sampleSize = 1;

        // This uses the same width/480 or height/800 rule as compressImage but has no size
        // threshold, so even small images are decoded and re-encoded.
        if (w >= h && w > 480) {//压缩到480x800
            sampleSize = (int) (options.outWidth / (480f));
        } else if (w < h && h > 800) {
            sampleSize = (int) (options.outHeight / (800f));
        }
        //避免0比例
        if (sampleSize <= 0)
            sampleSize = 1;
        options.inSampleSize = sampleSize;// 设置缩放比例,这个数字越大,图片大小越小.

        //设置解码方式，ARGB_8888：32位，ARGB_4444：16位，RGB_565：16位，Alpha_8：8位
        options.inPreferredConfig = Bitmap.Config.RGB_565;//RGB_565每像素2字节
        options.inPurgeable = true;// 同时设置才会有效
        options.inInputShareable = true;// 当系统内存不够时候图片自动被回收

        // An OutOfMemoryError during decoding or rotation is caught and logged, and no output file
        // is written.
        try {
            //获得压缩后的图片
            bitmap = BitmapFactory.decodeFile(filePath, options);
            // An undecodable file leaves saveFilePath untouched.
            if (bitmap == null)
                return;
            //对图片校正
            bitmap = rotateBitmap(filePath, bitmap);

            //保存图片
            if (bitmap != null)
                saveBitmap(saveFilePath, bitmap, rate);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取图片类型
     *
     * @param filePath 图片全路径
     * @return 图片类型(例如:jpg;png等)
     */
    public static String getImageType(String filePath) {

        //构造 BitmapFactory.Options 对象
        BitmapFactory.Options options = new BitmapFactory.Options();

        //设置 inJustDecodeBounds  是 true
        options.inJustDecodeBounds = true;

        try {
            //decodeFile  读取 图片时，将 inJustDecodeBounds 赋值为 true 则不会真正加载图片，只会将这个图片的宽高数据存入到options中。
            BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The bounds decode sets outMimeType, for example image/jpeg, and dropping its first 6
        // characters, the image/ prefix, gives jpeg. A file that can't be decoded leaves it empty
        // and yields an empty string.
        String mineTypeStr = options.outMimeType;
        if (TextUtils.isEmpty(mineTypeStr)) {
            return "";
        } else {
            return mineTypeStr.substring(6, mineTypeStr.length());
        }
    }
}
