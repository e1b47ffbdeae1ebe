/*
 * Draws page turns for the reader view from two bitmaps and a signed offset, with one
 * implementation per Mode picked in create. PageView moves the offset between 0 and ±width
 * (±height when isVertical is true) and calls draw on each frame. When isAnimated is false,
 * PageView skips both the animation and drags. The cover-style modes share a gradient shadow drawn
 * by drawShadow through one reused Paint.
 */
package com.tormetra.ebrowser.yuedu.page.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * How a page turn is drawn. The turn has gone offset px: negative towards the next page,
 * positive towards the previous one (along y for the vertical SCROLL mode). "current" is the page
 * being left, "other" the one the turn leads to.
 */
public abstract class PageAnimation {

    /**
     * Page-turn modes in the order of the reader's mode buttons (0 cover ... 4 none).
     */
    public enum Mode {
        /**
         * The ordinal is what getPageMode maps a stored index to, so reordering these changes
         * which mode a stored index selects.
         */
        COVER, SLIDE, SCROLL, SIMULATION, NONE;

        public static Mode[] getAllPageMode() {
            return values();
        }

        public static Mode getPageMode(int index) {
            Mode[] modes = values();
            // An index out of range, such as -1 or 5, falls back to COVER.
            return index >= 0 && index < modes.length ? modes[index] : COVER;
        }
    }

    /**
     * One Paint per animation instance; its shader is replaced on every drawShadow call.
     */
    protected final Paint shadowPaint = new Paint();

    public abstract void draw(Canvas canvas, Bitmap current, Bitmap other, float offset, int width, int height);

    public boolean isVertical() {
        return false;
    }

    public boolean isAnimated() {
        return true;
    }

    /**
     * A shadow of the given width to the right of x.
     */
    protected void drawShadow(Canvas canvas, float x, int shadowWidth, int height, int alpha) {
        // alpha << 24 with zero RGB is black at that alpha (0x33 gives 0x33000000), fading to
        // fully transparent at x + shadowWidth. CLAMP holds the end colours outside that span. The
        // width is in px and does not scale with density.
        shadowPaint.setShader(new LinearGradient(x, 0, x + shadowWidth, 0, alpha << 24, 0, Shader.TileMode.CLAMP));
        canvas.drawRect(x, 0, x + shadowWidth, height, shadowPaint);
    }

    public static PageAnimation create(Mode mode) {
        switch (mode) {
            case SLIDE:
                return new PageAnimation() {
                    @Override
                    public void draw(Canvas canvas, Bitmap current, Bitmap other, float offset, int width, int height) {
                        // Both pages move together. With width 1080 and offset -300, current is
                        // drawn at -300 and other at 780, so their edges meet. With offset 300,
                        // other is drawn at -780.
                        canvas.drawBitmap(current, offset, 0, null);
                        canvas.drawBitmap(other, offset < 0 ? offset + width : offset - width, 0, null);
                    }
                };
            case SCROLL:
                return new PageAnimation() {
                    @Override
                    public void draw(Canvas canvas, Bitmap current, Bitmap other, float offset, int width, int height) {
                        // The same as SLIDE, along y and with height in place of width.
                        canvas.drawBitmap(current, 0, offset, null);
                        canvas.drawBitmap(other, 0, offset < 0 ? offset + height : offset - height, null);
                    }

                    @Override
                    public boolean isVertical() {
                        return true;
                    }
                };
            case SIMULATION:
                // a cover turn whose lifted page throws a wide, dark shadow
                return new CoverAnimation(40, 0x66);
            case NONE:
                return new PageAnimation() {
                    @Override
                    public void draw(Canvas canvas, Bitmap current, Bitmap other, float offset, int width, int height) {
                        // Only the current page is drawn; PageView never starts a turn animation
                        // in this mode.
                        canvas.drawBitmap(current, 0, 0, null);
                    }

                    @Override
                    public boolean isAnimated() {
                        return false;
                    }
                };
            case COVER:
            default:
                return new CoverAnimation(20, 0x33);
        }
    }

    /**
     * The upper page moves off (next) or in (previous) over the lower page, which stays put.
     */
    private static class CoverAnimation extends PageAnimation {
        private final int shadowWidth;
        private final int shadowAlpha;

        CoverAnimation(int shadowWidth, int shadowAlpha) {
            this.shadowWidth = shadowWidth;
            this.shadowAlpha = shadowAlpha;
        }

        @Override
        public void draw(Canvas canvas, Bitmap current, Bitmap other, float offset, int width, int height) {
            // Forward: the next page lies still underneath while current slides left. The shadow
            // starts at current's right edge, width + offset (1080 - 300 = 780), and falls on the
            // uncovered page.
            if (offset < 0) {
                canvas.drawBitmap(other, 0, 0, null);
                canvas.drawBitmap(current, offset, 0, null);
                drawShadow(canvas, width + offset, shadowWidth, height, shadowAlpha);
            } else {
                // Backward: the previous page slides in from the left over current. Its right edge
                // is at offset, which is where the shadow starts.
                canvas.drawBitmap(current, 0, 0, null);
                canvas.drawBitmap(other, offset - width, 0, null);
                drawShadow(canvas, offset, shadowWidth, height, shadowAlpha);
            }
        }
    }
}
