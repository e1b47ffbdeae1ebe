/*
 * Serializable pair of a domain string and a list of strings. Both start empty rather than null,
 * and setMlist keeps the caller's own list, so later changes to that list show here.
 */
package com.tormetra.ebrowser.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class AdEntity implements Serializable {
    private String Domain="";
    private ArrayList<String> mlist = new ArrayList<String>();

    public String getDomain() {
        return Domain;
    }

    public ArrayList<String> getMlist() {
        return mlist;
    }

    public void setDomain(String domain) {
        Domain = domain;
    }

    public void setMlist(ArrayList<String> mlist) {
        this.mlist = mlist;
    }
}
