// Stand-in for cn.jzvd.JZMediaSystem, the media engine of the cn.jzvd video player: plays the player's data source
// through android.media.MediaPlayer on the player's JZTextureView and reports back to the player.
package cn.jzvd;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class JZMediaSystem implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener {
    protected final Jzvd jzvd;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    /**
     * Kept per engine here, whereas the library's JZMediaInterface keeps the saved surface in a
     * static SAVED_SURFACE shared by all players.
     */
    private SurfaceTexture savedSurface;
    private Surface surface;

    public JZMediaSystem(Jzvd jzvd) {
        this.jzvd = jzvd;
    }

    /**
     * Creates and prepares the player on the calling thread and calls the Jzvd back directly,
     * whereas the library's JZMediaSystem does this on its own HandlerThread and posts its
     * callbacks to the main thread.
     */
    private void prepare() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        surface = new Surface(savedSurface);
        mediaPlayer.setSurface(surface);
        try {
            mediaPlayer.setDataSource(jzvd.getContext(), Uri.parse(jzvd.jzDataSource.getCurrentUrl().toString()));
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            jzvd.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, String.valueOf(e));
        }
    }

    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(long time) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo((int) time);
        }
    }

    /** Changes the playback speed; false when the engine cannot (not prepared, or before API 23). */
    public boolean setSpeed(float speed) {
        // The library's setSpeed returns nothing, while this one reports whether the change was
        // made.
        if (mediaPlayer == null || !prepared || Build.VERSION.SDK_INT < 23) {
            return false;
        }
        try {
            // Only the speed is set in the params, so the pitch and the other settings stay as they are.
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    public long getCurrentPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    long getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (savedSurface != null) {
            savedSurface.release();
            savedSurface = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The first surface starts the playback; a texture view re-attached after a screen change gets the
        // surface the video is already drawn on.
        if (savedSurface == null) {
            savedSurface = surfaceTexture;
            prepare();
        } else if (jzvd.textureView != null) {
            jzvd.textureView.setSurfaceTexture(savedSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Kept for the next texture view (fullscreen switch); released with the engine.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        jzvd.onPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        jzvd.onAutoCompletion();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        jzvd.setBufferProgress(percent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        jzvd.onError(what, extra, "what=" + what + " extra=" + extra);
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (jzvd.textureView != null) {
            jzvd.textureView.setVideoSize(width, height);
        }
    }
}
