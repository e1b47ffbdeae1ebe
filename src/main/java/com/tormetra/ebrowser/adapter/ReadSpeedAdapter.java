/*
 * Shows read-aloud speed entries as plain TextViews built in code, one per entry, colored by
 * whether the entry is marked picked. onCreateViewHolder builds a row view and onCreateHolder
 * wraps it; bindItem sets each entry's text and color.
 */
package com.tormetra.ebrowser.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetra.ebrowser.entity.ReadSpeedBean;
import com.tormetra.publiccode.adapter.BaseAdapter;

/**
 * Horizontal row of read-aloud speeds ("0.5X" ... "4X"); the picked one is highlighted.
 */
public class ReadSpeedAdapter extends BaseAdapter<ReadSpeedBean, ReadSpeedAdapter.SpeedHolder> {

    public ReadSpeedAdapter(Context context) {
        super(context);
    }

    /**
     * Not used: the rows are built in code (onCreateViewHolder).
     */
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @NonNull
    @Override
    public SpeedHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Padding is given in dp and turned into pixels by the screen density, and the cast drops
        // any fraction. For example, at density 2.0, 14 dp becomes 28 px across and 6 dp becomes
        // 12 px down.
        int padH = (int) (14 * density);
        int padV = (int) (6 * density);
        text.setPadding(padH, padV, padH, padV);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return onCreateHolder(text);
    }

    @Override
    protected SpeedHolder onCreateHolder(View itemView) {
        // The cast holds only for views built by onCreateViewHolder above.
        return new SpeedHolder((TextView) itemView);
    }

    @Override
    protected void bindItem(SpeedHolder holder, ReadSpeedBean bean, int position) {
        holder.text.setText(bean.getSpeedstr());
        holder.text.setTextColor(bean.isPick() ? Color.parseColor("#3385FF") : Color.parseColor("#999999"));
    }

    static class SpeedHolder extends RecyclerView.ViewHolder {
        final TextView text;

        SpeedHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
