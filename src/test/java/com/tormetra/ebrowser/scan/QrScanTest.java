/*
 * Exercises QR scanning from the browser's scan button: the camera permission request, the capture
 * screen's preview and decode loop, and decoding pictures picked from the gallery. Pictures are
 * drawn as PNG files in the cache directory with ZXing's encoder and returned as the gallery's
 * result, and pick waits on the progress dialog while they decode off the main thread. A decoded
 * URL goes back to the browser with result code 90 and loads in the tab, other text opens the
 * result screen, and a picture with no code shows a dialog while the scanner stays open.
 */
package com.tormetra.ebrowser.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.ZxingCaptureActivity;
import com.tormetra.ebrowser.ZxingResultActivity;
import com.tormetra.ebrowser.config.SettingsStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class QrScanTest {
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void scanButtonAsksForTheCameraRunsThePreviewAndAUrlPickedFromTheGalleryLoadsInTheTab() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        browser.findViewById(R.id.scanButton).performClick();
        // Without the camera permission the button asks for it rather than opening the scanner;
        // the request is answered by granting it in the shadow and passing a granted result back,
        // after which the scanner is started for a result.
        ShadowActivity.PermissionsRequest asked = shadowOf(browser).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA);
        browser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(ZxingCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        ZxingCaptureActivity capture = (ZxingCaptureActivity) run.start(scan.intent);
        // the system creates the preview surface: the camera opens and the decode loop starts
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The surface callback may be registered a little after the activity starts, so this waits
        // up to 20 × 100 ms for it and then plays the system's surfaceCreated.
        for (int i = 0; i < 20 && holder.getCallbacks().isEmpty(); i++) AppRun.settle(100);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // The decode handler exists only once the camera is open and the loop has started; this
        // waits up to 2 s for it.
        for (int i = 0; i < 20 && capture.getHandler() == null; i++) AppRun.settle(100);
        assertNotNull(capture.getHandler());

        pickFromGallery(capture, "https://example.org/qr");
        assertTrue(capture.isFinishing());
        // A URL finishes the capture with result code 90, and handing the browser that same result
        // makes it load the URL.
        assertEquals(90, shadowOf(capture).getResultCode());
        shadowOf(browser).receiveResult(scan.intent, 90, shadowOf(capture).getResultIntent());
        assertEquals("https://example.org/qr", AppRun.loadedUrl(browser));
    }

    @Test
    public void textFromTheGalleryOpensTheResultScreenWhichCopiesAndSearches() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        ZxingCaptureActivity capture = openScanner(browser);
        pickFromGallery(capture, "扫码 文本");
        // Text that is not a URL starts the result screen instead of returning a result to the
        // browser.
        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(ZxingResultActivity.class.getName(), next.getComponent().getClassName());

        ZxingResultActivity result = (ZxingResultActivity) run.start(next);
        assertEquals("扫码 文本", ((TextView) result.findViewById(R.id.tvResult)).getText().toString());
        result.findViewById(R.id.tvCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("扫码 文本", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast confirms the copy using the app's own string resource.
        assertEquals(result.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        result.findViewById(R.id.tvSearch).performClick();
        assertTrue(result.isFinishing());
        Intent search = shadowOf(result).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), search.getComponent().getClassName());
        // BrowserActivity is singleTask: the running one gets the intent
        Method onNewIntent = BrowserActivity.class.getDeclaredMethod("onNewIntent", Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(browser, search);
        AppRun.settle(300);
        // the words reach the engine encoded
        assertEquals(SettingsStore.getInstance().getSearchUrl(browser) + "%E6%89%AB%E7%A0%81%20%E6%96%87%E6%9C%AC", AppRun.loadedUrl(browser));
    }

    @Test
    public void aPictureWithoutACodeTellsTheUser() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        ZxingCaptureActivity capture = openScanner(browser);
        // TYPE_INT_RGB starts out all black, so every pixel is set white to leave a blank picture
        // with no code in it.
        BufferedImage blank = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) blank.setRGB(x, y, 0xFFFFFF);
        pick(capture, save(blank));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(AppRun.find(dialog.getWindow().getDecorView(), "未识别到二维码"));
        // After a failed decode the scanner stays open, so the user can pick another picture.
        assertTrue(!capture.isFinishing());
    }

    private ZxingCaptureActivity openScanner(BrowserActivity browser) throws Exception {
        // Granting the camera up front makes the button open the scanner directly, with no
        // permission request.
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA);
        browser.findViewById(R.id.scanButton).performClick();
        return (ZxingCaptureActivity) run.start(shadowOf(browser).getNextStartedActivityForResult().intent);
    }

    /** Picks a picture holding a QR code of the text from the gallery. */
    private void pickFromGallery(ZxingCaptureActivity capture, String text) throws Exception {
        // Encodes into a 300x300 matrix; the UTF-8 hint keeps non-ASCII text intact through encode
        // and decode.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Set bits become black modules on a white ground.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        pick(capture, save(image));
    }

    private void pick(ZxingCaptureActivity capture, File picture) throws Exception {
        // Granting storage access makes the album button open the picker directly instead of
        // asking for permission.
        shadowOf(run.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        capture.findViewById(R.id.ivAlbum).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Clears the plain started-activity queue, so a later getNextStartedActivity sees only
        // what the decode starts.
        shadowOf(capture).getNextStartedActivity();
        // The picture's file URI is returned as the picked item's data.
        shadowOf(capture).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // the picture decodes off the main thread while the progress dialog shows
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        // Waits up to 100 × 100 ms for the progress dialog to close, then 200 ms more for the
        // decoded result to be handled.
        for (int i = 0; i < 100 && progress.isShowing(); i++) AppRun.settle(100);
        AppRun.settle(200);
    }

    /** A picture in the phone's gallery. */
    private File save(BufferedImage image) throws Exception {
        // nanoTime in the name keeps every picture a new file within a run.
        File file = new File(run.app.getCacheDir(), "picked-" + System.nanoTime() + ".png");
        // ImageIO.write returns false when no PNG writer is available, which this assertion
        // catches.
        assertTrue(ImageIO.write(image, "png", file));
        return file;
    }
}
