/*
 * Scans a QR code either from the live camera preview or from a picked gallery image, and routes
 * the decoded text. onResume starts a thread that runs initCamera; that thread opens the camera
 * driver itself if the surface already exists, and otherwise surfaceCreated opens it on another
 * thread. Once the driver is open, message 1001 on resultHandler builds the
 * CaptureActivityHandler, and onPause tears both down. Gallery images are decoded on an executor
 * thread, which posts 300 or 303 back to resultHandler. Both paths end in handleResult, which
 * returns web addresses to the caller and shows any other text in ZxingResultActivity.
 */
package com.tormetra.ebrowser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tormetra.ebrowser.scan.decode.BitmapLuminanceSource;
import com.tormetra.ebrowser.scan.camera.CameraManager;
import com.tormetra.ebrowser.utils.Logger;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.ebrowser.utils.ExecutorManager;
import com.tormetra.ebrowser.view.dialog.CloseDialog;
import com.tormetra.ebrowser.view.dialog.ConfirmDialog2;
import com.tormetra.ebrowser.view.dialog.PermissionUtil;
import com.tormetra.ebrowser.zxing.decoding.CaptureActivityHandler;
import com.tormetra.ebrowser.zxing.decoding.InactivityTimer;
import com.tormetra.ebrowser.zxing.view.ViewfinderView;
import com.tormetra.publiccode.util.PermissionRequest;
import com.tormetra.publiccode.util.WebUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.adblockplus.libadblockplus.R;

import pub.devrel.easypermissions.EasyPermissions;

public class ZxingCaptureActivity extends RootActivity implements EasyPermissions.PermissionCallbacks, SurfaceHolder.Callback, View.OnClickListener {
   private final String tag = ZxingCaptureActivity.class.getSimpleName();
   private ConfirmDialog2 storageDialog;
   /**
    * Exists only while the camera driver is open: the 1001 message creates it and onPause quits it
    * and sets it back to null, so getHandler can return null.
    */
   private CaptureActivityHandler handler;
   /**
    * True between surfaceCreated and surfaceDestroyed; it decides whether initCamera opens the
    * driver at once or waits for the surface callback.
    */
   private boolean hasSurface;
   private Vector<BarcodeFormat> decodeFormats;
   private String characterSet;
   private InactivityTimer inactivityTimer;
   private MediaPlayer beepPlayer;
   private boolean playBeep;
   private boolean cameraReady;
   private ViewfinderView viewfinderView;
   private LinearLayout infoLayout;
   /**
    * The bitmap last decoded from a gallery image, which the 300 message passes on to
    * handleResult.
    */
   private Bitmap scannedBitmap;
   private ImageView flashButton;
   private ImageView albumButton;
   private AnimatorSet lineAnimator;
   private ImageView topImage;
   private ImageView bottomImage;
   /**
    * Mirrors the torch state for the toggle in onClick; onPause resets it along with the button
    * icon because closing the driver turns the flash off.
    */
   private boolean flashOn;
   private ProgressDialog progressDialog;
   private CloseDialog failureDialog;
   /**
    * Built with no looper argument, so it runs on the thread that creates the activity, the main
    * thread; background threads post here to touch the UI. Every message first dismisses the
    * progress dialog, then 300 carries decoded text, 303 shows the failure dialog (created once
    * and reused), and 1001 creates the capture handler unless one already exists.
    */
   private Handler resultHandler = new Handler() {
      public void handleMessage(Message message) {
         super.handleMessage(message);

         try {
            if (ZxingCaptureActivity.this.progressDialog != null) {
               ZxingCaptureActivity.this.progressDialog.dismiss();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         switch(message.what) {
         case 300:
            ZxingCaptureActivity.this.handleResult((String)message.obj, ZxingCaptureActivity.this.scannedBitmap);
            break;
         case 303:
            if (ZxingCaptureActivity.this.failureDialog == null) {
               ZxingCaptureActivity.this.failureDialog = new CloseDialog(ZxingCaptureActivity.this);
            }

            ZxingCaptureActivity.this.failureDialog.show();
            break;
         case 1001:
            if (ZxingCaptureActivity.this.handler == null) {
               ZxingCaptureActivity.this.handler = new CaptureActivityHandler(ZxingCaptureActivity.this, ZxingCaptureActivity.this.decodeFormats, ZxingCaptureActivity.this.characterSet);
            }
         }

      }
   };
   /**
    * Written on the main thread in onActivityResult and read by the executor task that decodes it.
    */
   private String imagePath;
   /**
    * Rewinds the beep after each play, so the next start plays it again from the beginning.
    */
   private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer player) {
         player.seekTo(0);
      }
   };

   /**
    * Builds the player only once and only when beeping is allowed. The try-with-resources block
    * closes the resource descriptor after prepare. If loading fails, the player is released and
    * left null, so no beep is played.
    */
   private void initBeepSound() {
      if (this.playBeep && this.beepPlayer == null) {
         // The volume keys control the beep stream.
         this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
         this.beepPlayer = new MediaPlayer();
         this.beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
         this.beepPlayer.setOnCompletionListener(this.beepListener);
         try (AssetFileDescriptor descriptor = this.getResources().openRawResourceFd(R.raw.beep)) {
            this.beepPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            this.beepPlayer.setVolume(0.1F, 0.1F);
            this.beepPlayer.prepare();
         } catch (IOException e) {
            this.beepPlayer.release();
            this.beepPlayer = null;
         }
      }

   }

   /**
    * Opens the system all-files-access screen for this package; onActivityResult checks the
    * permission again under request code 5000 when the user comes back.
    */
   private void openStorageSettings() {
      Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
      intent.setData(Uri.parse("package:" + this.getPackageName()));
      this.startActivityForResult(intent, 5000);
   }

   /**
    * Runs on the thread started by onResume. Any exception is only printed, and cameraReady then
    * stays unset.
    */
   private void initCamera() {
      try {
         SurfaceView surfaceView = this.findViewById(R.id.preview_view);
         SurfaceHolder holder = surfaceView.getHolder();
         if (this.hasSurface) {
            this.openCameraDriver(holder);
         } else {
            holder.addCallback(this);
            // Older camera previews need push buffers.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
         }

         // Nulls are what the 1001 message passes to the CaptureActivityHandler constructor.
         this.decodeFormats = null;
         this.characterSet = null;
         this.playBeep = true;
         AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
         // Silent or vibrate mode turns the beep off.
         if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            this.playBeep = false;
         }

         this.initBeepSound();
         this.cameraReady = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Takes one of three paths: open the gallery when storage access is already held or the device
    * is older than API 23; on API 30 and later, ask for all-files access through
    * openStorageSettings; in between, show the explanation dialog and request the runtime
    * permissions under code 5000.
    */
   private void choosePhoto() {
      // 6.0 及以上需要检查权限
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
         if (ToastUtil.hasStoragePermission(this, PermissionRequest.permissions)) {
            openGallery();
         } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
               //高版本去申请此权限
               PermissionUtil.requestAllFilesAccess(this,this::openStorageSettings);
            } else {
               PermissionRequest.createDialog(this, 5000).show();
               EasyPermissions.requestPermissions(this, "需要存储的权限", 5000, PermissionRequest.permissions);
            }
          
         }
      } else {
         this.openGallery();
      }
   }

   /**
    * Request code 100 marks the result that onActivityResult turns into a decode.
    */
   private void openGallery() {
      Intent intent = new Intent(Intent.ACTION_PICK);
      intent.setType("image/*");
      this.startActivityForResult(intent, 100);
   }

   /**
    * Two independent branches. Code 100 with RESULT_OK decodes the picked image. Code 5000 covers
    * the return from either settings screen and opens the gallery if storage access is now held.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode == Activity.RESULT_OK && requestCode == 100) {
         // A failed lookup must not decode the previous pick again.
         this.imagePath = null;
         try {
            Uri uri = data.getData();
            // The "_data" column of the media store holds a file path. If the provider returns no
            // cursor, the URI's own path is used instead.
            String[] projection = new String[]{"_data"};
            Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
               try {
                  cursor.moveToFirst();
                  this.imagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
               } finally {
                  cursor.close();
               }
            } else {
               this.imagePath = uri.getPath();
            }
         } catch (Exception e) {
            // If the path lookup fails, imagePath stays null; decodeImage then returns null and the
            // 303 failure dialog is shown.
            e.printStackTrace();
         }

         // Not cancelable, so it stays up until resultHandler dismisses it on the decode message.
         this.progressDialog = new ProgressDialog(this);
         this.progressDialog.setMessage("正在扫描...");
         this.progressDialog.setCancelable(false);

         try {
            this.progressDialog.show();
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Decoding runs off the main thread. The outcome comes back as 300 with the text, or 303
         // when decodeImage returned null.
         ExecutorManager.getInstance().getExecutor().execute(new Runnable() {
            public void run() {
               Result result = ZxingCaptureActivity.this.decodeImage(ZxingCaptureActivity.this.imagePath);
               Message message = ZxingCaptureActivity.this.resultHandler.obtainMessage();
               if (result != null) {
                  message.what = 300;
                  message.obj = result.getText();
               } else {
                  message.what = 303;
                  message.obj = "Scan failed!";
               }

               ZxingCaptureActivity.this.resultHandler.sendMessage(message);
            }
         });
      }

      // Resets the stored denial flag so a later denial starts over, then goes straight to the
      // gallery.
      if (requestCode == 5000 && ToastUtil.hasStoragePermission(this, PermissionRequest.permissions)) {
         ConfigPrefs.setStoragePermission(this, false);
         this.hasSurface = false;
         this.openGallery();
      }

   }

   public void drawViewfinder() {
      this.viewfinderView.refresh();
   }

   public ViewfinderView getViewfinderView() {
      return this.viewfinderView;
   }

   /**
    * Decodes in two passes: the first reads only the dimensions, and the second loads a
    * scaled-down bitmap to search for a QR code. Any failure, including no code being found,
    * returns null.
    */
   public Result decodeImage(String path) {
      if (TextUtils.isEmpty(path)) {
         return null;
      } else {
         try {
            Hashtable hints = new Hashtable();
            hints.put(DecodeHintType.CHARACTER_SET, "UTF8");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            this.scannedBitmap = BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            // The aim is about 400 rows of pixels. For example, an image 1200 high gives 3, while
            // one 300 high gives 0, which is raised to 1. The decoder may round the factor down to
            // a power of two.
            int sampleSize = (int)(options.outHeight / 400.0F);
            if (sampleSize <= 0) {
               sampleSize = 1;
            }

            options.inSampleSize = sampleSize;
            this.scannedBitmap = BitmapFactory.decodeFile(path, options);
            BitmapLuminanceSource source = new BitmapLuminanceSource(this.scannedBitmap);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            // QRCodeReader reads QR codes only. When no code is found it throws, and the catch
            // below turns that into null.
            return (new QRCodeReader()).decode(binaryBitmap, hints);
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
   }

   public Handler getHandler() {
      return this.handler;
   }

   /**
    * Public callback that takes an already decoded Result. It resets the inactivity timer, then
    * shares handleResult with the gallery path.
    */
   public void handleDecode(Result result, Bitmap barcode) {
      this.inactivityTimer.onActivity();
      this.handleResult(result.getText(), barcode);
   }

   private void handleResult(String text, Bitmap barcode) {
      if (TextUtils.isEmpty(text)) {
         Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
      } else {
         Logger.info(this.tag, "扫描结果: " + text);
         Intent resultIntent = new Intent();
         Bundle bundle = new Bundle();
         if (DisplayUtils.isDomainLike(text) && !text.toLowerCase().startsWith("http")) {
            text = "http://" + text;
         }

         bundle.putString("result", text);
         resultIntent.putExtras(bundle);
         if (!text.toLowerCase().startsWith("http://") && !text.toLowerCase().startsWith("https://")) {
            Intent intent = new Intent();
            intent.setClass(this, ZxingResultActivity.class);
            intent.putExtra("qrcode_result", text);
            this.startActivity(intent);
         } else {
            // A link with this prefix is handed to ToastUtil.openWeixin when that package is
            // installed; the activity then finishes without setting a result.
            if (text.toLowerCase().startsWith("http://weixin.qq.com/r/") && ToastUtil.isAppInstalled(this, "com.tencent.mm")) {
               ToastUtil.openWeixin(this);
               this.finish();
               return;
            }

            // The caller receives result code 90 with the text under the "result" extra.
            this.setResult(90, resultIntent);
            this.finish();
         }
      }

   }

   /**
    * Fades out the top and bottom images while sliding them apart by a quarter of the screen
    * height, for example 500 px on a 2000 px screen. The slide waits 600 ms and then lasts 1500
    * ms, and the info layout is hidden when the bottom animation ends.
    */
   private void animateOut() {
      ObjectAnimator topAlpha = ObjectAnimator.ofFloat(this.topImage, "alpha", new float[]{1.0F, 0.0F});
      ObjectAnimator topTranslation = ObjectAnimator.ofFloat(this.topImage, "translationY", new float[]{0.0F, -(WebUtils.getScreenHeight(this) / 4)});
      ObjectAnimator bottomAlpha = ObjectAnimator.ofFloat(this.bottomImage, "alpha", new float[]{1.0F, 0.0F});
      ObjectAnimator bottomTranslation = ObjectAnimator.ofFloat(this.bottomImage, "translationY", new float[]{0.0F, WebUtils.getScreenHeight(this) / 4});
      bottomTranslation.addListener(new AnimatorListenerAdapter() {
         public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            ZxingCaptureActivity.this.infoLayout.setVisibility(View.GONE);
         }
      });
      this.lineAnimator = new AnimatorSet();
      this.lineAnimator.setDuration(1500L);
      this.lineAnimator.setInterpolator(new DecelerateInterpolator());
      this.lineAnimator.playTogether(new Animator[]{topAlpha, topTranslation, bottomAlpha, bottomTranslation});
      this.lineAnimator.setStartDelay(600L);
      this.lineAnimator.start();
   }

   @Override
   public int getLayoutId() {
      return R.layout.zxing_capture;
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must run before onPause or onClick call CameraManager.get().
      CameraManager.init(this.getApplication());
      this.viewfinderView = findViewById(R.id.viewfinder_view);
      this.infoLayout = findViewById(R.id.lltInfo);
      this.topImage = findViewById(R.id.ivTopImage);
      this.bottomImage = findViewById(R.id.ivBottomImage);
      findViewById(R.id.backLay).setOnClickListener(this);
      this.hasSurface = false;
      this.inactivityTimer = new InactivityTimer(this);
      this.flashButton = findViewById(R.id.ivFlash);
      this.flashButton.setOnClickListener(this);
      this.albumButton = findViewById(R.id.ivAlbum);
      this.albumButton.setOnClickListener(this);
      this.animateOut();
   }

   /**
    * lineAnimator is always set in onCreate, so cancel has an object to work on here; the beep
    * player may be null when beeping was off or its loading failed.
    */
   protected void onDestroy() {
      this.inactivityTimer.shutdown();
      this.lineAnimator.cancel();
      if (this.beepPlayer != null) {
         this.beepPlayer.release();
      }
      super.onDestroy();
   }

   /**
    * Back finishes the screen. Every other key returns false without calling super, so this method
    * does not handle it.
    */
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         this.finish();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Quits the capture handler before closing the driver, so no decode work keeps running against
    * a closed camera; onResume reopens both.
    */
   protected void onPause() {
      super.onPause();
      if (this.handler != null) {
         this.handler.quit();
         this.handler = null;
      }

      CameraManager.get().turnOffFlash();
      CameraManager.get().closeDriver();
      this.flashOn = false;
      this.flashButton.setImageResource(R.drawable.zxing_flash_off);
   }

   /**
    * Dismisses the explanation dialog from choosePhoto, then lets EasyPermissions dispatch to
    * onPermissionsGranted or onPermissionsDenied.
    */
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      if (PermissionRequest.getDialog() != null) {
         PermissionRequest.getDialog().dismiss();
      }

      EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
   }

   /**
    * Camera setup runs on a fresh thread, so opening the driver does not block resume.
    */
   protected void onResume() {
      super.onResume();
      (new Thread(new Runnable() {
         public void run() {
            ZxingCaptureActivity.this.initCamera();
         }
      })).start();
   }

   /**
    * If opening fails, the method returns quietly and sends no 1001, so no capture handler exists
    * and nothing is decoded. On success, it posts 1001 so the handler is built on the main thread.
    */
   private void openCameraDriver(final SurfaceHolder holder) {
      try {
         CameraManager.get().openDriver(holder);
      } catch (IOException | RuntimeException e) {
         return;
      }

      this.resultHandler.sendEmptyMessage(1001);
   }

   public void onClick(View view) {
      int id = view.getId();
      if (id == R.id.backLay) {
         this.finish();
      } else if (id == R.id.ivFlash) {
         if (this.flashOn) {
            CameraManager.get().turnOffFlash();
            this.flashButton.setImageResource(R.drawable.zxing_flash_off);
         } else {
            CameraManager.get().turnOnFlash();
            this.flashButton.setImageResource(R.drawable.zxing_flash_on);
         }

         // Toggled after the call so the flag and icon follow the action just taken.
         this.flashOn = !this.flashOn;
      } else if (id == R.id.ivAlbum) {
         this.choosePhoto();
      }

   }

   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
   }

   public void surfaceCreated(final SurfaceHolder holder) {
      // The guard keeps a repeated callback from opening the driver twice; surfaceDestroyed clears
      // it.
      if (!this.hasSurface) {
         this.hasSurface = true;
         (new Thread(new Runnable() {
            public void run() {
               ZxingCaptureActivity.this.openCameraDriver(holder);
            }
         })).start();
      }

   }

   /**
    * After this, initCamera registers for the surface callback again instead of opening the driver
    * directly.
    */
   public void surfaceDestroyed(SurfaceHolder holder) {
      this.hasSurface = false;
   }

   @Override
   public void onPermissionsGranted(int requestCode, List<String> perms) {
      // Clears the stored denial flag so a later denial is judged afresh.
      ConfigPrefs.setStoragePermission(this, false);
      this.hasSurface = false;
      this.openGallery();
   }

   @Override
   public void onPermissionsDenied(int requestCode, List<String> perms) {
      if (ConfigPrefs.getStoragePermission(this)) {
         this.showStoragePermissionDialog();
      } else if (!this.shouldShowRequestPermissionRationale(PermissionRequest.permissions[0])) {
         ConfigPrefs.setStoragePermission(this, true);
      }

   }

   /**
    * Built once and reused. Its settings action opens the app settings under code 5000, which
    * brings control back to onActivityResult. The message is set after show, and any failure is
    * only printed.
    */
   private void showStoragePermissionDialog() {
      try {
         if (this.storageDialog == null) {
            this.storageDialog = new ConfirmDialog2(this, new ConfirmDialog2.Listener() {
               public void onSettings() {
                  ToastUtil.openAppSettings(ZxingCaptureActivity.this, 5000);
               }

               public void onCancel() {
               }

               public void onNeutral() {
               }
            }, 3);
         }

         this.storageDialog.setCanceledOnTouchOutside(false);
         this.storageDialog.show();
         this.storageDialog.setCancelable(false);
         this.storageDialog.setMessage(ToastUtil.getAppName(this) + "需要SD卡存储权限为您提供服务，是否去设置？");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
