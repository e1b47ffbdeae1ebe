/*
 * Lets a ValueAnimator of AnimPoint values follow a quadratic Bezier curve, with the control point
 * fixed when the evaluator is created and t running from 0 to 1.
 */
package com.tormetra.ebrowser.view;

import android.animation.TypeEvaluator;

/**
 * Moves along the quadratic bezier curve from the start to the end point through the control
 * point; the scale z shrinks from the start's to half of it on the way.
 */
public class PointEvaluator implements TypeEvaluator<AnimPoint> {
    private final AnimPoint control;

    public PointEvaluator(AnimPoint control) {
        this.control = control;
    }

    @Override
    public AnimPoint evaluate(float t, AnimPoint start, AnimPoint end) {
        float u = 1 - t;
        // At t = 0.5, u = 0.5, so x = 0.25*start + 0.5*control + 0.25*end; the same weights apply
        // to y.
        float x = u * u * start.x + 2 * t * u * control.x + t * t * end.x;
        float y = u * u * start.y + 2 * t * u * control.y + t * t * end.y;
        // z depends only on start.z and t; end.z is ignored. At t = 1 this gives start.z * 0.5.
        float z = start.z * (1 - t / 2);
        return new AnimPoint(x, y, z);
    }
}
