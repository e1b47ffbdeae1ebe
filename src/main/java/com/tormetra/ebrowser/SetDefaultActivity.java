/*
 * Shows whether this app is the default handler for web links and leads the user through setting
 * or clearing that default in system screens. refreshDefaultState resolves a VIEW intent for
 * aboutUrl. It compares the resolved package with this app and with the system chooser package,
 * and shows one of three layouts. The buttons store the requested step in pendingAction and then
 * open a system screen. When the user comes back, onResume runs refreshDefaultState again, which
 * judges the step from the layout now shown, shows a toast, reports an event and resets
 * pendingAction to 0.
 */
package com.tormetra.ebrowser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetra.ebrowser.config.SettingsStore;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.DisplayUtils;

import org.adblockplus.libadblockplus.R;

public class SetDefaultActivity extends RootActivity implements View.OnClickListener {
	private RelativeLayout backLayout;
	private TextView titleView;
	private LinearLayout notDefaultLayout;
	private LinearLayout setPromptLayout;
	private LinearLayout isDefaultLayout;
	private LinearLayout oppoHintLayout;
	private TextView oppoSetButton;
	private TextView huaweiSetButton;
	private Context activityContext;
	// 点击设置默认按钮后置为 1
	private int awaitingDefaultResult = -1;
	private TextView clearDefaultButton;
	private TextView setDefaultButton;
	/**
	 * These hold the same values as Intent.CATEGORY_DEFAULT, Intent.CATEGORY_BROWSABLE and
	 * Intent.ACTION_VIEW, and are used by both the resolve query and the chooser intent.
	 */
	String categoryDefault = "android.intent.category.DEFAULT";
	String categoryBrowsable = "android.intent.category.BROWSABLE";
	String actionView = "android.intent.action.VIEW";
	/**
	 * Probe URL: whichever handler resolves for it is taken as the default browser, and the
	 * channel from AppConfig forms part of the path.
	 */
	private String aboutUrl = "http://static.example/about/" + AppConfig.appChannel + ".html";
	// 默认浏览器包名
	String defaultBrowserPackage = "";
	// 操作类型 1:设置默认 2：清除默认 3:设置默认
	private int pendingAction = 0;
	/**
	 * Incremented on each onResume; the *_show events are reported only while it equals 1, which
	 * is the first resume after creation.
	 */
	private int resumeCount = 0;
	/**
	 * Set to 1 in onCreate when the launch intent carries the extra "from" equal to "1". The first
	 * refresh then judges success or failure as if a set request had just returned, and resets it.
	 */
	private int launchedFromIntent = 0;

	@Override
	public int getLayoutId() {
		return R.layout.activity_set_default;
	}

	private void openAllAppsSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
		startActivity(intent);
	}

	/**
	 * Asks PackageManager for the single activity that would handle a VIEW of aboutUrl under
	 * MATCH_DEFAULT_ONLY. BROWSABLE is left out when isMeizuDevice is true. If nothing resolves,
	 * defaultBrowserPackage keeps its previous value, which starts as the empty string.
	 */
	private void resolveDefaultBrowser() {
		PackageManager pm = getPackageManager();
		Intent browserIntent = new Intent(actionView);
		if (!AppConfig.isMeizuDevice()) {
			browserIntent.addCategory(categoryBrowsable);
		}
		browserIntent.addCategory(categoryDefault);
		browserIntent.setData(Uri.parse(aboutUrl));
		ResolveInfo resolveInfo = pm.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo != null && resolveInfo.activityInfo != null) {
			defaultBrowserPackage = resolveInfo.activityInfo.packageName;
		}
	}

	/**
	 * If the URL resolves to this app's own package, isDefaultLayout is shown. If it resolves to
	 * chooserPackage, no default is set and setPromptLayout is shown, or oppoHintLayout on the
	 * isOppoDevice/isMeizuDevice branch. If it resolves to any other package, notDefaultLayout is
	 * shown. The pending checks below read these visibilities, so the layout updates must come
	 * first.
	 */
	private void refreshDefaultState() {
		resolveDefaultBrowser();
		// 未设置默认浏览器时解析到的系统选择器包名
		String chooserPackage = AppConfig.isOppoDevice() ? "android"
				: (AppConfig.isHuaweiDevice() ? "com.huawei.android.internal.app" : (AppConfig.isMeizuDevice() ? "com.android.browser" : "android"));
		oppoHintLayout.setVisibility(View.GONE);
		if (chooserPackage.equals(defaultBrowserPackage) || getPackageName().equals(defaultBrowserPackage)) {
			if (getPackageName().equals(defaultBrowserPackage)) {
				notDefaultLayout.setVisibility(View.INVISIBLE);
				setPromptLayout.setVisibility(View.INVISIBLE);
				isDefaultLayout.setVisibility(View.VISIBLE);
				// A set request, from requestDefaultBrowser or from the launch extra, is judged
				// only once here: both flags go back to 0 so that a later resume does not show the
				// toast again.
				if (pendingAction == 1 || launchedFromIntent == 1) {
					launchedFromIntent = 0;
					pendingAction = 0;
					Toast.makeText(activityContext, "默认浏览器设置成功", Toast.LENGTH_LONG).show();
					if (AppConfig.isMeizuDevice() || AppConfig.isOppoDevice()) {
						// Oppo修改设置默认成功判断的界面出现的地方
						DisplayUtils.reportEvent("default_browser_oppo_set_success_show");
					} else {
						// 华为设置默认成功
						DisplayUtils.reportEvent("default_browser_huawei_set_success_show");
					}
				}
			} else {
				notDefaultLayout.setVisibility(View.INVISIBLE);
				setPromptLayout.setVisibility(View.VISIBLE);
				isDefaultLayout.setVisibility(View.INVISIBLE);
				if (AppConfig.isMeizuDevice() || AppConfig.isOppoDevice()) {
					oppoHintLayout.setVisibility(View.VISIBLE);
					setPromptLayout.setVisibility(View.INVISIBLE);
					if (resumeCount == 1) {
						DisplayUtils.reportEvent("default_browser_oppo_set_show");
					}
				} else if (resumeCount == 1) {
					DisplayUtils.reportEvent("default_browser_huawei_set_show");
				}
				// The chooser still resolving after a set request means this app was not picked,
				// so the request counts as failed.
				if (pendingAction == 1 || launchedFromIntent == 1) {
					launchedFromIntent = 0;
					pendingAction = 0;
					Toast.makeText(activityContext, "默认浏览器设置失败，请重试", Toast.LENGTH_LONG).show();
					if (AppConfig.isMeizuDevice() || AppConfig.isOppoDevice()) {
						DisplayUtils.reportEvent("default_browser_oppo_set_lose_show");
					} else {
						DisplayUtils.reportEvent("default_browser_huawei_set_lose_show");
					}
				}
			}
		} else {
			// Another app holds the default here, so a pending set request also fails in this
			// branch.
			if (resumeCount == 1) {
				// 清除默认按钮显示
				DisplayUtils.reportEvent("default_browser_clear_default_show");
			}
			notDefaultLayout.setVisibility(View.VISIBLE);
			setPromptLayout.setVisibility(View.INVISIBLE);
			isDefaultLayout.setVisibility(View.INVISIBLE);
			if (pendingAction == 1 || launchedFromIntent == 1) {
				launchedFromIntent = 0;
				pendingAction = 0;
				Toast.makeText(activityContext, "默认浏览器设置失败，请重试", Toast.LENGTH_LONG).show();
				if (AppConfig.isMeizuDevice() || AppConfig.isOppoDevice()) {
					// OPPO设置默认失败的提示
					DisplayUtils.reportEvent("default_browser_oppo_set_lose_show");
				} else {
					// 华为修改设置默认失败的界面展示
					DisplayUtils.reportEvent("default_browser_huawei_set_lose_show");
				}
			}
		}
		// After a clear request, notDefaultLayout still being visible means the other app is still
		// the default and the clear failed; any other layout counts as success.
		if (pendingAction == 2) {
			pendingAction = 0;
			if (notDefaultLayout.getVisibility() == View.VISIBLE) {
				// 清除失败的界面展示
				DisplayUtils.reportEvent("default_browser_clear_default_loser_show");
				Toast.makeText(activityContext, "默认设置清除失败，请重试", Toast.LENGTH_LONG).show();
			} else {
				// 清除成功的界面展示
				DisplayUtils.reportEvent("default_browser_clear_default_success_show");
				Toast.makeText(activityContext, "默认设置清除成功", Toast.LENGTH_LONG).show();
			}
		}
		// pendingAction 3 comes from setDefaultButton; its toast appears only when this app did
		// not end up as the default.
		if (pendingAction == 3) {
			pendingAction = 0;
			if (isDefaultLayout.getVisibility() != View.VISIBLE) {
				Toast.makeText(activityContext, "默认设置已清除", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starts a VIEW of aboutUrl that also carries the URL in the extra "defaulturl"; the outcome
	 * is read on the next onResume.
	 */
	private void openBrowserChooser() {
		Intent intent = new Intent();
		intent.setAction(actionView);
		intent.addCategory(categoryBrowsable);
		intent.addCategory(categoryDefault);
		intent.putExtra("defaulturl", aboutUrl);
		intent.setData(Uri.parse(aboutUrl));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.huawei_set_btn: {
			// 华为点击设置默认
			DisplayUtils.reportEvent("default_browser_huawei_set_click");
			requestDefaultBrowser();
			break;
		}
		case R.id.oppo_set_btn:
			// OPPO点击设置默认
			DisplayUtils.reportEvent("default_browser_oppo_set_click");
			requestDefaultBrowser();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		if (this.getIntent() != null && this.getIntent().getStringExtra("from") != null) {
			if (this.getIntent().getStringExtra("from").equals("1")) {
				launchedFromIntent = 1;
			}
		}
		initViews();
	}

	private void initViews() {
		backLayout = (RelativeLayout) findViewById(R.id.backLay);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView = (TextView) findViewById(R.id.title_title_tv);
		titleView.setText("设置默认浏览器");

		notDefaultLayout = (LinearLayout) findViewById(R.id.ll_check_not_default);
		setPromptLayout = (LinearLayout) findViewById(R.id.set_prompt_ll);
		isDefaultLayout = (LinearLayout) findViewById(R.id.ll_check_default);
		oppoHintLayout = (LinearLayout) findViewById(R.id.oppo_hint_ll);
		oppoSetButton = (TextView) findViewById(R.id.oppo_set_btn);
		oppoSetButton.setOnClickListener(this);
		huaweiSetButton = (TextView) findViewById(R.id.huawei_set_btn);
		huaweiSetButton.setOnClickListener(this);
		clearDefaultButton = (TextView) findViewById(R.id.btn_clear_default);
		setDefaultButton = (TextView) findViewById(R.id.btn_set_default);
		clearDefaultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 在默认浏览器点击取消默认
				DisplayUtils.reportEvent("default_browser_clear_default_click");
				pendingAction = 2;
				// Opens the system details screen of the app currently resolved as default; the
				// result is judged under pendingAction 2 in refreshDefaultState.
				openAppDetailsSettings(defaultBrowserPackage);
			}
		});
		setDefaultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 在默认浏览器点击设置默认
				awaitingDefaultResult = 1;
				pendingAction = 3;
				openAppDetailsSettings(defaultBrowserPackage);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeCount++;
		refreshDefaultState();
		// When a set flow started from setDefaultButton and this app now resolves as the default,
		// the value in SettingsStore is reset to 0.
		if (awaitingDefaultResult == 1) {
			if (getPackageName().equals(defaultBrowserPackage)) {
				SettingsStore.getInstance().setAppDefNumber(0L);
			}
		}
	}

	/**
	 * Records a set request before leaving, then picks the system screen by device check: the
	 * preferred-apps settings screen, the all-apps list, or the chooser intent.
	 */
	public void requestDefaultBrowser() {
		pendingAction = 1;
		if (AppConfig.isOppoDevice()) {
			openDefaultAppsSettings();
		} else if (AppConfig.isMeizuDevice()) {
			openAllAppsSettings();
		} else {
			openBrowserChooser();
		}
	}

	public void openAppDetailsSettings(String packageName) {
		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
	}

	/**
	 * Targets a settings activity by its explicit class name. If startActivity throws, for example
	 * because that activity does not exist, it falls back to openBrowserChooser so the set request
	 * still opens a screen.
	 */
	private void openDefaultAppsSettings() {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.setClassName("com.android.settings", "com.android.settings.applications.PreferredListSettings");
			intent.setData(Uri.parse("package:" + this.getPackageName()));
			startActivity(intent);
		} catch (Exception e) {
			openBrowserChooser();
			e.printStackTrace();
		}
	}
}
