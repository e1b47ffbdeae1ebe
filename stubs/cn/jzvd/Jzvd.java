// Stand-in for cn.jzvd.Jzvd, the base view of the cn.jzvd video player. It keeps the player state
// (state) and screen mode (screen), plays the data source through its media engine (JZMediaSystem) on a JZTextureView, and
// calls the overridable hooks (state changes, progress, screen switches, gestures) as playback goes.
package cn.jzvd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tormetra.ebrowser.R;

import java.util.LinkedList;

public abstract class Jzvd extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        View.OnTouchListener {
    public static final int STATE_IDLE = -1;
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_PAUSE = 5;
    public static final int STATE_AUTO_COMPLETE = 6;
    public static final int STATE_ERROR = 7;
    public static final int SCREEN_NORMAL = 0;
    public static final int SCREEN_FULLSCREEN = 1;
    public static final int SCREEN_TINY = 2;
    static final int THRESHOLD = 80;
    private static final int INFO_PROGRESS = 1;
    private static final int INFO_VOLUME = 2;
    private static final int INFO_BRIGHTNESS = 3;

    /** The player in use. */
    public static Jzvd CURRENT_JZVD;
    /** Orientation requested in fullscreen. */
    public static int FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    /** Orientation requested back in the normal screen. */
    public static int NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /** Parents the players left for fullscreen; the last one takes the player back. */
    public static LinkedList<ViewGroup> CONTAINER_LIST = new LinkedList<>();
    /** State kept while the page is in the background. */
    public static int ON_PLAY_PAUSE_TMP_STATE = 0;
    /** Playing over mobile data was allowed once. */
    public static boolean WIFI_TIP_DIALOG_SHOWED = false;
    /** The player saves playback positions itself (read back by JZUtils.getSavedProgress). */
    public static boolean SAVE_PROGRESS = true;
    static int videoImageDisplayType = 0;

    public int state = STATE_IDLE;
    public int screen = -1;
    public JZDataSource jzDataSource;
    public JZMediaSystem mediaInterface;
    public JZTextureView textureView;
    public ImageView startButton;
    public SeekBar progressBar;
    public ImageView fullscreenButton;
    public ViewGroup topContainer;
    public ViewGroup bottomContainer;
    /** Position to seek to once the next playback starts. */
    public long seekToInAdvance;
    /** When the player last came back from fullscreen. */
    protected long gobakFullscreenTime;
    protected int mScreenWidth;
    protected int mScreenHeight;
    protected AudioManager mAudioManager;
    protected boolean mTouchingProgressBar;
    protected float mDownX;
    protected float mDownY;
    protected boolean mChangeVolume;
    protected boolean mChangePosition;
    protected boolean mChangeBrightness;
    protected long mGestureDownPosition;
    protected int mGestureDownVolume;
    protected float mGestureDownBrightness;
    protected long mSeekTimePosition;
    ViewGroup textureViewContainer;
    TextView currentTimeTextView;
    TextView totalTimeTextView;
    Class mediaInterfaceClass;
    ProgressChangedListener progressListener;
    private TextView infoView;
    private int infoKind;
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_PLAYING || state == STATE_PAUSE) {
                long position = getCurrentPositionWhenPlaying();
                long duration = getDuration();
                int progress = (int) (position * 100 / (duration == 0 ? 1 : duration));
                onProgress(progress, position, duration);
            }
            postDelayed(this, 300);
        }
    };

    public Jzvd(Context context) {
        super(context);
        init(context);
    }

    public Jzvd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract int getLayoutId();

    /** Inflates getLayoutId() into the player and finds the views it drives. */
    public void init(Context context) {
        View.inflate(context, getLayoutId(), this);
        startButton = findViewById(R.id.start);
        fullscreenButton = findViewById(R.id.fullscreen);
        progressBar = findViewById(R.id.bottom_seek_progress);
        currentTimeTextView = findViewById(R.id.current);
        totalTimeTextView = findViewById(R.id.total);
        bottomContainer = findViewById(R.id.layout_bottom);
        topContainer = findViewById(R.id.layout_top);
        textureViewContainer = findViewById(R.id.surface_container);
        startButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);
        bottomContainer.setOnClickListener(this);
        textureViewContainer.setOnClickListener(this);
        textureViewContainer.setOnTouchListener(this);
        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        state = STATE_IDLE;
    }

    /** Takes the data source, the screen mode (0 normal, 1 fullscreen) and the engine class (null: JZMediaSystem). */
    public void setUp(JZDataSource source, int screen, Class mediaInterface) {
        // A setUp right after leaving fullscreen comes from the list the player returned to: ignored.
        if (System.currentTimeMillis() - gobakFullscreenTime < 200) {
            return;
        }
        jzDataSource = source;
        mediaInterfaceClass = mediaInterface;
        onStateNormal();
        if (screen == SCREEN_FULLSCREEN) {
            setScreenFullscreen();
        } else if (screen == SCREEN_NORMAL) {
            setScreenNormal();
        } else {
            this.screen = SCREEN_TINY;
        }
    }

    public void setProgressChangedListener(ProgressChangedListener listener) {
        progressListener = listener;
    }

    // ---- playback ----

    /** Makes this the current player, builds the engine and the texture view, and prepares. */
    public void startVideo() {
        setCurrentJzvd(this);
        if (mediaInterface != null) {
            mediaInterface.release();
        }
        if (mediaInterfaceClass == null) {
            mediaInterface = new JZMediaSystem(this);
        } else {
            try {
                // The library's engine field is the abstract JZMediaInterface, so any engine class
                // can be passed; this stub casts to JZMediaSystem, so any other class gives a
                // ClassCastException, which is not a ReflectiveOperationException and so escapes
                // the catch below.
                mediaInterface = (JZMediaSystem) mediaInterfaceClass.getConstructor(Jzvd.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (textureView != null) {
            textureViewContainer.removeView(textureView);
        }
        textureView = new JZTextureView(getContext().getApplicationContext());
        textureView.setSurfaceTextureListener(mediaInterface);
        textureViewContainer.addView(textureView, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Activity activity = JZUtils.scanForActivity(getContext());
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        onStatePreparing();
    }

    void onPrepared() {
        if (state != STATE_PREPARING) {
            return;
        }
        mediaInterface.start();
        onStatePlaying();
    }

    void onStateNormal() {
        state = STATE_NORMAL;
        cancelProgressTimer();
        if (mediaInterface != null) {
            mediaInterface.release();
        }
    }

    void onStatePreparing() {
        state = STATE_PREPARING;
        resetProgressAndTime();
    }

    /** Seeks to the pending or saved position on the first start, then runs the progress timer. */
    public void onStatePlaying() {
        if (state == STATE_PREPARING) {
            if (seekToInAdvance != 0) {
                mediaInterface.seekTo(seekToInAdvance);
                seekToInAdvance = 0;
            } else {
                long position = JZUtils.getSavedProgress(getContext(), jzDataSource.getCurrentUrl());
                if (position != 0) {
                    mediaInterface.seekTo(position);
                }
            }
        }
        state = STATE_PLAYING;
        startProgressTimer();
    }

    /** The engine is paused by the caller. */
    public void onStatePause() {
        state = STATE_PAUSE;
        startProgressTimer();
    }

    void onStateError() {
        state = STATE_ERROR;
        cancelProgressTimer();
    }

    void onStateAutoComplete() {
        state = STATE_AUTO_COMPLETE;
        cancelProgressTimer();
        progressBar.setProgress(100);
        currentTimeTextView.setText(totalTimeTextView.getText());
    }

    /** From the engine: the player shows the error state and drops the engine. */
    public void onError(int what, int extra, String message) {
        onStateError();
        if (mediaInterface != null) {
            mediaInterface.release();
        }
    }

    /** The video played to its end. */
    public void onAutoCompletion() {
        cancelProgressTimer();
        dismissProgressDialog();
        dismissVolumeDialog();
        dismissBrightnessDialog();
        onStateAutoComplete();
        mediaInterface.release();
        Activity activity = JZUtils.scanForActivity(getContext());
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        JZUtils.saveProgress(getContext(), jzDataSource.getCurrentUrl(), 0);
        // A player that went fullscreen from a page goes back there at the end.
        if (screen == SCREEN_FULLSCREEN && !CONTAINER_LIST.isEmpty()) {
            gotoScreenNormal();
        }
    }

    /** Saves the position, stops the timers, drops the texture view and releases the engine. */
    public void reset() {
        if (state == STATE_PLAYING || state == STATE_PAUSE) {
            JZUtils.saveProgress(getContext(), jzDataSource.getCurrentUrl(), getCurrentPositionWhenPlaying());
        }
        cancelProgressTimer();
        dismissProgressDialog();
        dismissVolumeDialog();
        dismissBrightnessDialog();
        onStateNormal();
        textureViewContainer.removeAllViews();
        textureView = null;
        mAudioManager.abandonAudioFocus(null);
        Activity activity = JZUtils.scanForActivity(getContext());
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void resetProgressAndTime() {
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        currentTimeTextView.setText(JZUtils.stringForTime(0));
        totalTimeTextView.setText(JZUtils.stringForTime(0));
    }

    /** Percent played, position and duration in ms. */
    public void onProgress(int percent, long position, long duration) {
        if (!mTouchingProgressBar && percent != 0) {
            progressBar.setProgress(percent);
        }
        if (position != 0) {
            currentTimeTextView.setText(JZUtils.stringForTime(position));
        }
        totalTimeTextView.setText(JZUtils.stringForTime(duration));
    }

    /** Percent buffered. */
    public void setBufferProgress(int percent) {
        if (percent != 0) {
            progressBar.setSecondaryProgress(percent);
        }
    }

    public void cancelProgressTimer() {
        removeCallbacks(progressTask);
    }

    public void startProgressTimer() {
        cancelProgressTimer();
        post(progressTask);
    }

    public long getCurrentPositionWhenPlaying() {
        if ((state == STATE_PLAYING || state == STATE_PAUSE) && mediaInterface != null) {
            return mediaInterface.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        return mediaInterface == null ? 0 : mediaInterface.getDuration();
    }

    // ---- screens ----

    /** Moves the player from its parent onto the activity's decor view. */
    public void gotoScreenFullscreen() {
        ViewGroup parent = (ViewGroup) getParent();
        parent.removeView(this);
        cloneAJzvd(parent);
        CONTAINER_LIST.add(parent);
        ViewGroup decor = (ViewGroup) JZUtils.scanForActivity(getContext()).getWindow().getDecorView();
        decor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setScreenFullscreen();
        JZUtils.hideStatusBar(getContext());
        JZUtils.setRequestedOrientation(getContext(), FULLSCREEN_ORIENTATION);
        JZUtils.hideSystemUI(getContext());
    }

    /** Puts the player back into the parent it left for fullscreen. */
    public void gotoScreenNormal() {
        gobakFullscreenTime = System.currentTimeMillis();
        ViewGroup decor = (ViewGroup) JZUtils.scanForActivity(getContext()).getWindow().getDecorView();
        decor.removeView(this);
        CONTAINER_LIST.getLast().removeAllViews();
        CONTAINER_LIST.getLast().addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CONTAINER_LIST.pop();
        setScreenNormal();
        JZUtils.showStatusBar(getContext());
        JZUtils.setRequestedOrientation(getContext(), NORMAL_ORIENTATION);
        JZUtils.showSystemUI(getContext());
    }

    /** Keeps the place of the player in the parent it leaves: a blank view with its layout params. */
    public void cloneAJzvd(ViewGroup parent) {
        View placeholder = new View(getContext());
        placeholder.setId(getId());
        parent.addView(placeholder, getLayoutParams());
    }

    public void setScreenFullscreen() {
        screen = SCREEN_FULLSCREEN;
        fullscreenButton.setImageResource(R.drawable.jz_icon_fulldis);
    }

    public void setScreenNormal() {
        screen = SCREEN_NORMAL;
        fullscreenButton.setImageResource(R.drawable.jz_icon_full);
    }

    /** Leaves a fullscreen the player was started in (no parent to go back to): the player is removed and reset. */
    void clearFloatScreen() {
        JZUtils.showStatusBar(getContext());
        JZUtils.setRequestedOrientation(getContext(), NORMAL_ORIENTATION);
        JZUtils.showSystemUI(getContext());
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        reset();
        if (CURRENT_JZVD == this) {
            CURRENT_JZVD = null;
        }
    }

    /** The current player leaves fullscreen. */
    public static void backPress() {
        // In the library backPress returns a boolean that tells the activity whether the press was
        // used; this stub returns nothing, so a caller cannot tell whether to go on with its own
        // back handling.
        if (CURRENT_JZVD == null) {
            return;
        }
        if (!CONTAINER_LIST.isEmpty()) {
            CURRENT_JZVD.gotoScreenNormal();
        } else if (CURRENT_JZVD.screen != SCREEN_NORMAL) {
            CURRENT_JZVD.clearFloatScreen();
        }
    }

    public static void releaseAllVideos() {
        if (CURRENT_JZVD != null) {
            CURRENT_JZVD.reset();
            CURRENT_JZVD = null;
        }
        CONTAINER_LIST.clear();
    }

    public static void setCurrentJzvd(Jzvd jzvd) {
        if (CURRENT_JZVD != null && CURRENT_JZVD != jzvd) {
            CURRENT_JZVD.reset();
        }
        CURRENT_JZVD = jzvd;
    }

    /** 0 fits the picture in the view, 1 stretches it, 2 fills the view and crops. */
    public static void setVideoImageDisplayType(int type) {
        videoImageDisplayType = type;
        if (CURRENT_JZVD != null && CURRENT_JZVD.textureView != null) {
            CURRENT_JZVD.textureView.requestLayout();
        }
    }

    // ---- clicks, seek bar and gestures ----

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            if (jzDataSource == null || jzDataSource.urlsMap.isEmpty() || jzDataSource.getCurrentUrl() == null) {
                return;
            }
            if (state == STATE_NORMAL) {
                if (needsMobileDataCheck()) {
                    startVideoOnMobileData();
                    return;
                }
                startVideo();
            } else if (state == STATE_PLAYING) {
                mediaInterface.pause();
                onStatePause();
            } else if (state == STATE_PAUSE) {
                mediaInterface.start();
                onStatePlaying();
            } else if (state == STATE_AUTO_COMPLETE) {
                startVideo();
            }
        } else if (v == fullscreenButton) {
            if (state == STATE_AUTO_COMPLETE) {
                return;
            }
            if (screen == SCREEN_FULLSCREEN) {
                backPress();
            } else {
                gotoScreenFullscreen();
            }
        }
    }

    boolean needsMobileDataCheck() {
        String url = jzDataSource.getCurrentUrl().toString();
        return !url.startsWith("file") && !url.startsWith("/") && !JZUtils.isWifiConnected(getContext()) && !WIFI_TIP_DIALOG_SHOWED;
    }

    /** Asks before playing over mobile data unless that was allowed already. */
    public void startVideoOnMobileData() {
        if (WIFI_TIP_DIALOG_SHOWED) {
            startVideo();
        } else {
            showWifiDialog();
        }
    }

    /** The mobile-data dialog: going on allows mobile data for the session and starts the video. */
    public void showWifiDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage("您当前正在使用移动网络，继续播放将消耗流量")
                .setPositiveButton("继续播放", (dialog, which) -> {
                    dialog.dismiss();
                    WIFI_TIP_DIALOG_SHOWED = true;
                    if (state == STATE_PAUSE) {
                        mediaInterface.start();
                        onStatePlaying();
                    } else {
                        startVideo();
                    }
                })
                .setNegativeButton("停止播放", (dialog, which) -> {
                    dialog.dismiss();
                    if (screen == SCREEN_FULLSCREEN) {
                        backPress();
                    }
                })
                .create().show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        cancelProgressTimer();
        ViewParent parent = getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
            parent = parent.getParent();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ViewParent parent = getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
            parent = parent.getParent();
        }
        if (state != STATE_PLAYING && state != STATE_PAUSE) {
            return;
        }
        startProgressTimer();
        mediaInterface.seekTo(seekBar.getProgress() * getDuration() / 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            currentTimeTextView.setText(JZUtils.stringForTime(progress * getDuration() / 100));
        }
    }

    /** On the video surface: horizontal drags seek, vertical drags set brightness (left) or volume (right). */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v != textureViewContainer) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchingProgressBar = true;
                mDownX = x;
                mDownY = y;
                mChangeVolume = false;
                mChangePosition = false;
                mChangeBrightness = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float deltaX = x - mDownX;
                float deltaY = y - mDownY;
                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);
                if (screen == SCREEN_FULLSCREEN && !mChangePosition && !mChangeVolume && !mChangeBrightness && (absDeltaX > THRESHOLD || absDeltaY > THRESHOLD)) {
                    cancelProgressTimer();
                    if (absDeltaX >= THRESHOLD) {
                        if (state != STATE_ERROR) {
                            mChangePosition = true;
                            mGestureDownPosition = getCurrentPositionWhenPlaying();
                        }
                    } else if (mDownX < mScreenWidth * 0.5f) {
                        mChangeBrightness = true;
                        float brightness = JZUtils.getWindow(getContext()).getAttributes().screenBrightness;
                        if (brightness < 0) {
                            try {
                                mGestureDownBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                            } catch (Settings.SettingNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mGestureDownBrightness = brightness * 255;
                        }
                    } else {
                        mChangeVolume = true;
                        mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                }
                if (mChangePosition) {
                    long duration = getDuration();
                    mSeekTimePosition = (long) (mGestureDownPosition + deltaX * duration / mScreenWidth);
                    if (mSeekTimePosition > duration) {
                        mSeekTimePosition = duration;
                    } else if (mSeekTimePosition < 0) {
                        mSeekTimePosition = 0;
                    }
                    showProgressDialog(deltaX, JZUtils.stringForTime(mSeekTimePosition), mSeekTimePosition, JZUtils.stringForTime(duration), duration);
                }
                if (mChangeVolume) {
                    float upDelta = -deltaY;
                    int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int deltaV = (int) (max * upDelta * 3 / mScreenHeight);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mGestureDownVolume + deltaV, 0);
                    showVolumeDialog((int) (mGestureDownVolume * 100 / max + upDelta * 3 * 100 / mScreenHeight));
                }
                if (mChangeBrightness) {
                    float upDelta = -deltaY;
                    int change = (int) (upDelta * 255 * 3 / mScreenHeight);
                    WindowManager.LayoutParams params = JZUtils.getWindow(getContext()).getAttributes();
                    float level = (mGestureDownBrightness + change) / 255;
                    params.screenBrightness = level >= 1 ? 1 : (level <= 0 ? 0.01f : level);
                    JZUtils.getWindow(getContext()).setAttributes(params);
                    showBrightnessDialog((int) (mGestureDownBrightness * 100 / 255 + upDelta * 3 * 100 / mScreenHeight));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                mTouchingProgressBar = false;
                dismissProgressDialog();
                dismissVolumeDialog();
                dismissBrightnessDialog();
                if (mChangePosition && mediaInterface != null) {
                    mediaInterface.seekTo(mSeekTimePosition);
                    long duration = getDuration();
                    progressBar.setProgress((int) (mSeekTimePosition * 100 / (duration == 0 ? 1 : duration)));
                }
                startProgressTimer();
                break;
        }
        return false;
    }

    // ---- gesture dialogs (one text overlay in the middle of the player) ----

    /** The seek target while dragging. */
    public void showProgressDialog(float deltaX, String seekTime, long seekTimePosition, String totalTime, long totalTimeDuration) {
        // In the library these show and dismiss methods are empty in Jzvd and JzvdStd overrides
        // them with dialogs; this stub shows one shared text overlay instead and ignores deltaX
        // and both millisecond values.
        showInfo(INFO_PROGRESS, seekTime + " / " + totalTime);
    }

    public void dismissProgressDialog() {
        hideInfo(INFO_PROGRESS);
    }

    public void showVolumeDialog(int volumePercent) {
        showInfo(INFO_VOLUME, "音量 " + Math.max(0, Math.min(100, volumePercent)) + "%");
    }

    public void dismissVolumeDialog() {
        hideInfo(INFO_VOLUME);
    }

    public void showBrightnessDialog(int brightnessPercent) {
        showInfo(INFO_BRIGHTNESS, "亮度 " + Math.max(0, Math.min(100, brightnessPercent)) + "%");
    }

    public void dismissBrightnessDialog() {
        hideInfo(INFO_BRIGHTNESS);
    }

    private void showInfo(int kind, String text) {
        if (infoView == null) {
            infoView = new TextView(getContext());
            infoView.setTextColor(0xFFFFFFFF);
            infoView.setBackgroundColor(0x99000000);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            infoView.setPadding(padding, padding / 2, padding, padding / 2);
            addView(infoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        infoKind = kind;
        infoView.setText(text);
        infoView.setVisibility(VISIBLE);
        infoView.bringToFront();
    }

    private void hideInfo(int kind) {
        if (infoView != null && infoKind == kind) {
            infoView.setVisibility(GONE);
        }
    }

    // ---- controls ----

    /** For the top bar, bottom bar and start button (JzvdStd adds its own views). */
    public void setAllControlsVisiblity(int topCon, int bottomCon, int startBtn, int loadingPro, int posterImg,
                  int bottomPro, int retryLayout) {
        topContainer.setVisibility(topCon);
        bottomContainer.setVisibility(bottomCon);
        startButton.setVisibility(startBtn);
    }

    /** The start button for the state. */
    public void updateStartImage() {
        if (state == STATE_PLAYING) {
            startButton.setVisibility(VISIBLE);
            startButton.setImageResource(R.drawable.jz_icon_stop);
        } else if (state == STATE_ERROR) {
            startButton.setVisibility(INVISIBLE);
        } else if (state == STATE_AUTO_COMPLETE) {
            startButton.setVisibility(VISIBLE);
            startButton.setImageResource(R.drawable.jz_icon_refresh_bg);
        } else {
            startButton.setImageResource(R.drawable.jz_icon_start_bg);
        }
    }
}
