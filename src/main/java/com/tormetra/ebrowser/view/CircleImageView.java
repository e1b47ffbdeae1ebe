/*
 * Draws the drawable as a centre-cropped circle with a ring around it. A drawable that is not a
 * BitmapDrawable is first rendered into a new bitmap. onDraw fits a circle into the padded area,
 * then scales and shifts a clamped BitmapShader so the bitmap covers that circle. The ring is
 * drawn last with a stroke paint.
 */
package com.tormetra.ebrowser.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows its image cropped to a circle, inside a ring of the border colour.
 */
public class CircleImageView extends ImageView {
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private int borderColor = Color.WHITE;
    private float borderWidth;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The ring is 2 dp wide; at density 3 that is 6 px.
        borderWidth = 2 * context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderColor(int borderColor) {
        // An unchanged colour skips the redraw.
        if (this.borderColor == borderColor) {
            return;
        }
        this.borderColor = borderColor;
        invalidate();
    }

    /**
     * A new bitmap is rendered on every call for drawables that are not BitmapDrawable;
     * BitmapDrawable's own bitmap is used directly.
     */
    private Bitmap getBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size uses the view's size. Math.max keeps it at least 1 px,
        // because createBitmap rejects a zero size.
        int w = Math.max(1, drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn without a drawable or with no room left inside the padding.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // The circle fits the shorter side, so a 200×100 content area gets radius 50.
        float radius = Math.min(width, height) / 2f;
        Bitmap bitmap = getBitmap(drawable);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // centre-crop the bitmap into the circle
        float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
        // The larger ratio covers the circle. Radius 50 and a 200×100 bitmap give max(0.5, 1) = 1,
        // so the bitmap stays 200 px wide and its sides are cropped.
        shaderMatrix.setScale(scale, scale);
        // The shift centres the scaled bitmap on (cx, cy). For the example above, the left edge
        // sits at cx − 100.
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);
        // The image stops one border width inside the radius, so the ring does not cover it.
        canvas.drawCircle(cx, cy, radius - borderWidth, bitmapPaint);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        // A stroke is centred on its path, so a radius of radius − borderWidth/2 puts the ring's
        // outer edge exactly on radius.
        canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
    }
}
