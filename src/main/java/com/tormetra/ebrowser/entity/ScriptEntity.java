/*
 * Serializable record of one script entry with id, title, domain, script text and counters. It can
 * be built empty and filled by setters, or filled at once by the nine-argument constructor.
 */
package com.tormetra.ebrowser.entity;

import java.io.Serializable;

public class ScriptEntity implements Serializable {
    private int id;
    private String title;
    private String domain;
    /**
     * The no-arg constructor leaves downloadid at -1000 and addfrom at 0; the full constructor
     * overwrites both with its arguments.
     */
    private int downloadid = -1000;
    private int switchtype;
    private String jshtml;
    private int addfrom = 0;
    private int rulecount;
    /**
     * addtime is kept as a String and is not parsed.
     */
    private String addtime;

    public int getAddfrom() {
        return addfrom;
    }

    public String getAddtime() {
        return addtime;
    }

    public String getDomain() {
        return domain;
    }

    public int getDownloadid() {
        return downloadid;
    }

    public int getId() {
        return id;
    }

    public String getJshtml() {
        return jshtml;
    }

    public int getRulecount() {
        return rulecount;
    }

    public int getSwitchtype() {
        return switchtype;
    }

    public String getTitle() {
        return title;
    }

    public void setAddfrom(int addfrom) {
        this.addfrom = addfrom;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDownloadid(int downloadid) {
        this.downloadid = downloadid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setJshtml(String jshtml) {
        this.jshtml = jshtml;
    }

    public void setRulecount(int rulecount) {
        this.rulecount = rulecount;
    }

    public void setSwitchtype(int switchtype) {
        this.switchtype = switchtype;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ScriptEntity() {
    }

    /**
     * Parameter order differs from field order: rulecount and addtime come before addfrom, which
     * is last. So new ScriptEntity(1, t, d, 5, 0, js, 3, time, 2) sets rulecount to 3, addtime to
     * time and addfrom to 2.
     */
    public ScriptEntity(int id, String title, String domain, int downloadid, int switchtype, String jshtml, int rulecount, String addtime,int addfrom) {
        this.id = id;
        this.title = title;
        this.domain = domain;
        this.downloadid = downloadid;
        this.switchtype = switchtype;
        this.jshtml = jshtml;
        this.addfrom = addfrom;
        this.rulecount = rulecount;
        this.addtime = addtime;
    }
}
