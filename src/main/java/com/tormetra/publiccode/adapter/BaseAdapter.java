package com.tormetra.publiccode.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items: subclasses give the row layout, make the holder and bind an
 * item; a row click goes to the item click listener.
 */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface ItemClickListener<T> {
        void onItemClick(T item, int position);
    }

    protected Context context;
    private final List<T> data = new ArrayList<>();
    private ItemClickListener<T> itemClickListener;

    public BaseAdapter(Context context) {
        this.context = context;
    }

    protected abstract int getLayoutId();

    protected abstract VH onCreateHolder(View itemView);

    protected abstract void bindItem(VH holder, T item, int position);

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
        return onCreateHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        final T item = data.get(position);
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(item, holder.getAdapterPosition());
            }
        });
        bindItem(holder, item, position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** Replaces the items. */
    public void setData(List<T> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void updateData(List<T> items) {
        setData(items);
    }

    public List<T> getData() {
        return data;
    }

    public void removeItem(T item) {
        int position = data.indexOf(item);
        if (position >= 0) {
            data.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ItemClickListener<T> listener) {
        this.itemClickListener = listener;
    }

    public void setItemClickListener(ItemClickListener<T> listener) {
        setOnItemClickListener(listener);
    }
}
