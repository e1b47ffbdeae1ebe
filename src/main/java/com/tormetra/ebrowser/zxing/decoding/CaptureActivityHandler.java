package com.tormetra.ebrowser.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.tormetra.ebrowser.ZxingCaptureActivity;
import com.tormetra.ebrowser.scan.camera.CameraManager;
import com.tormetra.ebrowser.zxing.view.ViewfinderView;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The scanner's decode loop, on the main thread: asks the camera for a preview frame, lets a
 * decode thread read it with zxing, and either hands the result to the activity or asks for the
 * next frame. Auto-focus is requested again and again while previewing.
 */
public class CaptureActivityHandler extends Handler {
    private static final int AUTO_FOCUS = 1;
    private static final int DECODE = 2;
    private static final int DECODE_SUCCEEDED = 3;
    private static final int DECODE_FAILED = 4;
    private static final int RESTART_PREVIEW = 5;
    private static final int QUIT = 6;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final ZxingCaptureActivity activity;
    private final DecodeThread decodeThread;
    private State state;

    public CaptureActivityHandler(ZxingCaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        decodeThread = new DecodeThread(decodeFormats, characterSet, activity.getViewfinderView());
        decodeThread.start();
        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case AUTO_FOCUS:
                if (state == State.PREVIEW) {
                    CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
                }
                break;
            case RESTART_PREVIEW:
                restartPreviewAndDecode();
                break;
            case DECODE_SUCCEEDED:
                state = State.SUCCESS;
                activity.handleDecode((Result) message.obj, decodeThread.lastBarcode);
                break;
            case DECODE_FAILED:
                state = State.PREVIEW;
                CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
                break;
        }
    }

    public void quit() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // going on with the shutdown
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
            CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
            activity.drawViewfinder();
        }
    }

    /**
     * Thread with its own looper that decodes the preview frames.
     */
    private class DecodeThread extends Thread {
        private final MultiFormatReader reader = new MultiFormatReader();
        private final CountDownLatch handlerReady = new CountDownLatch(1);
        private Handler handler;
        volatile Bitmap lastBarcode;

        DecodeThread(Vector<BarcodeFormat> decodeFormats, String characterSet, final ViewfinderView viewfinderView) {
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            if (decodeFormats == null || decodeFormats.isEmpty()) {
                hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
                        BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF));
            } else {
                hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(decodeFormats));
            }
            if (characterSet != null) {
                hints.put(DecodeHintType.CHARACTER_SET, characterSet);
            }
            if (viewfinderView != null) {
                hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
                    @Override
                    public void foundPossibleResultPoint(ResultPoint point) {
                        viewfinderView.addPossibleResultPoint(point);
                    }
                });
            }
            reader.setHints(hints);
        }

        Handler getHandler() {
            try {
                handlerReady.await();
            } catch (InterruptedException e) {
                // the handler is there once the latch opened
            }
            return handler;
        }

        @Override
        public void run() {
            Looper.prepare();
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == DECODE) {
                        decode((byte[]) message.obj, message.arg1, message.arg2);
                    } else if (message.what == QUIT) {
                        Looper.myLooper().quit();
                    }
                }
            };
            handlerReady.countDown();
            Looper.loop();
        }

        /**
         * The frame comes in landscape: it is turned to portrait before the framing square is read.
         */
        private void decode(byte[] data, int width, int height) {
            byte[] rotated = new byte[data.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            Result result = null;
            PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(rotated, height, width);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // no code in this frame
            } finally {
                reader.reset();
            }
            if (result != null) {
                int[] pixels = source.renderThumbnail();
                lastBarcode = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                Message.obtain(CaptureActivityHandler.this, DECODE_SUCCEEDED, result).sendToTarget();
            } else {
                Message.obtain(CaptureActivityHandler.this, DECODE_FAILED).sendToTarget();
            }
        }
    }
}
