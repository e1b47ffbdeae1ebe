/*
 * Holds five strings and four ints for one entry, with min, max and step as ints and value as a
 * String. No setter validates its input.
 */
package com.tormetra.ebrowser.entity;

public class PageController {
    private String hint;
    private String key;
    /**
     * The setters do no range checks, so min may exceed max and step may be zero or negative.
     */
    private int max;
    private int min;
    private int step;
    private String summary;
    private String label;
    /**
     * value is text, kept apart from the int bounds; nothing here relates or converts the two.
     */
    private String value;
    private int level;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getHint() {
        return this.hint;
    }

    public int getStep() {
        return this.step;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return this.max;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getValue() {
        return this.value;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getKey() {
        return this.key;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMin() {
        return this.min;
    }

    public String getLabel() {
        return this.label;
    }
}
