/*
 * Shows the ad-filter switch and the list of domains that have block rules, read from ConfigPrefs
 * and BlockUrlRules. refresh loads the domains and calls setListState, which shows the list only
 * when filtering is on and at least one domain exists; otherwise it shows the no-data view.
 * Tapping a row toggles that domain's switch, and the other item click opens
 * SettingAdBlockRuleActivity. On return from that screen, onActivityResult reloads everything.
 */
package com.tormetra.ebrowser;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetra.ebrowser.adapter.AdBlockDomainAdapter;
import com.tormetra.ebrowser.database.BlockUrlRules;
import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.ebrowser.entity.ScriptEntity;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.publiccode.adapter.BaseAdapter;
import com.tormetra.publiccode.util.ErrorReporter;
import com.tormetra.publiccode.util.ViewUtils;

import java.util.List;

import org.adblockplus.libadblockplus.R;

public class SettingAdActivity extends RootActivity implements View.OnClickListener {

	private RecyclerView domainList;
	private AdBlockDomainAdapter domainAdapter;
	private List<ScriptEntity> domainEntities;
	private LinearLayout noDataLl;
	private ImageView adSwitchImage;
	private RelativeLayout bottomRl;
	private ImageView contentImg;
	private BlockUrlRules adsHelper;

	/**
	 * 根据广告过滤开关状态刷新界面
	 */
	private void setListState(boolean isEnable) {
		// With filtering enabled and three domains, the list and the bottom bar show and noDataLl
		// hides; when filtering is disabled, or the list is null or empty, only noDataLl shows.
		if (adSwitchImage != null) {
			adSwitchImage.setImageResource(isEnable ? R.mipmap.ad_on : R.mipmap.ad_off);
		}

		if (domainList != null) {
			if (domainEntities != null && domainEntities.size() != 0) {
				ViewUtils.setViewVisibility(domainList, isEnable ? View.VISIBLE : View.GONE);
				bottomRl.setVisibility(isEnable ? View.VISIBLE : View.GONE);
				ViewUtils.setViewVisibility(noDataLl, isEnable ? View.GONE : View.VISIBLE);
			} else {// 列表无数据
				ViewUtils.setViewVisibility(noDataLl, View.VISIBLE);
				ViewUtils.setViewVisibility(domainList, View.GONE);
				bottomRl.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 开关广告
	 */
	private void setOpenOrClose() {
		// Reads the old value once and writes its negation everywhere. The event name follows the
		// old value, so a tap while showAd is true reports "Adshielding_close".
		try {
			// The ABP flag and the engine follow the new showAd value, so the three stay in step;
			// an engine started later reads the ABP flag.
			boolean showAd = ConfigPrefs.getShowAd(SettingAdActivity.this);
			ConfigPrefs.setShowAd(SettingAdActivity.this, !showAd);
			setListState(!showAd);
			ConfigPrefs.setAbpEnabled(SettingAdActivity.this, !showAd);
			if (BrowserApplication.adblockEngineProvider != null) {
				BrowserApplication.adblockEngineProvider.getEngine().setEnabled(!showAd);
			}
			ErrorReporter.report(SettingAdActivity.this, showAd ? "Adshielding_close" : "Adshielding_open");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void initViews() {
		findViewById(R.id.backLay).setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(R.id.title_title_tv);
		adSwitchImage = findViewById(R.id.no_ad_ll);
		domainList = (RecyclerView) findViewById(R.id.domain_rv);
		noDataLl = (LinearLayout) findViewById(R.id.nodata_ll);
		bottomRl = (RelativeLayout) findViewById(R.id.botom_rl);
		contentImg = (ImageView) findViewById(R.id.content_img);
		ViewUtils.loadImage(this, "http://static.example/images/adblock.gif", 0, contentImg);
		domainList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		titleTv.setText("不良广告标识过滤");
		adSwitchImage.setOnClickListener(this);
		domainAdapter = new AdBlockDomainAdapter(this);
		domainList.setAdapter(domainAdapter);
		setListeners();
		refresh();
	}

	/**
	 * When adsHelper is null, domainEntities stays null and setListState falls back to the no-data
	 * view.
	 */
	private void refresh() {
		if (adsHelper != null){
			domainEntities = adsHelper.getAllDomains();
			domainAdapter.updateData(domainEntities);
		}
		setListState(ConfigPrefs.getShowAd(SettingAdActivity.this));
	}

	private void setListeners() {
		domainAdapter.setItemClickListener(new BaseAdapter.ItemClickListener<ScriptEntity>() {
			@Override
			public void onItemClick(ScriptEntity data, int position) {
				Intent intent = new Intent(SettingAdActivity.this, SettingAdBlockRuleActivity.class);
				intent.putExtra("domain", data.getDomain());
				intent.putExtra("title", data.getTitle());
				// Request code 100 is not checked on return; onActivityResult refreshes after any
				// result, which picks up rules deleted on the rule screen.
				startActivityForResult(intent, 100);
			}
		});
		domainAdapter.setOnItemClickListener(new AdBlockDomainAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(ScriptEntity scriptEntity) {
				// Only a switchtype of 1 is turned off to 0; any other value is written as 1. The
				// whole domain list is then queried again instead of updating the single row.
				if (scriptEntity.getSwitchtype() == 1){
					adsHelper.setDomainSwitch(scriptEntity.getDomain(), 0);
				}else {
					adsHelper.setDomainSwitch(scriptEntity.getDomain(), 1);
				}
				domainAdapter.updateData(adsHelper.getAllDomains());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.no_ad_ll:
				setOpenOrClose();
				break;
			case R.id.backLay:
				finish();
				break;
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_setting_ad;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// adsHelper is created only when DatabaseManager returns an open database; refresh checks
		// it for null before loading domains.
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		if (database != null){
			adsHelper = new BlockUrlRules(database, BrowserApplication.getInstance());
		}
		initViews();
	}
}
