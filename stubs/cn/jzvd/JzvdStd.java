// Stand-in for cn.jzvd.JzvdStd, the shrunk standard player view of the cn.jzvd video player: Jzvd plus poster,
// loading and bottom progress bars, back button, retry and replay views, the control bars that show and hide
// with the state, and the timer that hides the controls again.
package cn.jzvd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tormetra.ebrowser.R;

import java.util.Timer;
import java.util.TimerTask;

public class JzvdStd extends Jzvd {
    /** Timer that hides the controls a while after they were shown. */
    public static Timer ܢ;
    protected u13b2_2 㝘;
    /** Poster shown before playback. */
    public ImageView ᯄ;
    /** Thin progress bar shown while the controls are hidden. */
    public ProgressBar ล;
    public ProgressBar ἶ;
    public ImageView ᾗ;
    /** Retry button: starts the video again. */
    public TextView 㰡;
    public LinearLayout 㿁;
    public TextView 䇅;
    /** Clarity chooser; not built by this player (one url per source), so it stays null. */
    public PopupWindow 䉽;
    private TextView titleTextView;

    /** Hides the controls (㦂()) when it runs. */
    public class u13b2_2 extends TimerTask {
        @Override
        public void run() {
            㦂();
        }
    }

    public JzvdStd(Context context) {
        super(context);
    }

    public JzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.jz_layout_player;
    }

    @Override
    public void শ(Context context) {
        super.শ(context);
        ᯄ = findViewById(R.id.thumb);
        ล = findViewById(R.id.bottom_progress);
        ἶ = findViewById(R.id.loading);
        ᾗ = findViewById(R.id.back);
        㰡 = findViewById(R.id.retry_btn);
        㿁 = findViewById(R.id.retry_layout);
        䇅 = findViewById(R.id.replay_text);
        titleTextView = findViewById(R.id.title);
        ᯄ.setOnClickListener(this);
        ᾗ.setOnClickListener(this);
        㰡.setOnClickListener(this);
        䒱.setOnTouchListener(this);
    }

    @Override
    public void 䄮(u3eff source, int screen, Class mediaInterface) {
        super.䄮(source, screen, mediaInterface);
        titleTextView.setText(source.㒄);
    }

    @Override
    void onStateNormal() {
        super.onStateNormal();
        ล();
    }

    @Override
    void onStatePreparing() {
        super.onStatePreparing();
        㝘(INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE);
    }

    @Override
    public void ᝄ() {
        super.ᝄ();
        ܢ();
    }

    @Override
    public void 䒱() {
        super.䒱();
        㮃();
        ڦ();
    }

    @Override
    void onStateError() {
        super.onStateError();
        㝘(INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE);
        Ⱉ();
    }

    @Override
    void onStateAutoComplete() {
        super.onStateAutoComplete();
        㝘(VISIBLE, INVISIBLE, VISIBLE, INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE);
        Ⱉ();
        ล.setProgress(100);
    }

    @Override
    public void ᢘ() {
        super.ᢘ();
        ڦ();
        if (䉽 != null) {
            䉽.dismiss();
        }
    }

    @Override
    public void ᯄ() {
        super.ᯄ();
        ล.setProgress(0);
        ล.setSecondaryProgress(0);
    }

    @Override
    public void ᵍ(int percent, long position, long duration) {
        super.ᵍ(percent, position, duration);
        if (percent != 0) {
            ล.setProgress(percent);
        }
    }

    @Override
    public void Ꮂ(int percent) {
        super.Ꮂ(percent);
        if (percent != 0) {
            ล.setSecondaryProgress(percent);
        }
    }

    @Override
    public void 㩔() {
        super.㩔();
        ᾗ.setVisibility(VISIBLE);
    }

    @Override
    public void 㸽() {
        super.㸽();
        ᾗ.setVisibility(GONE);
    }

    // ---- controls for each state ----

    @Override
    public void 㝘(int topContainer, int bottomContainer, int startButton, int loadingProgressBar, int posterImageView,
                  int bottomProgressBar, int retryLayout) {
        super.㝘(topContainer, bottomContainer, startButton, loadingProgressBar, posterImageView, bottomProgressBar,
                retryLayout);
        ἶ.setVisibility(loadingProgressBar);
        ᯄ.setVisibility(posterImageView);
        ล.setVisibility(bottomProgressBar);
        㿁.setVisibility(retryLayout);
    }

    @Override
    public void Ⱉ() {
        super.Ⱉ();
        䇅.setVisibility(㓮 == STATE_AUTO_COMPLETE ? VISIBLE : GONE);
    }

    /** changeUiToNormal. */
    public void ล() {
        㝘(VISIBLE, INVISIBLE, VISIBLE, INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE);
        Ⱉ();
    }

    /** changeUiToPlayingShow. */
    public void ኙ() {
        㝘(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
        Ⱉ();
    }

    /** changeUiToPlayingClear. */
    public void ܢ() {
        㝘(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE);
    }

    /** changeUiToPauseShow. */
    public void 㮃() {
        㝘(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
        Ⱉ();
    }

    /** changeUiToPauseClear. */
    public void 㲓() {
        㝘(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE);
    }

    /** onClickUiToggle: a tap on the video shows or hides the controls. */
    public void 㢻() {
        if (progressListener != null && progressListener.isLockedFullscreen()) {
            return;
        }
        if (㓮 == STATE_PLAYING) {
            if (㦂.getVisibility() == VISIBLE) {
                ܢ();
            } else {
                ኙ();
            }
        } else if (㓮 == STATE_PAUSE) {
            if (㦂.getVisibility() == VISIBLE) {
                㲓();
            } else {
                㮃();
            }
        }
        if (progressListener != null && 㦂.getVisibility() == VISIBLE) {
            progressListener.onControlsShown();
        }
    }

    /** dissmissControlView: hides the bars and the start button (runs from the timer thread). */
    public void 㦂() {
        if (㓮 != STATE_NORMAL && 㓮 != STATE_ERROR && 㓮 != STATE_AUTO_COMPLETE) {
            post(() -> {
                㦂.setVisibility(INVISIBLE);
                㢻.setVisibility(INVISIBLE);
                ก.setVisibility(INVISIBLE);
                if (䉽 != null) {
                    䉽.dismiss();
                }
                if (Ⴣ != SCREEN_TINY) {
                    ล.setVisibility(VISIBLE);
                }
            });
        }
    }

    /** startDismissControlViewTimer. */
    public void 㹠() {
        ڦ();
        ܢ = new Timer();
        㝘 = new u13b2_2();
        ܢ.schedule(㝘, 2500);
    }

    /** cancelDismissControlViewTimer. */
    public void ڦ() {
        if (ܢ != null) {
            ܢ.cancel();
        }
        if (㝘 != null) {
            㝘.cancel();
        }
    }

    // ---- input ----

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == ᯄ) {
            if (㓮 == STATE_NORMAL) {
                ก.performClick();
            }
        } else if (v == textureViewContainer) {
            㹠();
        } else if (v == ᾗ) {
            ᶪ();
        } else if (v == 㰡) {
            if (ᣓ == null || ᣓ.Ꮂ.isEmpty() || ᣓ.㒄() == null) {
                return;
            }
            if (needsMobileDataCheck()) {
                Ⴏ();
                return;
            }
            Ả();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);
        if (v == textureViewContainer) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                㹠();
                if (Ả) {
                    long duration = getDuration();
                    ล.setProgress((int) (ᴨ * 100 / (duration == 0 ? 1 : duration)));
                }
                if (!Ả && !ण && !㠡) {
                    㢻();
                }
            }
        } else if (v == 䒱) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ڦ();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                㹠();
            }
        }
        return false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);
        ڦ();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        㹠();
    }
}
