/*
 * Wraps the legacy Camera API in a process-wide instance created by init() and fetched by get().
 * openDriver must run before preview, frame or focus requests, since it opens the camera, picks
 * the preview size and clears cached rectangles. Frame and focus results reach callers only
 * through one-shot callbacks that post a message to a Handler; stopPreview clears those handlers
 * so late callbacks deliver nothing. The framing rectangle is worked out in screen pixels and then
 * scaled into preview coordinates for cropping decoded frames.
 */
package com.tormetra.ebrowser.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Drives the back camera for the QR scanner: opens it into the preview surface (portrait),
 * hands single preview frames and auto-focus results to a Handler, and switches the torch.
 */
public class CameraManager {
    /**
     * Null until init() runs, so get() returns null before that.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private Point screenResolution;
    private Point previewResolution;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean previewing;
    private Handler previewHandler;
    private int previewMessage;
    private Handler focusHandler;
    private int focusMessage;

    /**
     * Stores the application context so the long-lived instance holds no activity; calls after the
     * first one change nothing.
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * An already open camera is reused, but the surface and parameters are set again on every
     * call; Camera.open() returns null on a device without a back camera, which becomes an
     * IOException here.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
        }
        camera.setPreviewDisplay(holder);
        configure();
    }

    /**
     * Screen size comes from display metrics, which are portrait here, hence the swapped arguments
     * to bestPreviewSize.
     */
    private void configure() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        Camera.Parameters parameters = camera.getParameters();
        // the preview runs in landscape; the screen is portrait, so compare with the swapped size
        previewResolution = bestPreviewSize(parameters, screenResolution.y, screenResolution.x);
        if (previewResolution != null) {
            parameters.setPreviewSize(previewResolution.x, previewResolution.y);
        }
        // Auto focus is chosen only when the camera lists it; otherwise the camera keeps its
        // default focus mode.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        // The 90-degree turn affects only how the preview is drawn on screen; frame data from
        // callbacks stays in the sensor's landscape layout.
        camera.setDisplayOrientation(90);
        // If no supported sizes were listed, the size the camera already uses is read back, so
        // previewResolution is set after every configure().
        if (previewResolution == null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewResolution = new Point(size.width, size.height);
        }
        // Clearing both caches makes the framing rectangles get recomputed for the new preview
        // size.
        framingRect = null;
        framingRectInPreview = null;
    }

    /**
     * Picks the supported size with the smallest summed width and height difference; for a
     * 1080x1920 screen compared as 1920x1080, a 1920x1080 size scores 0 and 1280x720 scores
     * 640+360=1000, and on a tie the earlier listed size is kept.
     */
    private static Point bestPreviewSize(Camera.Parameters parameters, int width, int height) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            long diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return new Point(best.width, best.height);
    }

    /**
     * Preview is stopped before release so the callbacks and handlers are cleared first.
     */
    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The previewing flag keeps a second call from starting the preview again.
     */
    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * Clearing the handlers makes any callback that still fires find null and send nothing.
     */
    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            focusHandler = null;
            previewing = false;
        }
    }

    /**
     * The next preview frame is sent to the handler as message "what" (obj = the YUV data,
     * arg1/arg2 = its width/height).
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera == null || !previewing) {
            return;
        }
        previewHandler = handler;
        previewMessage = what;
        // The callback fires for the next frame only, so each decode attempt has to request
        // another frame.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                Handler target;
                // The handler is read and cleared under the lock, so a frame is delivered at most
                // once and never after stopPreview has cleared it.
                synchronized (CameraManager.this) {
                    target = previewHandler;
                    previewHandler = null;
                }
                if (target != null && previewResolution != null) {
                    // arg1 and arg2 are the landscape preview width and height, as the frame is
                    // laid out by the camera.
                    target.obtainMessage(previewMessage, previewResolution.x, previewResolution.y, data).sendToTarget();
                }
            }
        });
    }

    /**
     * Focuses once; the handler gets message "what" (obj = success) when done.
     */
    public synchronized void requestAutoFocus(Handler handler, int what) {
        if (camera == null || !previewing) {
            return;
        }
        focusHandler = handler;
        focusMessage = what;
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera cam) {
                    Handler target;
                    synchronized (CameraManager.this) {
                        target = focusHandler;
                        focusHandler = null;
                    }
                    if (target != null) {
                        // The result is held back 1.5 s, so a handler that asks to focus again on
                        // each message focuses about every 1.5 seconds instead of nonstop.
                        target.sendMessageDelayed(target.obtainMessage(focusMessage, success), 1500L);
                    }
                }
            });
        } catch (RuntimeException e) {
            // autoFocus can throw a RuntimeException when the camera fails; it is printed and no
            // message is sent.
            e.printStackTrace();
        }
    }

    /**
     * The square in the middle of the screen that the viewfinder shows and that is decoded.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // On a 1080x1920 screen the side is 1080*5/8=675, left (1080-675)/2=202 and top
            // (1920-675)/3=415, giving (202,415)-(877,1090), which sits a little above centre.
            int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
            int left = (metrics.widthPixels - side) / 2;
            int top = (metrics.heightPixels - side) / 3;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The framing rectangle in the coordinates of the (rotated to portrait) preview frame.
     */
    private synchronized Rect getFramingRectInPreview() {
        // Needs previewResolution, so openDriver must have run before the first call; the result
        // is cached until configure() runs again.
        if (framingRectInPreview == null) {
            Rect rect = new Rect(getFramingRect());
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // after rotation the frame is previewResolution.y wide and previewResolution.x high
            rect.left = rect.left * previewResolution.y / metrics.widthPixels;
            rect.right = rect.right * previewResolution.y / metrics.widthPixels;
            // With a 1280x720 preview and a 1080x1920 screen, left 202 becomes 202*720/1080=134,
            // right 584, top 415*1280/1920=276 and bottom 726, with integer division rounding
            // down.
            rect.top = rect.top * previewResolution.x / metrics.heightPixels;
            rect.bottom = rect.bottom * previewResolution.x / metrics.heightPixels;
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    /**
     * Luminance of the framing rectangle of a portrait (already rotated) frame.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        // left and top are clamped into the frame and the crop size is cut to what remains, so a
        // rectangle spilling past the edge still gives a valid crop.
        int left = Math.max(0, Math.min(rect.left, width - 1));
        int top = Math.max(0, Math.min(rect.top, height - 1));
        int cropWidth = Math.min(rect.width(), width - left);
        int cropHeight = Math.min(rect.height(), height - top);
        return new PlanarYUVLuminanceSource(data, width, height, left, top, cropWidth, cropHeight, false);
    }

    public synchronized void turnOnFlash() {
        setFlash(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public synchronized void turnOffFlash() {
        setFlash(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Modes the camera does not list are skipped without notice; a RuntimeException from
     * setParameters is printed and the torch is left as it was.
     */
    private void setFlash(String mode) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
