// Stand-in for cn.jzvd.ProgressChangedListener, the listener a cn.jzvd player hands its control taps to
// (Jzvd.setProgressChangedListener); MyJzvdStd implements it.
package cn.jzvd;

public interface ProgressChangedListener {
    /** Asked before a tap toggles the controls; true keeps them as they are (the player is locked). */
    boolean isLockedFullscreen();

    /** Told after a tap has shown the controls. */
    void onControlsShown();
}
