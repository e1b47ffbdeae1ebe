/*
 * Binds ScriptEntity rules into RecyclerView rows through the shared BaseAdapter hooks, showing
 * each rule's jshtml text and an add time. The time comes from the title: the part after "##" is
 * read as epoch milliseconds, formatted, and stored as the entity's addtime before it is shown. A
 * tap on the action view passes the entity to the listener from setOnItemClickListener.
 */
package com.tormetra.ebrowser.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.entity.ScriptEntity;
import com.tormetra.publiccode.adapter.BaseAdapter;
import com.tormetra.publiccode.util.TextHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 规则显示页
 */
public class AdBlockRuleAdapter extends BaseAdapter<ScriptEntity,AdBlockRuleAdapter.AdBlockDomainHolder> {
  protected OnItemClickListener listener;

  public interface OnItemClickListener {
    void onItemClick(ScriptEntity entity);
  }

  public AdBlockRuleAdapter(Context mContext) {
    super(mContext);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.item_adblockrule;
  }

  @Override
  protected AdBlockDomainHolder onCreateHolder(View itemView) {
    return new AdBlockDomainHolder(itemView);
  }

  @Override
  protected void bindItem(AdBlockDomainHolder holder, final ScriptEntity entity, int position) {
    String title=  entity.getTitle();
    // Take "x##5000": the parts are "x" and "5000", and 5000 ms after the epoch is formatted as
    // yyyy-MM-dd HH:mm:ss. A suffix that is not a number makes parseLong throw
    // NumberFormatException.
    String[] titleParts= title.split("##");
    if(titleParts!=null && titleParts.length>1){
      // A new SimpleDateFormat is built on each bind, using the default locale and time zone.
      String addtime =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((Long.parseLong(titleParts[1]))));
      entity.setAddtime(addtime);
    }else{
      // Titles without "##" get fixed Chinese placeholder text instead of a time.
      entity.setAddtime("暂无时间");
    }
    TextHelper.setViewText(holder.ruleText,entity.getJshtml());
    TextHelper.setViewText(holder.timeText,entity.getAddtime());
   // The handler is set again on each bind so a reused row reports the entity it now holds. The
   // listener field is read when the tap happens, so a listener set after binding is still used.
   holder.actionView.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View view) {
       listener.onItemClick(entity);
     }
   });
  }


  /**
   * Holds the rule, time and action views. The rule text goes into the view with id domain_ad.
   */
  public static class AdBlockDomainHolder extends RecyclerView.ViewHolder {

    TextView actionView,ruleText,timeText;
    public AdBlockDomainHolder(View itemView) {
      super(itemView);
      ruleText = itemView.findViewById(R.id.domain_ad);
      actionView = itemView.findViewById(R.id.action_ad);
      timeText = itemView.findViewById(R.id.time_text);
    }
  }


  public void setOnItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

}
