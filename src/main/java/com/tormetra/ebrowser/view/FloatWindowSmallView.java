/*
 * A 48 dp view showing the app icon, moved by changing the x and y of the
 * WindowManager.LayoutParams it was given. A touch is a drag only once it passes the system touch
 * slop. A drag ends by snapping x to the nearer screen edge. A touch that never dragged ends in
 * performClick, which calls back into BrowserActivity.
 */
package com.tormetra.ebrowser.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tormetra.ebrowser.BrowserActivity;

/**
 * The small floating icon that FloatWindow adds to the window manager. It can be dragged; on
 * release it docks to the nearer side edge.
 */
public class FloatWindowSmallView extends FrameLayout {
    /**
     * Size of the view in px, known once the first view is built.
     */
    public static int width;
    /**
     * Each new view overwrites both static sizes with its own size.
     */
    public static int height;

    private final WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private final int touchSlop;
    private float downRawX, downRawY;
    private int downX, downY;
    private boolean dragging;

    public FloatWindowSmallView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The icon is 48 dp; at density 3 that is 144 px.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        width = size;
        height = size;
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(context.getApplicationInfo().loadIcon(context.getPackageManager()));
        addView(icon, new LayoutParams(size, size));
        // A click (a touch that did not drag) brings the browser's bars back.
        setOnClickListener(v -> {
            // A click does nothing unless the view was built with a BrowserActivity as its
            // context.
            if (context instanceof BrowserActivity) {
                ((BrowserActivity) context).onFloatViewClick();
            }
        });
    }

    /**
     * These must be the params the view was added with. Until they are set, onTouchEvent falls
     * back to plain view handling and no dragging happens.
     */
    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (params == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the window itself moves during the drag,
                // which would shift view-relative coordinates.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // The start position is saved, so each move is the down position plus the total
                // offset, with no drift from summing steps.
                downX = params.x;
                downY = params.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Once the finger passes the slop in either axis, the gesture counts as a drag
                // until the next down.
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                }
                if (dragging) {
                    // Below the slop the window stays put, so small finger jitter cannot move it.
                    params.x = downX + (int) dx;
                    params.y = downY + (int) dy;
                    windowManager.updateViewLayout(this, params);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    // With screenWidth 1080 and width 144, a view at x = 400 has its centre at
                    // 472, which is less than 540, so x becomes 0; at x = 500 the centre is 572
                    // and x becomes 936.
                    params.x = params.x + width / 2 < screenWidth / 2 ? 0 : screenWidth - width;
                    windowManager.updateViewLayout(this, params);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
