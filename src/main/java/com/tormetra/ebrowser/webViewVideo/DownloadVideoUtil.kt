/*
 * Runs the video player's capture and download dialogs. The capture dialog shows a frame grabbed
 * from the player's texture view. It saves that frame as a JPEG either to the app image cache or,
 * after a reward video ad succeeds, to DCIM/Camera. The download dialog builds a VideoTaskItem and
 * records a download click, either at once or after a reward ad. State shared between calls lives
 * in the object's fields: the latest dialogs, the captured frame and the click-pairing flag. Two
 * lookups find a finished download under the video cache root, in a directory named by the MD5 of
 * its URL.
 */
package com.tormetra.ebrowser.webViewVideo

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cn.jzvd.Jzvd

import com.tormetra.ebrowser.R
import com.tormetra.ebrowser.event.GalleryRefresher
import com.tormetra.ebrowser.event.WebPageInfo
import com.tormetra.ebrowser.utils.AppConfig
import com.tormetra.ebrowser.utils.ConfigPrefs
import com.tormetra.ebrowser.utils.ToastUtil
import com.tormetra.ebrowser.utils.ImageDownloader
import com.tormetra.ebrowser.utils.StorageUtils
import com.tormetra.ebrowser.utils.media.MediaScanner
import com.tormetra.publiccode.util.AppPrefs
import com.tormetra.publiccode.util.ErrorReporter
import com.tormetra.publiccode.view.BaseDialog
import com.media.cache.VideoDownloadManager
import com.media.cache.model.VideoTaskItem
import com.media.cache.utils.VideoCacheUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID

import kotlin.concurrent.thread

import ads.reward.video.loader.RewardVideoAdLoader

object DownloadVideoUtil {

    /**
     * Replaced on each showScreenCaptureDialog call; its click and dismiss listeners reach it
     * through this field.
     */
    private var captureDialog: BaseDialog? = null
    /**
     * Holds the latest download dialog, so the ad success branch for value 6 in loadRewardVideoAd
     * cancels whichever dialog was shown last.
     */
    private var downloadDialog: BaseDialog? = null
    /**
     * Filled after the capture dialog is shown, read by both save paths, and recycled and cleared
     * by the dismiss listener.
     */
    private var screenshotBitmap: Bitmap? = null
    // Set when the dialog was opened by clicking start_layout_bottom; it is clicked again on dismiss
    private var performClickOnDismiss = false

    /**
     * The second constructor argument is fixed at 1, and fileName is set to the title;
     * findLocalMp4File later derives the .mp4 name from that fileName.
     */
    @JvmStatic
    fun createVideoTaskItem(videoUrl: String, title: String): VideoTaskItem =
        run { VideoTaskItem(videoUrl, 1).also { it.fileName = title } }

    /**
     * Returns early for a null or finishing activity. Otherwise it shows the dialog first, then
     * sizes its window to the display's width and height and fills in the layout.
     */
    @JvmStatic
    fun showScreenCaptureDialog(
        activity: Activity?,
        start_layout_bottom: RelativeLayout,
        playerState: Int,
        myJzvdStd: MyJzvdStd
    ) {
        if (activity == null || activity.isFinishing) return
        captureDialog = BaseDialog(activity, R.style.MyDialogStyle).apply { show() }
        val window = captureDialog!!.window ?: return
        val display = activity.windowManager.defaultDisplay
        val params = window.attributes.apply {
            width = (display.width * 1.0).toInt()
            height = (display.height * 1.0).toInt()
        }
        window.attributes = params
        window.setContentView(R.layout.activity_capture)
        window.findViewById<RelativeLayout>(R.id.capture_rl).setOnClickListener { captureDialog!!.dismiss() }
        window.findViewById<RelativeLayout>(R.id.capture_iv_rl).setOnClickListener { }
        val ivIcon: ImageView = window.findViewById(R.id.toExternal)
        // A portrait fullscreen orientation gives a tall preview of 220 by 386 dp; any other value
        // swaps the two sizes.
        if (Jzvd.FULLSCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            ivIcon.layoutParams.height = ToastUtil.dpToPx(386)
            ivIcon.layoutParams.width = ToastUtil.dpToPx(220)
        } else {
            ivIcon.layoutParams.height = ToastUtil.dpToPx(220)
            ivIcon.layoutParams.width = ToastUtil.dpToPx(386)
        }
        val tvSave: TextView = window.findViewById(R.id.tv_box)
        val tvToExternal: TextView = window.findViewById(R.id.capture_to_browser)
        window.findViewById<ImageView>(R.id.video_iv_cancel).setOnClickListener { captureDialog!!.dismiss() }
        // The button is disabled and relabelled before the write, so one dialog saves at most once
        // this way; file work runs on a new thread, and only the gallery refresh goes back to the
        // UI thread.
        tvSave.setOnClickListener {
            if (!StorageUtils.isStorageAvailable()) {
                return@setOnClickListener Toast.makeText(activity, activity.getString(R.string.loadRewardVideoAd_tip), Toast.LENGTH_SHORT).show()
            }
            tvSave.text = "已存入图片管理"
            tvSave.setBackgroundResource(R.drawable.bg_tag_checked)
            tvSave.isClickable = false
            // A copy taken now is written, so a dismiss that recycles and clears screenshotBitmap
            // before the background thread runs does not lose the screenshot.
            val bitmap = screenshotBitmap?.takeIf { !it.isRecycled }?.let { it.copy(it.config, false) }
            thread {
                // A random UUID name gives every save a new file, so repeated captures never
                // overwrite each other.
                val path = AppConfig.imageCacheDir + UUID.randomUUID().toString() + ".jpg"
                saveBitmapToFile(bitmap, File(path))
                MediaScanner.scanFile(activity, path)
                ConfigPrefs.setShowImgNotice(activity, true)
                activity.runOnUiThread { GalleryRefresher.refresh() }
            }
        }
        tvToExternal.setOnClickListener {
            if (!StorageUtils.isStorageAvailable()) {
                return@setOnClickListener Toast.makeText(activity, activity.getString(R.string.loadRewardVideoAd_tip), Toast.LENGTH_SHORT).show()
            }
            // Nothing is saved here; value 8 makes loadRewardVideoAd relabel tvToExternal and
            // write the frame only once the ad reports success.
            loadRewardVideoAd(activity, 8, null, tvToExternal)
        }
        // The dismiss handler recycles and clears screenshotBitmap; the saves write copies of it.
        captureDialog!!.setOnDismissListener {
            if (performClickOnDismiss) start_layout_bottom.performClick()
            screenshotBitmap?.recycle()
            screenshotBitmap = null
        }
        // Reset on every call, so a flag left over from an earlier dialog cannot trigger a click
        // when this video is not playing.
        performClickOnDismiss = false
        // While the video plays the bottom layout is clicked now and again on dismiss, so the two
        // clicks pair up around the dialog.
        if (playerState == Jzvd.STATE_PLAYING) {
            performClickOnDismiss = true
            start_layout_bottom.performClick()
        }
        // The frame is taken after the click that runs during playback, then stored for the save
        // paths and the dismiss listener.
        val bitmap = myJzvdStd.textureView.bitmap
        screenshotBitmap = bitmap
        if (!bitmap!!.isRecycled) ivIcon.setImageBitmap(screenshotBitmap)
    }

    /**
     * Acts only in onSuccess, and value picks what happens. For 6 it closes the current download
     * dialog and records ClickDownload for item. For 8 it marks view as saved and writes a copy of
     * the frame into DCIM/Camera. Any other value does nothing on success.
     */
    private fun loadRewardVideoAd(activity: Activity, value: Int, item: VideoTaskItem?, view: TextView?) {
        RewardVideoAdLoader.load(activity, activity, value, object : RewardVideoAdLoader.RewardCallback() {
            override fun onSuccess() {
                when (value) {
                    6 -> {
                        downloadDialog?.cancel()
                        WebPageInfo.recordClick("ClickDownload", item)
                    }
                    8 -> {
                        view?.text = "保存成功"
                        view?.setBackgroundResource(R.drawable.bg_tag_checked)
                        view?.isClickable = false
                        // The copy is made on the callback's thread before the worker starts; it
                        // is null when the frame was already recycled or cleared, and then
                        // saveBitmapToFile writes nothing.
                        val bitmap = screenshotBitmap?.takeIf { !it.isRecycled }?.let { it.copy(it.config, false) }
                        thread {
                            val dir = AppConfig.sdcardPath + "DCIM/Camera"
                            // mkdirs also creates any missing parent directories, so the JPEG can
                            // be opened even on a fresh storage root.
                            if (!File(dir).exists()) File(dir).mkdirs()
                            val path = AppConfig.sdcardPath + "DCIM/Camera/" + UUID.randomUUID().toString() + ".jpg"
                            saveBitmapToFile(bitmap, File(path))
                            MediaScanner.scanFile(activity, path)
                        }
                    }
                }
            }
        })
    }

    /**
     * Checks run in order: a finishing activity, then storage, then network. Only then is a
     * non-cancelable dialog shown, which the back key and outside taps cannot close, so its
     * buttons decide the outcome.
     */
    @JvmStatic
    fun showDownloadDialog(activity: Activity?, videoUrl: String, title: String, screen: Int, orientation: Int) {
        if (activity == null || activity.isFinishing) return
        if (!StorageUtils.isStorageAvailable()) {
            return Toast.makeText(activity, activity.getString(R.string.loadRewardVideoAd_tip), Toast.LENGTH_SHORT).show()
        }
        val wifiConnected = ToastUtil.isNetworkConnected(activity)
        // null means there is no network connection
        if (wifiConnected == null) {
            return Toast.makeText(activity, "无网络,联网后重试", Toast.LENGTH_SHORT).show()
        }
        downloadDialog = BaseDialog(activity, R.style.MyDialogStyle)
        downloadDialog?.setCancelable(false)
        downloadDialog!!.show()
        val window = downloadDialog!!.window ?: return
        val screenWidth = activity.windowManager.defaultDisplay.width
        window.attributes = window.attributes.apply {
            // A fullscreen player gets a centred dialog 360 dp wide; otherwise the dialog spans
            // the display width and sits at the bottom.
            if (screen == Jzvd.SCREEN_FULLSCREEN) {
                width = ToastUtil.dpToPx(360)
                window.setGravity(Gravity.CENTER)
            } else {
                width = (screenWidth * 1.0).toInt()
                window.setGravity(Gravity.BOTTOM)
            }
            // Off Wi-Fi the dialog is 214 dp rather than 178 dp, leaving room for wifi_rl and
            // verTical_advert, which are made visible below only in that case.
            if (wifiConnected) height = ToastUtil.dpToPx(178) else height = ToastUtil.dpToPx(214)
        }
        window.setContentView(R.layout.activity_put_on_the_shelf)
        window.setWindowAnimations(R.style.mystyle)
        val upTvTitle: TextView = window.findViewById(R.id.detail_vp_outside_tv_title)
        val upTvTitleText: TextView = window.findViewById(R.id.tip_tv)
        val wifiRl: RelativeLayout = window.findViewById(R.id.wifi_rl)
        val upTvCancel: Button = window.findViewById(R.id.btn_cancel)
        val upTvSure: Button = window.findViewById(R.id.btn_delete)
        val upTvAdVerTical: TextView = window.findViewById(R.id.verTical_advert)
        val flowRl: RelativeLayout = window.findViewById(R.id.flow_Rl)
        val wifiAfterAd: TextView = window.findViewById(R.id.wifi_after_ad)
        upTvTitle.text = "缓存提示"
        upTvSure.text = "确认缓存"
        flowRl.visibility = View.GONE
        upTvAdVerTical.setOnClickListener { downloadDialog!!.cancel() }
        // The task is built once per dialog, so the cancel and confirm listeners record the same
        // item.
        val taskItem = createVideoTaskItem(videoUrl, title)
        taskItem.setFullScreenOrientation(orientation)
        upTvTitleText.text = title
        if (wifiConnected) {
            wifiRl.visibility = View.GONE
            upTvAdVerTical.visibility = View.GONE
            upTvCancel.text = "取消"
        } else {
            wifiRl.visibility = View.VISIBLE
            upTvAdVerTical.visibility = View.VISIBLE
            wifiAfterAd.text = "当前为非WIFI网络，确认缓存吗？"
            upTvCancel.text = "等待WIFI时缓存"
        }
        // Closing always happens; the wait-for-Wi-Fi click is recorded only when off Wi-Fi, and on
        // Wi-Fi the button just dismisses.
        upTvCancel.setOnClickListener {
            downloadDialog!!.cancel()
            if (!wifiConnected) WebPageInfo.recordClick("ClickWaitWifiDownload", taskItem)
        }
        upTvSure.setOnClickListener {
            ErrorReporter.reportEvent(activity, "video_click", "download")
            // When canShowVideoToday is true, the dialog stays open until the ad succeeds, and
            // loadRewardVideoAd records the click. Otherwise the click is recorded at once. Either
            // way the event is ClickDownload for the same taskItem.
            if (AppPrefs.canShowVideoToday(activity)) loadRewardVideoAd(activity, 6, taskItem, null)
            else {
                downloadDialog!!.cancel()
                WebPageInfo.recordClick("ClickDownload", taskItem)
            }
        }
    }

    /**
     * Initialises the cache directory first when the root is null or empty. Slashes in fileName
     * become dashes so the name stays one path segment, e.g. "a/b" looks for "a-b.mp4". Returns
     * null when no such file exists.
     */
    @JvmStatic
    fun findLocalMp4File(videoDownloadEntity: VideoTaskItem): File? {
        val defaultName = VideoCacheUtils.computeMD5(videoDownloadEntity.url)
        if (VideoDownloadManager.getInstance().getCacheRoot().isNullOrEmpty()) ImageDownloader.initCacheDir(null)
        val dir = File(VideoDownloadManager.getInstance().getCacheRoot(), defaultName)
        return File(
            dir,
            videoDownloadEntity.fileName.replace("/", "-") + ".mp4"
        ).takeIf { it.exists() }
    }

    @JvmStatic
    fun findLocalVideoFile(videoDownloadEntity: VideoTaskItem): File? {
        val defaultName = VideoCacheUtils.computeMD5(videoDownloadEntity.url)
        if (VideoDownloadManager.getInstance().getCacheRoot().isNullOrEmpty()) ImageDownloader.initCacheDir(null)
        val file = File(VideoDownloadManager.getInstance().getCacheRoot(), defaultName)
        val split = videoDownloadEntity.url.lowercase(Locale.getDefault()).split("\\?".toRegex())
        return if (split[0].endsWith(".m3u8"))
            File(file, "localPlayList.m3u8").takeIf { it.exists() }
        else File(file, "1").takeIf { it.exists() }
    }

    /**
     * Returns false for a null bitmap or any exception, such as a null file or a missing
     * directory. It returns true after compressing at quality 100 and flushing. The finally block
     * closes the stream on both paths.
     */
    fun saveBitmapToFile(bitmap: Bitmap?, file: File?): Boolean {
        if (bitmap == null) return false
        var outputStream: FileOutputStream? = null
        return try {
            outputStream = FileOutputStream(file)
            // JPEG data, as the callers name the files .jpg.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally {
            // A failure while closing is only printed and does not change the result already
            // chosen.
            try { outputStream?.close() } catch (e: IOException) { e.printStackTrace() }
        }
    }
}
