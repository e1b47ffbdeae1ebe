package com.tormetra.ebrowser.webViewVideo;

import java.io.Serializable;

/**
 * One entry in the playback-speed list, with aFloat as the rate.
 */
public class WebVideoDoubleSpeed implements Serializable {
    private float aFloat;
    /**
     * 1 marks the speed that is currently saved and 0 marks every other speed.
     */
    private int bgId;

    public int getBgId() {
        return bgId;
    }

    public float getaFloat() {
        return aFloat;
    }

    public void setBgId(int bgId) {
        this.bgId = bgId;
    }

    public void setaFloat(float aFloat) {
        this.aFloat = aFloat;
    }
}
