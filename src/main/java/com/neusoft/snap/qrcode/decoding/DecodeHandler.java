/*
 * Decodes preview frames on the decode thread. Each DECODE message carries a landscape YUV frame
 * as obj, with its width and height in arg1 and arg2. The luminance plane is turned a quarter
 * turn, cut to the framing square by CameraManager and passed to ZXing. A hit goes back to the
 * capture handler as DECODE_SUCCEEDED with the result and a thumbnail. A miss goes back as
 * DECODE_FAILED, which makes that handler ask for the next frame. QUIT ends this thread's loop.
 */
package com.neusoft.snap.qrcode.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.neusoft.snap.qrcode.camera.CameraManager;

import java.util.Map;

/**
 * Decodes preview frames with ZXing on the decode thread and reports each outcome to the capture
 * handler.
 */
final class DecodeHandler extends Handler {

    private final CaptureActivityHandler activityHandler;
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();

    DecodeHandler(CaptureActivityHandler activityHandler, Map<DecodeHintType, Object> hints) {
        this.activityHandler = activityHandler;
        // The hints come from DecodeThread: the formats to look for, plus a character set when one
        // was given.
        multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case CaptureActivityHandler.DECODE:
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case CaptureActivityHandler.QUIT:
                // This handler was created on the decode thread, so this is that thread's looper.
                // Quitting it lets Looper.loop() in DecodeThread.run return, which ends the thread
                // and lets the join in CaptureActivityHandler.quit finish.
                Looper.myLooper().quit();
                break;
            default:
                break;
        }
    }

    /**
     * Turns the landscape camera frame upright, then looks for a code inside the framing square.
     */
    private void decode(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only the first width*height bytes, the Y plane, are copied. Pixel (x, y) lands
                // in row x, column height-1-y of an image that is height wide, which is a
                // clockwise turn. With width 4 and height 3, pixel (0,0) goes to index 0*3+3-0-1 =
                // 2, the top-right corner of the 3-wide result.
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        int rotatedWidth = height;
        int rotatedHeight = width;

        Result result = null;
        PlanarYUVLuminanceSource source = CameraManager.get()
                .buildLuminanceSource(rotated, rotatedWidth, rotatedHeight);
        try {
            result = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No code in this frame.
        } finally {
            // Clears the reader between frames, whether it found a code or threw.
            multiFormatReader.reset();
        }

        if (result != null) {
            Message message = Message.obtain(activityHandler, CaptureActivityHandler.DECODE_SUCCEEDED, result);
            Bundle bundle = new Bundle();
            // Renders the cropped area, which is read back under BARCODE_BITMAP.
            int[] pixels = source.renderThumbnail();
            bundle.putParcelable(DecodeThread.BARCODE_BITMAP, Bitmap.createBitmap(pixels,
                    source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(activityHandler, CaptureActivityHandler.DECODE_FAILED).sendToTarget();
        }
    }
}
