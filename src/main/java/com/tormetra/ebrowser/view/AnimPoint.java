/*
 * A mutable 2D point with a third value, z, which defaults to 1 when only x and y are given.
 */
package com.tormetra.ebrowser.view;

/**
 * A point of the fly-to-bottom-bar animation; z is the scale of the flying image at that point.
 */
public class AnimPoint {
    public float x;
    public float y;
    public float z;

    public AnimPoint(float x, float y) {
        this.x = x;
        this.y = y;
        // The two-argument form means no scaling.
        this.z = 1f;
    }

    public AnimPoint(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
