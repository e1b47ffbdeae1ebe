/*
 * When a page at oldUrl tries to open newUrl in another app, handleUrl decides whether to ignore
 * it, open it, or ask the user. Schemes in knownSchemes or the internal list are ignored.
 * Otherwise the decisions stored per host through DomainManager decide: "white" entries open,
 * "black" entries are dropped, and anything else brings up a bottom consent dialog. Its buttons
 * open once, save a white or black entry for this host and scheme, or cancel, so a later handleUrl
 * for the same pair skips the prompt. Separately, the class keeps at most one loading dialog in a
 * static field.
 */
package com.tormetra.publiccode.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormetra.publiccode.R;
import com.tormetra.publiccode.bean.DomainDataBean;
import com.tormetra.publiccode.view.BaseDialog;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalOpenDialog {
	/**
	 * The consent dialog most recently created. The idle check reads it to avoid stacking prompts,
	 * and every button listener dismisses whichever dialog it holds at click time.
	 */
	private static BaseDialog oauthDialog = null;
	/**
	 * The single loading dialog. Each showLoadingDialog call replaces it, and dismissLoadingDialog
	 * clears it only when it was showing.
	 */
	private static BaseDialog loadingDialog = null;
	
	private static String extractHost(String url) {
		String host = "";
		try {
			host = url.toLowerCase().replace("https://","").replace("http://","").split("/")[0];
		} catch (Exception e) {
		}
		return host;
	}
	
	/**
	 * Reads the label through its labelRes resource id. A label given as a literal string has id
	 * 0, and the resulting resource lookup failure is not caught here but passes to the caller.
	 */
	private static String getAppLabel(Context ctx) {
		try {
			PackageManager packageManager = ctx.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
			int labelRes = packageInfo.applicationInfo.labelRes;
			return ctx.getResources().getString(labelRes);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The scheme is everything before the first colon of newUrl, compared exactly as written. A
	 * newUrl with no colon makes substring(0, -1) throw, which the outer catch prints, so nothing
	 * opens.
	 */
	public static void handleUrl(final Context context, String oldUrl, String newUrl, final HashMap<String,String> knownSchemes) {
		try {
			String host = extractHost(oldUrl);
			int schemeIndex = newUrl.indexOf(":");
			final String scheme = newUrl.substring(0, schemeIndex);


			// Schemes found as keys in knownSchemes or among the internal schemes return here without
			// opening anything.
			if ((knownSchemes.containsKey(scheme)) || DomainManager.getInstance(context).getInternalSchemes(context.getPackageName()).contains(scheme)) {
				return;
			}
			else {
				// For pages whose own host is "portal.example" or one of its subdomains, a scheme
				// found among knownSchemes values opens without asking.
				String realHost = oldUrl == null ? null : Uri.parse(oldUrl).getHost();
				// Uri.getHost excludes any port, unlike extractHost, so a page on
				// portal.example:8443 still matches here.
				if ((realHost != null) && (realHost.equalsIgnoreCase("portal.example") || realHost.toLowerCase().endsWith(".portal.example")) && (knownSchemes.containsValue(scheme))) {
					openExternalUrl(context, newUrl);
					return;
				}
				
				// Holds this host's saved decisions keyed by scheme. The same map instance is
				// handed to the dialog, whose buttons add to it and save it back under the host.
				final HashMap<String,DomainDataBean> domainMap = DomainManager.getInstance(context).getDomainMap(host);
				if (domainMap.size()>0) {
					if (domainMap.containsKey(scheme)) {
						DomainDataBean domainDataBean = domainMap.get(scheme);
						String starts = domainDataBean.getStarts();
						// Stored values are "white" or "black" followed by the scheme, as the
						// dialog buttons write them, so only the prefix is tested. For example,
						// "whitetel" opens and "blacktel" drops the request silently.
						if (starts.startsWith("white")) {
							openExternalUrl(context, newUrl);
						} else if (starts.startsWith("black")) {
							//已禁止，不处理
						} else {
							// Any other stored value, a scheme with no entry, or a host with no
							// saved entries all lead to the prompt.
							showOauthDialogIfIdle(context, oldUrl, newUrl, domainMap);
						}
					} else {
						showOauthDialogIfIdle(context, oldUrl, newUrl, domainMap);
					}
				} else {
					showOauthDialogIfIdle(context, oldUrl, newUrl, domainMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the request while a consent dialog is still showing, so a page firing several external
	 * links at once gets one prompt. A dismissed dialog lets the next request through.
	 */
	static void showOauthDialogIfIdle(Context context, String oldUrl, String newUrl, HashMap domainMap) {
		if ((oauthDialog == null) || (!oauthDialog.isShowing())) {
			showOauthDialog(context, oldUrl, newUrl, domainMap);
		}
	}

	/**
	 * Host and scheme are derived exactly as in handleUrl, so a saved entry lands under the same
	 * host and scheme key that handleUrl later looks up.
	 */
	private static void showOauthDialog(final Context context, String oldUrl, String targetUrl, HashMap<String, DomainDataBean> domainMap) {
		try {
			final String host = extractHost(oldUrl);
			final String scheme = targetUrl.substring(0, targetUrl.indexOf(":"));
			
			oauthDialog = new BaseDialog(context, R.style.MyDialogStyle);
			oauthDialog.setCanceledOnTouchOutside(true);
			oauthDialog.show();
			
			Window window = oauthDialog.getWindow();
	
			// The context must be an Activity for this display lookup. Any other Context throws at
			// the cast, and the catch below prints it.
			@SuppressWarnings("deprecation")
			Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams wl = window.getAttributes();
			double screenWidth = display.getWidth();
			// The width is the full display width (factor 1.0) and the height wraps content.
			// Together with bottom gravity, this places the dialog as a sheet along the screen's
			// bottom edge.
			wl.width= (int) (screenWidth*1.0);
			wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
	
			window.setAttributes(wl);
			window.setGravity(Gravity.BOTTOM);
			window.setContentView(R.layout.oauth_popwindow);
			window.setWindowAnimations(R.style.mystyle);
	
			TextView oauth_title_tv = (TextView)window.findViewById(R.id.oauth_title);
			TextView oauthOnce_tv = (TextView)window.findViewById(R.id.oauth_once_tv);
			TextView oauthAlways_tv = (TextView)window.findViewById(R.id.oauth_always_tv);
			TextView noContent_tv = (TextView)window.findViewById(R.id.tv_oauth_no_content);
			TextView cancel_tv = (TextView)window.findViewById(R.id.oauth_cancel_tv);
	
			//英文
			if (!hasChineseAppName(context)) {
				// Apps whose label has no CJK ideograph take every text from string resources.
				oauth_title_tv.setText(context.getString(R.string.WebPageRequestOpenExternalProgram));
				oauthOnce_tv.setText(context.getString(R.string.OnlyThisTime));
				oauthAlways_tv.setText(context.getString(R.string.AlwaysAllow));
				noContent_tv.setText(context.getString(R.string.NoLongerPrompt));
				cancel_tv.setText(context.getString(R.string.IntentCancel));
			}
			else {
				// Apps with a CJK label keep the layout's own texts, except that targets with this
				// one scheme prefix get their title and block label replaced.
				if (targetUrl.startsWith("alipays://")) {
					oauth_title_tv.setText("网页请求打开支付宝");
					noContent_tv.setText("禁止当前网站打开支付宝");
				}
			}

	
			RelativeLayout oauthOnce = (RelativeLayout)window.findViewById(R.id.oauth_once);
			oauthOnce.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Nothing is saved here, so the next request for this scheme from this host
					// prompts again.
					openExternalUrl(context, targetUrl);
					oauthDialog.dismiss();
				}
			});
	
			RelativeLayout oauthAlways = (RelativeLayout)window.findViewById(R.id.oauth_always);
			oauthAlways.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Writing "white" plus the scheme matches the prefix test in handleUrl, so
					// later requests for this scheme from this host open without a prompt.
					String value = "white" + scheme;
					DomainDataBean dbean = new DomainDataBean();
					dbean.setStarts(value);
					domainMap.put(scheme, dbean);
					DomainManager.getInstance(context).saveDomainData(host,domainMap);
					openExternalUrl(context, targetUrl);
					oauthDialog.dismiss();
				}
			});
	
			RelativeLayout oauthNo = (RelativeLayout)window.findViewById(R.id.oauth_no);
		    oauthNo.setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v)
				{
					// Writing "black" plus the scheme makes later requests for this scheme from
					// this host drop silently. Nothing opens now either.
					String value = "black" + scheme;
					DomainDataBean dbean = new DomainDataBean();
					dbean.setStarts(value);
					domainMap.put(scheme, dbean);
					DomainManager.getInstance(context).saveDomainData(host,domainMap);
					oauthDialog.dismiss();
				}
			});
	
			RelativeLayout cancel = (RelativeLayout)window.findViewById(R.id.oauth_cancel);
			cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Dismisses with nothing saved. Touching outside the dialog has the same
					// effect because canceled-on-touch-outside is set.
					oauthDialog.dismiss();
				}
			});

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Reads the browser theme preference, which defaults to "day". Only "night" shows the
			// overlay view inside the dialog; any other value hides it.
			String modelCurrent = preferences.getString("browser_model", "day");
			RelativeLayout popwindowlay = (RelativeLayout)window.findViewById(R.id.oauth_popwindow_converview);
			if (modelCurrent.equals("night")) {
				popwindowlay.setVisibility(View.VISIBLE);
			} else {
				popwindowlay.setVisibility(View.GONE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean hasChineseAppName(Context context) {
		try {
			// Looks for any character in U+4E00 to U+9FA5, the main CJK ideograph block. A null
			// label or a failed resource lookup throws into the catch and yields false.
			Pattern CHINESE_PATTERN = Pattern.compile("[\u4E00-\u9FA5]");
			Matcher matcher = CHINESE_PATTERN.matcher(getAppLabel(context));
			return matcher.find();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void showLoadingDialog(Context context, String title) {
		try {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.dialog_loading, null);// 得到加载view
			LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_loading_view);// 加载布局
			TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
			tipTextView.setText(title);// 设置加载信息
			// Only one loading dialog is held: one still showing is dismissed before it is replaced.
			dismissLoadingDialog();
			loadingDialog = new BaseDialog(context, R.style.LoadingDialogStyle);// 创建自定义样式dialog
			// The back key cancels the dialog but outside touches do not. Below, it is set to full
			// width, centered, with no dim behind it.
			loadingDialog.setCancelable(true);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));//设置布局

			Window window = loadingDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			window.setGravity(Gravity.CENTER);
			window.setAttributes(lp);
			window.setDimAmount(0);
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the URL in an ACTION_VIEW intent and leaves starting it to
	 * WebUtils.startActivitySafely. Any parse or start exception is printed.
	 */
	private static void openExternalUrl(Context context, String url) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			WebUtils.startActivitySafely(context, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the field only when the dialog was showing. A dialog already dismissed elsewhere
	 * stays referenced until the next showLoadingDialog replaces it.
	 */
	public static void dismissLoadingDialog() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}
}
