/*
 * Lists AdEntity domains in a list-style BaseAdapter, reusing row views through an AdItemHolder
 * kept in each view's tag. An edit flag, given to the constructor or changed through setEdit, sets
 * each row's colour and whether its action view passes taps, with the row position, to the
 * ItemClickListener registered by setOnItemClickListener. setEdit rebinds the visible rows at once
 * through notifyDataSetChanged.
 */
package com.tormetra.ebrowser.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.entity.AdEntity;

import java.util.ArrayList;

public class AdAdapter extends BaseAdapter {

    /**
     * Holds the two child views of one row so that a reused row skips the findViewById lookups.
     */
    class AdItemHolder{
        TextView domainText;
        TextView actionView;
    }
    private ItemClickListener mOnItemClickListener;
    private ArrayList<AdEntity> mList;
    private final LayoutInflater mInflater;
    private Context mContext;
    private boolean mEditMode;
    /**
     * The list is stored by reference, so changes to it show up after notifyDataSetChanged.
     */
    public AdAdapter(ArrayList<AdEntity> list, Context context, boolean isEdit) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        mContext = context;
        mEditMode = isEdit;
     }
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is also the id, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        AdItemHolder holder;
        // A null view means there is no row to reuse: inflate one and store its holder in the tag.
        // Otherwise read back the holder stored earlier.
        if(view == null){
            // Inflating with no parent means the root's layout_ attributes from the XML are not
            // applied.
            view = mInflater.inflate(R.layout.item_adwhitelist,null);
            holder = new AdAdapter.AdItemHolder();
            holder.domainText = view.findViewById(R.id.domain_ad);
            holder.actionView = view.findViewById(R.id.action_ad);
            view.setTag(holder);
        }else{
            holder = (AdAdapter.AdItemHolder) view.getTag();
        }
        final AdEntity listItem = mList.get(position);
        holder.domainText.setText(listItem.getDomain());
        // The click listener is set in both branches because a reused row may still carry the
        // listener from its earlier position or mode.
        if(mEditMode){
          view.setBackgroundColor(Color.WHITE);
          // The lambda captures the final position, so a tap reports the index this row was bound
          // for.
          holder.actionView.setOnClickListener(v -> {
              mOnItemClickListener.onItemClick(position);
          });
        }else{
            view.setBackgroundColor(Color.parseColor("#e5e5e5"));
            holder.actionView.setOnClickListener(null);
        }
        return view;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public void setEdit(boolean isEdit){
        mEditMode = isEdit;
        // Rebinds the visible rows so that their colour and clickability follow the new mode.
        notifyDataSetChanged();
      }

      public void setOnItemClickListener(ItemClickListener itemClickListener) {
        mOnItemClickListener = itemClickListener;
      }
}
