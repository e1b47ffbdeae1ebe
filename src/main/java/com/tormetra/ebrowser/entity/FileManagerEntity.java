/*
 * Serializable pair of a name and an int count; the count is 0 and the name null until set.
 */
package com.tormetra.ebrowser.entity;

import java.io.Serializable;

public class FileManagerEntity implements Serializable {
    private String categryName;
    private int categryNum;

    public String getCategryName() {
        return categryName;
    }

    public int getCategryNum() {
        return categryNum;
    }

    public void setCategryName(String categryName) {
        this.categryName = categryName;
    }

    public void setCategryNum(int categryNum) {
        this.categryNum = categryNum;
    }
}
