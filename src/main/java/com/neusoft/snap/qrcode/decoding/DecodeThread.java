/*
 * Runs a Looper whose DecodeHandler decodes frames away from the main thread. The constructor
 * turns the requested formats and character set into ZXing hints. run() creates the handler, and
 * getHandler() blocks until that is done.
 */
package com.neusoft.snap.qrcode.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The thread frames are decoded on, so the preview stays smooth.
 */
final class DecodeThread extends Thread {

    static final String BARCODE_BITMAP = "barcode_bitmap";

    private final CaptureActivityHandler activityHandler;
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    /**
     * Counted down once in run(), after the handler is assigned. Awaiting the latch also makes
     * that assignment visible to the waiting thread.
     */
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(CaptureActivityHandler activityHandler, Vector<BarcodeFormat> decodeFormats,
                 String characterSet) {
        this.activityHandler = activityHandler;
        Set<BarcodeFormat> formats;
        // A null or empty request falls back to these nine formats.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            formats = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
                    BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF);
        } else {
            formats = EnumSet.copyOf(decodeFormats);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    /**
     * The handler of this thread, once it runs.
     */
    Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored. The handler may still be null here.
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        // The looper must be prepared before a Handler is created on this thread.
        Looper.prepare();
        handler = new DecodeHandler(activityHandler, hints);
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
