/*
 * Holds one string, starts, with a plain getter and setter; nothing in this class reads, checks or
 * changes its value.
 */
package com.tormetra.publiccode.bean;

/**
 * The saved "open in external app" choice for one scheme of a host: "white" + scheme means open
 * without asking, "black" + scheme means never open.
 */
public class DomainDataBean {
    private String starts;

    public String getStarts() {
        return starts;
    }

    public void setStarts(String starts) {
        this.starts = starts;
    }
}
