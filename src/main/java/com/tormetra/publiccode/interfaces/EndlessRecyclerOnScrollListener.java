/*
 * Remembers the direction of the most recent scroll step. Once scrolling settles, it checks
 * whether the last item is fully visible.
 */
package com.tormetra.publiccode.interfaces;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when a list scrolled downwards shows its last item.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    private boolean scrollingDown;

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // Overwritten on every step, so only the final step counts; settling after an upward
        // scroll never triggers loading.
        scrollingDown = dy > 0;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !scrollingDown) {
            return;
        }
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // With any other layout manager, onLoadMore is never called.
        if (manager instanceof LinearLayoutManager) {
            int last = ((LinearLayoutManager) manager).findLastCompletelyVisibleItemPosition();
            // With an empty list both sides are -1 (no visible position, and a count of 0 minus
            // 1), which also counts as reaching the end.
            if (last == manager.getItemCount() - 1) {
                onLoadMore();
            }
        }
    }

    public abstract void onLoadMore();
}
