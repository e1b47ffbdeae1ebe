// Stand-in for cn.jzvd.Jzvd, the shrunk base view of the cn.jzvd video player. It keeps the player state
// (㓮) and screen mode (Ⴣ), plays the data source through its media engine (u37b5) on a JZTextureView, and
// calls the overridable hooks (state changes, progress, screen switches, gestures) as playback goes.
// Both name sets the app uses are served: ᣓ/jzDataSource, 䄮/setUp, 㜄/releaseAllVideos, 㩔/textureView.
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
    static final int STATE_IDLE = -1;
    static final int STATE_NORMAL = 0;
    static final int STATE_PREPARING = 1;
    static final int STATE_PLAYING = 4;
    static final int STATE_PAUSE = 5;
    static final int STATE_AUTO_COMPLETE = 6;
    static final int STATE_ERROR = 7;
    static final int SCREEN_NORMAL = 0;
    static final int SCREEN_FULLSCREEN = 1;
    static final int SCREEN_TINY = 2;
    static final int THRESHOLD = 80;
    private static final int INFO_PROGRESS = 1;
    private static final int INFO_VOLUME = 2;
    private static final int INFO_BRIGHTNESS = 3;

    /** The player in use. */
    public static Jzvd Ꮂ;
    /** Orientation requested in fullscreen. */
    public static int ᜇ = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    /** Orientation requested back in the normal screen. */
    public static int 䂆 = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /** Parents the players left for fullscreen; the last one takes the player back. */
    public static LinkedList<ViewGroup> 㒄 = new LinkedList<>();
    /** State kept while the page is in the background. */
    public static int 㧯 = 0;
    /** Playing over mobile data was allowed once. */
    public static boolean 㥰 = false;
    /** The player saves playback positions itself (read back by ue01.Ꮂ). */
    public static boolean 䎼 = true;
    static int videoImageDisplayType = 0;

    public int 㓮 = STATE_IDLE;
    public int Ⴣ = -1;
    public u3eff ᣓ;
    public JZDataSource jzDataSource;
    public u37b5 ᚚ;
    public JZTextureView 㩔;
    public JZTextureView textureView;
    public ImageView ก;
    public SeekBar 䒱;
    public ImageView ᝄ;
    public ViewGroup 㢻;
    public ViewGroup 㦂;
    /** Position to seek to once the next playback starts. */
    public long 㞵;
    /** When the player last came back from fullscreen. */
    protected long 㒉;
    protected int 㫁;
    protected int ᆚ;
    protected AudioManager 䄮;
    protected boolean ㅀ;
    protected float ቍ;
    protected float Ⴏ;
    protected boolean ण;
    protected boolean Ả;
    protected boolean 㠡;
    protected long ڦ;
    protected int 䏥;
    protected float ጴ;
    protected long ᴨ;
    ViewGroup textureViewContainer;
    TextView currentTimeTextView;
    TextView totalTimeTextView;
    Class mediaInterfaceClass;
    u44b1 progressListener;
    private TextView infoView;
    private int infoKind;
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (㓮 == STATE_PLAYING || 㓮 == STATE_PAUSE) {
                long position = getCurrentPositionWhenPlaying();
                long duration = getDuration();
                int progress = (int) (position * 100 / (duration == 0 ? 1 : duration));
                ᵍ(progress, position, duration);
            }
            postDelayed(this, 300);
        }
    };

    public Jzvd(Context context) {
        super(context);
        শ(context);
    }

    public Jzvd(Context context, AttributeSet attrs) {
        super(context, attrs);
        শ(context);
    }

    public abstract int getLayoutId();

    /** Inflates getLayoutId() into the player and finds the views it drives. */
    public void শ(Context context) {
        View.inflate(context, getLayoutId(), this);
        ก = findViewById(R.id.start);
        ᝄ = findViewById(R.id.fullscreen);
        䒱 = findViewById(R.id.bottom_seek_progress);
        currentTimeTextView = findViewById(R.id.current);
        totalTimeTextView = findViewById(R.id.total);
        㦂 = findViewById(R.id.layout_bottom);
        㢻 = findViewById(R.id.layout_top);
        textureViewContainer = findViewById(R.id.surface_container);
        ก.setOnClickListener(this);
        ᝄ.setOnClickListener(this);
        䒱.setOnSeekBarChangeListener(this);
        㦂.setOnClickListener(this);
        textureViewContainer.setOnClickListener(this);
        textureViewContainer.setOnTouchListener(this);
        㫁 = context.getResources().getDisplayMetrics().widthPixels;
        ᆚ = context.getResources().getDisplayMetrics().heightPixels;
        䄮 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        㓮 = STATE_IDLE;
    }

    /** setUp: takes the data source, the screen mode (0 normal, 1 fullscreen) and the engine class (null: u37b5). */
    public void 䄮(u3eff source, int screen, Class mediaInterface) {
        // A setUp right after leaving fullscreen comes from the list the player returned to: ignored.
        if (System.currentTimeMillis() - 㒉 < 200) {
            return;
        }
        ᣓ = source;
        jzDataSource = (JZDataSource) source;
        mediaInterfaceClass = mediaInterface;
        onStateNormal();
        if (screen == SCREEN_FULLSCREEN) {
            㩔();
        } else if (screen == SCREEN_NORMAL) {
            㸽();
        } else {
            Ⴣ = SCREEN_TINY;
        }
    }

    public void setUp(JZDataSource source, int screen, Class mediaInterface) {
        䄮(source, screen, mediaInterface);
    }

    public void setProgressChangedListener(u44b1 listener) {
        progressListener = listener;
    }

    // ---- playback ----

    /** startVideo: makes this the current player, builds the engine and the texture view, and prepares. */
    public void Ả() {
        setCurrentJzvd(this);
        if (ᚚ != null) {
            ᚚ.release();
        }
        if (mediaInterfaceClass == null) {
            ᚚ = new u37b5(this);
        } else {
            try {
                ᚚ = (u37b5) mediaInterfaceClass.getConstructor(Jzvd.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (㩔 != null) {
            textureViewContainer.removeView(㩔);
        }
        㩔 = textureView = new JZTextureView(getContext().getApplicationContext());
        㩔.setSurfaceTextureListener(ᚚ);
        textureViewContainer.addView(㩔, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        䄮.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Activity activity = ue01.㥰(getContext());
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        onStatePreparing();
    }

    void onPrepared() {
        if (㓮 != STATE_PREPARING) {
            return;
        }
        ᚚ.start();
        ᝄ();
    }

    void onStateNormal() {
        㓮 = STATE_NORMAL;
        ᜇ();
        if (ᚚ != null) {
            ᚚ.release();
        }
    }

    void onStatePreparing() {
        㓮 = STATE_PREPARING;
        ᯄ();
    }

    /** onStatePlaying: seeks to the pending or saved position on the first start, then runs the progress timer. */
    public void ᝄ() {
        if (㓮 == STATE_PREPARING) {
            if (㞵 != 0) {
                ᚚ.seekTo(㞵);
                㞵 = 0;
            } else {
                long position = ue01.Ꮂ(getContext(), ᣓ.㒄());
                if (position != 0) {
                    ᚚ.seekTo(position);
                }
            }
        }
        㓮 = STATE_PLAYING;
        ण();
    }

    /** onStatePause (the engine is paused by the caller). */
    public void 䒱() {
        㓮 = STATE_PAUSE;
        ण();
    }

    void onStateError() {
        㓮 = STATE_ERROR;
        ᜇ();
    }

    void onStateAutoComplete() {
        㓮 = STATE_AUTO_COMPLETE;
        ᜇ();
        䒱.setProgress(100);
        currentTimeTextView.setText(totalTimeTextView.getText());
    }

    /** onError from the engine: the player shows the error state and drops the engine. */
    public void 㶲(int what, int extra, String message) {
        onStateError();
        if (ᚚ != null) {
            ᚚ.release();
        }
    }

    /** onAutoCompletion: the video played to its end. */
    public void 㻿() {
        ᜇ();
        㣼();
        㧯();
        㠗();
        onStateAutoComplete();
        ᚚ.release();
        Activity activity = ue01.㥰(getContext());
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        ue01.saveProgress(getContext(), ᣓ.㒄(), 0);
        // A player that went fullscreen from a page goes back there at the end.
        if (Ⴣ == SCREEN_FULLSCREEN && !㒄.isEmpty()) {
            ᣓ();
        }
    }

    /** reset: saves the position, stops the timers, drops the texture view and releases the engine. */
    public void ᢘ() {
        if (㓮 == STATE_PLAYING || 㓮 == STATE_PAUSE) {
            ue01.saveProgress(getContext(), ᣓ.㒄(), getCurrentPositionWhenPlaying());
        }
        ᜇ();
        㣼();
        㧯();
        㠗();
        onStateNormal();
        textureViewContainer.removeAllViews();
        㩔 = textureView = null;
        䄮.abandonAudioFocus(null);
        Activity activity = ue01.㥰(getContext());
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** resetProgressAndTime. */
    public void ᯄ() {
        䒱.setProgress(0);
        䒱.setSecondaryProgress(0);
        currentTimeTextView.setText(ue01.㛅(0));
        totalTimeTextView.setText(ue01.㛅(0));
    }

    /** onProgress: percent played, position and duration in ms. */
    public void ᵍ(int percent, long position, long duration) {
        if (!ㅀ && percent != 0) {
            䒱.setProgress(percent);
        }
        if (position != 0) {
            currentTimeTextView.setText(ue01.㛅(position));
        }
        totalTimeTextView.setText(ue01.㛅(duration));
    }

    /** setBufferProgress: percent buffered. */
    public void Ꮂ(int percent) {
        if (percent != 0) {
            䒱.setSecondaryProgress(percent);
        }
    }

    /** cancelProgressTimer. */
    public void ᜇ() {
        removeCallbacks(progressTask);
    }

    /** startProgressTimer. */
    public void ण() {
        ᜇ();
        post(progressTask);
    }

    public long getCurrentPositionWhenPlaying() {
        if ((㓮 == STATE_PLAYING || 㓮 == STATE_PAUSE) && ᚚ != null) {
            return ᚚ.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        return ᚚ == null ? 0 : ᚚ.getDuration();
    }

    // ---- screens ----

    /** gotoFullscreen: moves the player from its parent onto the activity's decor view. */
    public void Ⴣ() {
        ViewGroup parent = (ViewGroup) getParent();
        parent.removeView(this);
        㥰(parent);
        㒄.add(parent);
        ViewGroup decor = (ViewGroup) ue01.㥰(getContext()).getWindow().getDecorView();
        decor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        㩔();
        ue01.ᶪ(getContext());
        ue01.㠗(getContext(), ᜇ);
        ue01.hideSystemUI(getContext());
    }

    /** gotoNormalScreen: puts the player back into the parent it left for fullscreen. */
    public void ᣓ() {
        㒉 = System.currentTimeMillis();
        ViewGroup decor = (ViewGroup) ue01.㥰(getContext()).getWindow().getDecorView();
        decor.removeView(this);
        㒄.getLast().removeAllViews();
        㒄.getLast().addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        㒄.pop();
        㸽();
        ue01.㣼(getContext());
        ue01.㠗(getContext(), 䂆);
        ue01.㧯(getContext());
    }

    /** Keeps the place of the player in the parent it leaves: a blank view with its layout params. */
    public void 㥰(ViewGroup parent) {
        View placeholder = new View(getContext());
        placeholder.setId(getId());
        parent.addView(placeholder, getLayoutParams());
    }

    /** setScreenFullscreen. */
    public void 㩔() {
        Ⴣ = SCREEN_FULLSCREEN;
        ᝄ.setImageResource(R.drawable.jz_icon_fulldis);
    }

    /** setScreenNormal. */
    public void 㸽() {
        Ⴣ = SCREEN_NORMAL;
        ᝄ.setImageResource(R.drawable.jz_icon_full);
    }

    /** Leaves a fullscreen the player was started in (no parent to go back to): the player is removed and reset. */
    void clearFloatScreen() {
        ue01.㣼(getContext());
        ue01.㠗(getContext(), 䂆);
        ue01.㧯(getContext());
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        ᢘ();
        if (Ꮂ == this) {
            Ꮂ = null;
        }
    }

    /** backPress: the current player leaves fullscreen. */
    public static void ᶪ() {
        if (Ꮂ == null) {
            return;
        }
        if (!㒄.isEmpty()) {
            Ꮂ.ᣓ();
        } else if (Ꮂ.Ⴣ != SCREEN_NORMAL) {
            Ꮂ.clearFloatScreen();
        }
    }

    /** releaseAllVideos. */
    public static void 㜄() {
        if (Ꮂ != null) {
            Ꮂ.ᢘ();
            Ꮂ = null;
        }
        㒄.clear();
    }

    public static void releaseAllVideos() {
        㜄();
    }

    public static void setCurrentJzvd(Jzvd jzvd) {
        if (Ꮂ != null && Ꮂ != jzvd) {
            Ꮂ.ᢘ();
        }
        Ꮂ = jzvd;
    }

    /** 0 fits the picture in the view, 1 stretches it, 2 fills the view and crops. */
    public static void setVideoImageDisplayType(int type) {
        videoImageDisplayType = type;
        if (Ꮂ != null && Ꮂ.㩔 != null) {
            Ꮂ.㩔.requestLayout();
        }
    }

    // ---- clicks, seek bar and gestures ----

    @Override
    public void onClick(View v) {
        if (v == ก) {
            if (ᣓ == null || ᣓ.Ꮂ.isEmpty() || ᣓ.㒄() == null) {
                return;
            }
            if (㓮 == STATE_NORMAL) {
                if (needsMobileDataCheck()) {
                    Ⴏ();
                    return;
                }
                Ả();
            } else if (㓮 == STATE_PLAYING) {
                ᚚ.pause();
                䒱();
            } else if (㓮 == STATE_PAUSE) {
                ᚚ.start();
                ᝄ();
            } else if (㓮 == STATE_AUTO_COMPLETE) {
                Ả();
            }
        } else if (v == ᝄ) {
            if (㓮 == STATE_AUTO_COMPLETE) {
                return;
            }
            if (Ⴣ == SCREEN_FULLSCREEN) {
                ᶪ();
            } else {
                Ⴣ();
            }
        }
    }

    boolean needsMobileDataCheck() {
        String url = ᣓ.㒄().toString();
        return !url.startsWith("file") && !url.startsWith("/") && !ue01.䂆(getContext()) && !㥰;
    }

    /** Asks before playing over mobile data unless that was allowed already. */
    public void Ⴏ() {
        if (㥰) {
            Ả();
        } else {
            㞵();
        }
    }

    /** The mobile-data dialog: going on allows mobile data for the session and starts the video. */
    public void 㞵() {
        new AlertDialog.Builder(getContext())
                .setMessage("您当前正在使用移动网络，继续播放将消耗流量")
                .setPositiveButton("继续播放", (dialog, which) -> {
                    dialog.dismiss();
                    㥰 = true;
                    if (㓮 == STATE_PAUSE) {
                        ᚚ.start();
                        ᝄ();
                    } else {
                        Ả();
                    }
                })
                .setNegativeButton("停止播放", (dialog, which) -> {
                    dialog.dismiss();
                    if (Ⴣ == SCREEN_FULLSCREEN) {
                        ᶪ();
                    }
                })
                .create().show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        ᜇ();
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
        if (㓮 != STATE_PLAYING && 㓮 != STATE_PAUSE) {
            return;
        }
        ण();
        ᚚ.seekTo(seekBar.getProgress() * getDuration() / 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            currentTimeTextView.setText(ue01.㛅(progress * getDuration() / 100));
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
                ㅀ = true;
                ቍ = x;
                Ⴏ = y;
                ण = false;
                Ả = false;
                㠡 = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float deltaX = x - ቍ;
                float deltaY = y - Ⴏ;
                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);
                if (Ⴣ == SCREEN_FULLSCREEN && !Ả && !ण && !㠡 && (absDeltaX > THRESHOLD || absDeltaY > THRESHOLD)) {
                    ᜇ();
                    if (absDeltaX >= THRESHOLD) {
                        if (㓮 != STATE_ERROR) {
                            Ả = true;
                            ڦ = getCurrentPositionWhenPlaying();
                        }
                    } else if (ቍ < 㫁 * 0.5f) {
                        㠡 = true;
                        float brightness = ue01.㒄(getContext()).getAttributes().screenBrightness;
                        if (brightness < 0) {
                            try {
                                ጴ = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                            } catch (Settings.SettingNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ጴ = brightness * 255;
                        }
                    } else {
                        ण = true;
                        䏥 = 䄮.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                }
                if (Ả) {
                    long duration = getDuration();
                    ᴨ = (long) (ڦ + deltaX * duration / 㫁);
                    if (ᴨ > duration) {
                        ᴨ = duration;
                    } else if (ᴨ < 0) {
                        ᴨ = 0;
                    }
                    ㅀ(deltaX, ue01.㛅(ᴨ), ᴨ, ue01.㛅(duration), duration);
                }
                if (ण) {
                    float upDelta = -deltaY;
                    int max = 䄮.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int deltaV = (int) (max * upDelta * 3 / ᆚ);
                    䄮.setStreamVolume(AudioManager.STREAM_MUSIC, 䏥 + deltaV, 0);
                    䏥((int) (䏥 * 100 / max + upDelta * 3 * 100 / ᆚ));
                }
                if (㠡) {
                    float upDelta = -deltaY;
                    int change = (int) (upDelta * 255 * 3 / ᆚ);
                    WindowManager.LayoutParams params = ue01.㒄(getContext()).getAttributes();
                    float level = (ጴ + change) / 255;
                    params.screenBrightness = level >= 1 ? 1 : (level <= 0 ? 0.01f : level);
                    ue01.㒄(getContext()).setAttributes(params);
                    䑸((int) (ጴ * 100 / 255 + upDelta * 3 * 100 / ᆚ));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                ㅀ = false;
                㣼();
                㧯();
                㠗();
                if (Ả && ᚚ != null) {
                    ᚚ.seekTo(ᴨ);
                    long duration = getDuration();
                    䒱.setProgress((int) (ᴨ * 100 / (duration == 0 ? 1 : duration)));
                }
                ण();
                break;
        }
        return false;
    }

    // ---- gesture dialogs (one text overlay in the middle of the player) ----

    /** showProgressDialog: the seek target while dragging. */
    public void ㅀ(float deltaX, String seekTime, long seekTimePosition, String totalTime, long totalTimeDuration) {
        showInfo(INFO_PROGRESS, seekTime + " / " + totalTime);
    }

    /** dismissProgressDialog. */
    public void 㣼() {
        hideInfo(INFO_PROGRESS);
    }

    /** showVolumeDialog. */
    public void 䏥(int volumePercent) {
        showInfo(INFO_VOLUME, "音量 " + Math.max(0, Math.min(100, volumePercent)) + "%");
    }

    /** dismissVolumeDialog. */
    public void 㧯() {
        hideInfo(INFO_VOLUME);
    }

    /** showBrightnessDialog. */
    public void 䑸(int brightnessPercent) {
        showInfo(INFO_BRIGHTNESS, "亮度 " + Math.max(0, Math.min(100, brightnessPercent)) + "%");
    }

    /** dismissBrightnessDialog. */
    public void 㠗() {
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

    /** setAllControlsVisiblity for the top bar, bottom bar and start button (JzvdStd adds its own views). */
    public void 㝘(int topContainer, int bottomContainer, int startButton, int loadingProgressBar, int posterImageView,
                  int bottomProgressBar, int retryLayout) {
        㢻.setVisibility(topContainer);
        㦂.setVisibility(bottomContainer);
        ก.setVisibility(startButton);
    }

    /** updateStartImage for the state. */
    public void Ⱉ() {
        if (㓮 == STATE_PLAYING) {
            ก.setVisibility(VISIBLE);
            ก.setImageResource(R.drawable.jz_icon_stop);
        } else if (㓮 == STATE_ERROR) {
            ก.setVisibility(INVISIBLE);
        } else if (㓮 == STATE_AUTO_COMPLETE) {
            ก.setVisibility(VISIBLE);
            ก.setImageResource(R.drawable.jz_icon_refresh_bg);
        } else {
            ก.setImageResource(R.drawable.jz_icon_start_bg);
        }
    }
}
