/*
 * Shows the reader's page from two full-size bitmaps: currentBitmap holds the page the controller
 * calls current, and otherBitmap holds the neighbour a turn leads to. otherDirection records which
 * neighbour that is: 1 next, -1 previous, 0 none. A tap or a drag first goes through prepareOther
 * to draw that neighbour. Then it either commits at once or runs animateTo, which moves turnOffset
 * and passes each frame to the PageAnimation in onDraw; commit then tells the controller to move.
 * Auto-read reuses the prepared bitmap but advances autoOffset instead. Touches do nothing until
 * createController has run, and the bitmaps exist only once the view has a non-zero size.
 */
package com.tormetra.ebrowser.yuedu.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.tormetra.ebrowser.reader.ReadSettings;
import com.tormetra.ebrowser.yuedu.page.animation.PageAnimation;
import com.tormetra.publiccode.noveltranscode.FictionBean;

/**
 * The reader's page: shows the page its PageController draws and turns pages on taps (left
 * third back, right two thirds forward, middle of the centre column opens the menu) and drags,
 * animated by the page-turn mode. Also runs the auto-read scroll.
 */
public class PageView extends View {

    public interface PageViewCallback {
        /**
         * Any touch on the page.
         */
        void onPageTouch();

        /**
         * A tap in the middle of the page.
         */
        void onMenuRequest();

        /**
         * A turn forward while no next page is there yet.
         */
        void onNextRequest();

        /**
         * A turn back on the very first page.
         */
        void onFirstPage();
    }

    private PageController controller;
    private PageViewCallback touchListener;
    private PageAnimation animation = PageAnimation.create(PageAnimation.Mode.COVER);
    private Bitmap currentBitmap;
    private Bitmap otherBitmap;
    /**
     * Which neighbour otherBitmap holds: 1 next, -1 previous, 0 none or stale. onDraw shows a turn
     * or the auto-read split only while this is set.
     */
    private int otherDirection;
    /**
     * How far the turn has gone in px along the animation's axis, negative towards the next page.
     * 0 means no turn is on screen.
     */
    private float turnOffset;
    private boolean dragging;
    private float downX, downY;
    private final int touchSlop;
    /**
     * Non-null only while a turn animation runs. Drags, and auto-read ticks, are refused while it
     * is set.
     */
    private ValueAnimator turnAnimator;
    /**
     * Height in px of the auto-read line from the top. 0 means auto-read has not started on the
     * current page.
     */
    private float autoOffset;
    private final Paint linePaint = new Paint();

    public PageView(Context context) {
        this(context, null);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Distance a finger must move before a touch counts as a drag rather than a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        linePaint.setColor(Color.parseColor("#3385FF"));
        // The width is 2 dp, converted to px with the screen density.
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public PageController createController(FictionBean fiction, PageController.PageCallback callback, PageViewCallback touchCallback) {
        controller = new PageController(this, callback);
        controller.setFiction(fiction);
        // The stored setting is an index into Mode; getPageMode turns an unknown index into COVER.
        controller.setPageAnimation(PageAnimation.Mode.getPageMode(ReadSettings.getInstance().getPageMode()));
        touchListener = touchCallback;
        return controller;
    }

    public void setTouchListener(PageViewCallback listener) {
        this.touchListener = listener;
    }

    void setPageMode(PageAnimation.Mode mode) {
        animation = PageAnimation.create(mode);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap rejects a zero width or height, so the bitmaps stay as they were and
        // onDraw keeps showing only the background until a real size arrives.
        if (w <= 0 || h <= 0) {
            return;
        }
        currentBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        otherBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The new bitmaps are blank, so no neighbour counts as prepared any more.
        otherDirection = 0;
        if (controller != null) {
            controller.onSizeChanged();
        }
    }

    /**
     * Draws the controller's current page into the page bitmap and shows it.
     */
    void drawCurrentPage() {
        if (controller != null && currentBitmap != null) {
            controller.drawPage(currentBitmap, controller.getCurrentChapterIndex(), controller.getCurrentPageIndex());
            // The current page may have changed, so the neighbour in otherBitmap is marked stale.
            otherDirection = 0;
        }
        invalidate();
    }

    /**
     * Draws the cached page at the given distance from the current one again: 0 the current page,
     * -1 / 1 the previous / next one if it is cached.
     */
    public void setPageOffset(int offset) {
        if (controller == null) {
            return;
        }
        if (offset == 0) {
            if (currentBitmap != null) {
                controller.drawPage(currentBitmap, controller.getCurrentChapterIndex(), controller.getCurrentPageIndex());
            }
        } else if (offset == otherDirection) {
            int[] page = controller.neighbour(offset);
            controller.drawPage(otherBitmap, page[0], page[1]);
        }
    }

    /**
     * Reloads the pages from the controller.
     */
    public void reloadPage() {
        if (controller != null) {
            controller.refreshChapter();
        }
    }

    private boolean prepareOther(int direction) {
        if (controller == null || otherBitmap == null) {
            return false;
        }
        // For example, direction 1 with no next page returns false and leaves otherBitmap and
        // otherDirection untouched.
        if (direction > 0 ? !controller.hasNext() : !controller.hasPrev()) {
            return false;
        }
        int[] page = controller.neighbour(direction);
        controller.drawPage(otherBitmap, page[0], page[1]);
        otherDirection = direction;
        return true;
    }

    private void turn(int direction) {
        if (controller == null) {
            return;
        }
        // Without a neighbour to show, a forward turn still calls nextPage and reports
        // onNextRequest only when that returns false. A backward turn reports onFirstPage.
        if (!prepareOther(direction)) {
            if (direction > 0) {
                if (!controller.nextPage() && touchListener != null) {
                    touchListener.onNextRequest();
                }
            } else if (touchListener != null) {
                touchListener.onFirstPage();
            }
            return;
        }
        // In NONE mode the turn happens at once, with no frames in between.
        if (!animation.isAnimated()) {
            commit(direction);
            return;
        }
        animateTo(direction, turnOffset);
    }

    private void commit(int direction) {
        // With both offsets at 0, onDraw shows currentBitmap alone again.
        turnOffset = 0;
        autoOffset = 0;
        if (direction > 0) {
            controller.nextPage();
        } else {
            controller.turnPrev();
        }
    }

    /**
     * Runs the turn from the given offset to its end (direction != 0) or back to the start (0).
     */
    private void animateTo(final int direction, float from) {
        // Cancelling fires the old animator's onAnimationEnd, which still commits or restores as
        // that animation intended.
        if (turnAnimator != null) {
            turnAnimator.cancel();
        }
        // Captured so that a snap-back can restore it even if otherDirection was reset during the
        // animation, for example by drawCurrentPage. This keeps the prepared page usable.
        final int otherSide = otherDirection;
        float size = animation.isVertical() ? getHeight() : getWidth();
        // For a width of 1080: direction 1 ends at -1080 (current page fully off to the left), -1
        // ends at +1080, and 0 returns to no turn.
        float to = direction == 0 ? 0 : -direction * size;
        turnAnimator = ValueAnimator.ofFloat(from, to);
        // 250 ms whatever distance is left, so a far-dragged turn finishes more slowly per pixel.
        turnAnimator.setDuration(250);
        turnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                turnOffset = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        turnAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // Cleared first so that drags and auto-read ticks are accepted again before commit
                // runs.
                turnAnimator = null;
                if (direction != 0) {
                    commit(direction);
                } else {
                    turnOffset = 0;
                    otherDirection = otherSide;
                    invalidate();
                }
            }
        });
        turnAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (controller == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                if (touchListener != null) {
                    touchListener.onPageTouch();
                }
                // Returning true on DOWN is what makes the view receive the MOVE and UP events of
                // this gesture.
                return true;
            case MotionEvent.ACTION_MOVE: {
                // d is the finger's distance from the down point along the animation's axis.
                float d = animation.isVertical() ? event.getY() - downY : event.getX() - downX;
                // A drag starts only once past the slop, in an animated mode, with no animation
                // running. Moving left or up (d < 0) prepares the next page, right or down the
                // previous one. With no such page, dragging stays false and the gesture ends as a
                // tap on UP.
                if (!dragging && Math.abs(d) > touchSlop && animation.isAnimated() && turnAnimator == null) {
                    int direction = d < 0 ? 1 : -1;
                    dragging = prepareOther(direction);
                }
                if (dragging) {
                    // keep the drag on the side of the prepared page
                    turnOffset = otherDirection > 0 ? Math.min(0, d) : Math.max(0, d);
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    dragging = false;
                    float size = animation.isVertical() ? getHeight() : getWidth();
                    // The drag completes past a fifth of the page. For a width of 1080 the
                    // threshold is 216: releasing at -300 finishes the turn, releasing at -100
                    // springs back.
                    animateTo(Math.abs(turnOffset) > size / 5 ? otherDirection : 0, turnOffset);
                    return true;
                }
                float x = event.getX();
                float y = event.getY();
                int w = getWidth();
                int h = getHeight();
                // The menu area is the middle ninth. With w=1080 and h=1920 it needs x in 360..720
                // and y in 640..1280; a tap at x=500, y=200 falls through to a forward turn.
                if (x > w / 3f && x < w * 2 / 3f && y > h / 3f && y < h * 2 / 3f) {
                    if (touchListener != null) {
                        touchListener.onMenuRequest();
                    }
                } else if (x < w / 3f) {
                    turn(-1);
                } else {
                    turn(1);
                }
                // Reports the tap as a click so that accessibility handling sees it.
                performClick();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // A cancelled drag always springs back and never turns the page.
                    animateTo(0, turnOffset);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * One tick of auto-read: the next page is uncovered from the top by a line moving down; at
     * the bottom the page turns.
     */
    public void autoScroll(int delay) {
        // Auto-read stands still while a turn animation runs.
        if (controller == null || currentBitmap == null || turnAnimator != null) {
            return;
        }
        // At the start of each page the next page is prepared. Without one, the callback is asked
        // for more and the line does not move.
        if (autoOffset == 0 && !prepareOther(1)) {
            if (touchListener != null) {
                touchListener.onNextRequest();
            }
            return;
        }
        // One page takes 120 ticks: a height of 2400 advances 20 px per tick.
        autoOffset += getHeight() / 120f;
        if (autoOffset >= getHeight()) {
            // commit resets autoOffset to 0, so the next tick prepares the following page.
            commit(1);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentBitmap == null) {
            canvas.drawColor(ReadSettings.getInstance().getBackgroundColor());
            return;
        }
        // Above the line the next page is shown, below it the rest of the current one, with the
        // line drawn on the seam.
        if (autoOffset > 0 && otherDirection > 0) {
            int line = (int) autoOffset;
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), line);
            canvas.drawBitmap(otherBitmap, 0, 0, null);
            canvas.restore();
            canvas.save();
            canvas.clipRect(0, line, getWidth(), getHeight());
            canvas.drawBitmap(currentBitmap, 0, 0, null);
            canvas.restore();
            canvas.drawLine(0, line, getWidth(), line, linePaint);
            return;
        }
        // A turn is drawn only when there is both an offset and a prepared neighbour.
        if (turnOffset != 0 && otherDirection != 0) {
            animation.draw(canvas, currentBitmap, otherBitmap, turnOffset, getWidth(), getHeight());
        } else {
            canvas.drawBitmap(currentBitmap, 0, 0, null);
        }
    }
}
