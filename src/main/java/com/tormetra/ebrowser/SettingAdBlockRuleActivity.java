/*
 * Lists the block rules stored for one domain, which arrives with its title in the extras "domain"
 * and "title", and deletes a rule on each tap. Each deletion goes through BlockUrlRules by id. The
 * row is removed only when that call succeeds, and the screen closes once no rows remain, which
 * returns control to the caller's onActivityResult.
 */
package com.tormetra.ebrowser;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetra.ebrowser.adapter.AdBlockRuleAdapter;
import com.tormetra.ebrowser.database.BlockUrlRules;
import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.ebrowser.entity.ScriptEntity;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.publiccode.util.TextHelper;

import java.util.List;

import org.adblockplus.libadblockplus.R;

public class SettingAdBlockRuleActivity extends RootActivity implements View.OnClickListener {

	private RecyclerView ruleList;
	private AdBlockRuleAdapter ruleAdapter;
	private List<ScriptEntity> rules;
	private TextView domainTv, ruleTitleTv;
	private BlockUrlRules adsHelper;

	private void initViews() {
		findViewById(R.id.backLay).setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.title_title_tv);
		domainTv = (TextView) findViewById(R.id.domain_tv);
		this.ruleTitleTv = findViewById(R.id.tv_title);
		ruleList = (RecyclerView) findViewById(R.id.rule_rv);
		ruleList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		titleTv.setText("标识广告管理");
		String domain = getIntent().getStringExtra("domain");
		String title = getIntent().getStringExtra("title");
		TextHelper.setViewText(domainTv, domain);
		TextHelper.setViewText(this.ruleTitleTv, title);
		ruleAdapter = new AdBlockRuleAdapter(this);
		ruleList.setAdapter(ruleAdapter);
		// adsHelper is null when no database is open; the list then stays empty.
		if (adsHelper != null) {
			rules = adsHelper.getRulesByDomain(domain, false);
		}
		bindAdapter();
	}

	private void bindAdapter() {
		ruleAdapter.updateData(rules);
		ruleAdapter.setOnItemClickListener(new AdBlockRuleAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(ScriptEntity scriptEntity) {
				// The row leaves the adapter only after removeRule returns true, so a rule that is
				// still stored stays listed; a false result only shows a failure toast.
				if (adsHelper.removeRule(scriptEntity.getId())) {
					ruleAdapter.removeItem(scriptEntity);
					ToastUtil.showShortToast("删除成功");
					// The last deletion closes the screen; SettingAdActivity started it for a
					// result, so its onActivityResult then reloads the domain list.
					if (ruleAdapter.getItemCount() == 0){
						SettingAdBlockRuleActivity.this.finish();
					}
				} else {
					ToastUtil.showShortToast("删除失败");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backLay:
				finish();
				break;
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_ad_block_rule;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an open database, adsHelper stays null and rules is never loaded, so the adapter
		// receives null in bindAdapter.
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null){
			adsHelper = new BlockUrlRules(database, BrowserApplication.getInstance());
		}
		initViews();
	}
}
