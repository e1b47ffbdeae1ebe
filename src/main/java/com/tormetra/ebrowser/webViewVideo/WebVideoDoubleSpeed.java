package com.tormetra.ebrowser.webViewVideo;

import java.io.Serializable;

/**
 * One entry in the playback-speed list, with speed as the rate.
 */
public class WebVideoDoubleSpeed implements Serializable {
    private float speed;
    /**
     * 1 marks the speed that is currently saved and 0 marks every other speed.
     */
    private int bgId;

    public int getBgId() {
        return bgId;
    }

    public float getSpeed() {
        return speed;
    }

    public void setBgId(int bgId) {
        this.bgId = bgId;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
