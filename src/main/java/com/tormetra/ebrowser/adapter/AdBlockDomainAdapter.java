/*
 * Binds ScriptEntity items into RecyclerView rows through the shared BaseAdapter's getLayoutId,
 * onCreateHolder and bindItem hooks. Each row shows the title cut at "##", a rule count, the
 * domain and an on/off icon taken from switchtype. Tapping the icon passes the entity to the
 * listener, but only when a listener was set before the row was bound.
 */
package com.tormetra.ebrowser.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tormetra.ebrowser.entity.ScriptEntity;
import com.tormetra.publiccode.adapter.BaseAdapter;
import com.tormetra.publiccode.util.ConfigPrefs;
import com.tormetra.publiccode.util.TextHelper;

import org.adblockplus.libadblockplus.R;

/**
 * 广告拦截显示页
 */
public class AdBlockDomainAdapter extends BaseAdapter<ScriptEntity,AdBlockDomainAdapter.AdBlockDomainHolder> {
  /**
   * Stays null until setOnItemClickListener is called. bindItem leaves the switch without a click
   * handler while it is null.
   */
  protected OnItemClickListener listener;

  public interface OnItemClickListener {
    void onItemClick(ScriptEntity entity);
  }

  public AdBlockDomainAdapter(Context mContext) {
    super(mContext);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.item_adblockdomain;
  }

  @Override
  protected AdBlockDomainHolder onCreateHolder(View itemView) {
    return new AdBlockDomainHolder(itemView);
  }

  @Override
  protected void bindItem(AdBlockDomainHolder holder, final ScriptEntity entity, int position) {
    String title=  entity.getTitle();
    // For a title such as "Site##abc", the part before the first "##" ("Site") is written back
    // into the entity, so later binds see the shortened title. A title without "##" splits to
    // itself and stays the same.
    String[] titleParts= title.split("##");
    if(titleParts!=null && title.length()>1){
      entity.setTitle(titleParts[0]);
    }
    TextHelper.setViewText(holder.titleText,entity.getTitle());
    // The label wraps the entity's rule count in fixed Chinese text.
    TextHelper.setViewText(holder.countText,"已标识"+entity.getRulecount()+"种广告");
    TextHelper.setViewText(holder.domainText,entity.getDomain());

    ConfigPrefs.isNameShowAd(context);
    if(holder.switchImage!=null){
      // A switchtype of 1 shows the on icon; any other value shows the off icon.
      holder.switchImage.setImageResource(entity.getSwitchtype()==1?R.drawable.iv_ada_on:R.drawable.iv_ada_off);
    }
  // A listener set after a row is bound takes effect only when that row is bound again.
  if(listener!=null){
    holder.switchImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onItemClick(entity);
      }
    });
  }
  }


  /**
   * Looks up each row's views once, using ids from the adblock library's R class.
   */
  public static class AdBlockDomainHolder extends RecyclerView.ViewHolder {

    TextView domainText,titleText,countText;
    ImageView switchImage;
    View   lineView;
    public AdBlockDomainHolder(View itemView) {
      super(itemView);
      domainText = itemView.findViewById(R.id.text_domain);
      titleText = itemView.findViewById(R.id.text_title);
      countText = itemView.findViewById(R.id.text_count);
      switchImage = itemView.findViewById(R.id.imageview_switch);
      lineView = itemView.findViewById(R.id.line);
    }
  }


  public void setOnItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

}
