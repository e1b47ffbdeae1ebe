/*
 * Serializable record of an isdel int and a long timestamp, both zero until set.
 */
package com.tormetra.ebrowser.entity;

import java.io.Serializable;

public class ModifyQueueArrEntity implements Serializable {

    /**
     * isdel is an int, so any value is stored, not just two.
     */
    private int isdel;
    private long timestamp;

    public int getIsdel() {
        return isdel;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setIsdel(int isdel) {
        this.isdel = isdel;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
