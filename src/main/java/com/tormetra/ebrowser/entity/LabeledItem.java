/*
 * Holds a name, a label and an int count, with no validation. count starts at 0 and the strings at
 * null. Unlike several other entities here, it is not Serializable.
 */
package com.tormetra.ebrowser.entity;

public class LabeledItem {

    private String name;
    private String label;
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
