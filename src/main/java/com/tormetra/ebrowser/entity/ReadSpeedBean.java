/*
 * Serializable entry holding a speed in two forms, text and int, plus a pick flag, all set by the
 * constructor.
 */
package com.tormetra.ebrowser.entity;

import java.io.Serializable;

public class ReadSpeedBean implements Serializable {
    private String speedstr;
    private boolean pick;
    private int speed;

    /**
     * speedstr and speed are set independently, so nothing keeps the text in step with the number;
     * ("1x", false, 2) is stored exactly as given.
     */
    public ReadSpeedBean(String speedstr, boolean pick, int speed) {
        this.speedstr = speedstr;
        this.pick = pick;
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public String getSpeedstr() {
        return speedstr;
    }

    public boolean isPick() {
        return pick;
    }

    public void setPick(boolean pick) {
        this.pick = pick;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setSpeedstr(String speedstr) {
        this.speedstr = speedstr;
    }
}
