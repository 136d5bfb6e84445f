/*
 * Shows a web page in a WebView and, when a goods id is given, lets the user redeem credits for
 * that goods. The static start methods put the URL, title, goods id and the zoom and watermark
 * flags into Intent extras. onCreate reads these back in readIntentExtras before initViews, so the
 * toolbar and settings see them; initViews then calls setupWebView, which installs the clients and
 * loads the URL. A file chooser opened by the page is answered in onActivityResult through the
 * stored upload callbacks. Back walks the page history first, and only destroys the WebView and
 * leaves when there is none.
 */
package com.dortarex.mixin.app.user.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.ServerConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okrx.RxAdapter;
import com.dortarex.mixin.utils.DeviceInfoUtil;
import com.dortarex.mixin.utils.JsHelper;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.Md5Util;
import com.dortarex.mixin.widget.NumberProgressBar;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * 网页加载页面
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {
	private WebView webView;
	private Button exchangeButton;

	/**
	 * Stays empty when the Intent has no webUrl extra, and that empty value is what gets loaded
	 * and shared.
	 */
	private String url = "";
	private String title = "";
	/**
	 * -1 means no goods. initViews shows the exchange button only when this is above zero, and
	 * exchangeIntegral posts it as sid.
	 */
	private long goodsId = -1;

	private NumberProgressBar progressBar;
	private boolean supportZoom;

	// 网页选择文件的回调
	private ValueCallback<Uri> uploadMessage;
	/**
	 * Set in onShowFileChooser and answered in onActivityResult. It must be answered exactly once,
	 * with null on cancel, before the page can open another chooser.
	 */
	private ValueCallback<Uri[]> uploadMessageAboveL;
	TextView waterMarkView;

	private boolean needWater = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_activity);
		// Must come before initViews, which reads url, title, goodsId and supportZoom to build the
		// toolbar and the WebView settings.
		readIntentExtras();
		initViews();
	}

	/**
	 * 打开一个WebView Activity
	 *
	 * @param context 上下文
	 * @param url     网页链接
	 * @param title   网页标题
	 */
	public static void startWebView(Context context, String url, String title) {
		// Passes a null goods id and no zoom, so the page opens without the exchange button.
		startWebViewWithOptions(context, url, title, null, false);
	}

	/**
	 * 打开一个WebView Activity
	 *
	 * @param context     上下文
	 * @param url         网页链接
	 * @param title       网页标题
	 * @param supportZoom 是否支持缩放
	 */
	public static void startWebViewWithOptions(Context context, String url, String title, String goodsId, boolean supportZoom) {
		if (context == null) {
			throw new NullPointerException("Can not start activity with null context");
		}
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("webUrl", url);
		intent.putExtra("title", title);
		intent.putExtra("goodsId", goodsId);
		intent.putExtra("SupportZoom", supportZoom);
		context.startActivity(intent);
	}

	/**
	 * 打开一个WebView Activity
	 *
	 * @param context     上下文
	 * @param url         网页链接
	 * @param title       网页标题
	 * @param supportZoom 是否支持缩放
	 */
	public static void startWebViewWithWater(Context context, String url, String title, String goodsId, boolean supportZoom, boolean needWater) {
		if (context == null) {
			throw new NullPointerException("Can not start activity with null context");
		}
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("webUrl", url);
		intent.putExtra("title", title);
		intent.putExtra("goodsId", goodsId);
		intent.putExtra("SupportZoom", supportZoom);
		intent.putExtra("NeedWater", needWater);
		context.startActivity(intent);
	}

	/**
	 * 打开一个WebView Activity
	 *
	 * @param activity    上下文
	 * @param requestCode 请求码
	 * @param url         网页链接
	 * @param title       网页标题
	 * @param goodsId     商品ID
	 */
	public static void startWebViewForResult(Activity activity, int requestCode, String url, String title, long goodsId) {
		if (activity == null) {
			throw new NullPointerException("Can not start activity with null activity");
		}
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("webUrl", url);
		intent.putExtra("title", title);
		// Unlike the other starters, this one puts the goods id as a long, the type
		// readIntentExtras reads with getLongExtra. It also starts for a result, so the RESULT_OK
		// set after a successful exchange reaches the caller under requestCode.
		intent.putExtra("goodsId", goodsId);
		activity.startActivityForResult(intent, requestCode);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		webView = findViewById(R.id.integral_wv_show_web_view);
		exchangeButton = findViewById(R.id.btn_integral_exchange);
		progressBar = findViewById(R.id.integral_webview_progress);
		waterMarkView = findViewById(R.id.water_mark);

		exchangeButton.setOnClickListener(this);

		// The bundled agreement page gets no action icon and no listener. Every other page gets a
		// share icon with this activity as its click listener.
		if ("file:///android_asset/agreement.html".equals(url)) {
			setupToolbarFull(title, R.drawable.ic_clear_white, null, -1, -1, null);
		} else {
			setupToolbarFull(title, R.drawable.ic_clear_white, null, R.drawable.ic_share_white, -1, this);
		}

		// The button is only ever made visible here; otherwise it keeps its visibility from the
		// layout.
		if (goodsId > 0) {
			exchangeButton.setVisibility(View.VISIBLE);
		}

		// 去除滚动条样式
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// 设置支持Javascript
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);

		// Only the zoom flags differ between the branches, because the wide-viewport and overview
		// settings are applied again below in every case.
		if (supportZoom) {
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		} else {
			settings.setSupportZoom(false);
			settings.setBuiltInZoomControls(false);
		}
		// 适应屏幕宽度
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// From API 21 an HTTPS page may load HTTP resources; older versions keep the WebView
		// default.
		if (Build.VERSION.SDK_INT >= 21) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		setupWebView();
	}

	private void readIntentExtras() {
		if (getIntent().hasExtra("webUrl")) {
			url = getIntent().getExtras().getString("webUrl");
		}

		String defTitle = getString(R.string.app_name);
		// Falls back to the app name when the title extra is missing.
		title = getIntent().getExtras().getString("title", defTitle);
		// Gives -1 when the extra is missing or not stored as a long, which keeps the exchange
		// button hidden.
		goodsId = getIntent().getLongExtra("goodsId", -1);
		supportZoom = getIntent().getBooleanExtra("SupportZoom", false);
		needWater = getIntent().getBooleanExtra("NeedWater", false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_integral_exchange:
				exchangeIntegral();
				break;
			// Shares the page as plain text, with the title as subject and the URL as body,
			// through a chooser. Falling into the empty default has no effect.
			case R.id.btn_toolbar:
				// 分享网址
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// 设置分享列表的标题，并且每次都显示分享列表
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TEXT, url);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, "分享"));
			default:
		}
	}

	private void exchangeIntegral() {
		// The dialog is hidden again in handleResult on a response, or in onError on failure.
		showProgress(R.string.dialog_loading);

		HttpParams params = new HttpParams();
		params.put("sid", goodsId);

		// Posts the goods id, turns the body into a string and then a Result, and delivers it on
		// the main thread so the dialog, toast and finish calls run there.
		OkGoUtils.postRequest(Urls.getInstance().getCreditExchangeUrl(), params)
				.transform(StringConvert.create(), RxAdapter.create())
				.map(new Func1<String, Result>() {
					@Override
					public Result call(String s) {
						return Result.fromJsonMap(WebViewActivity.this, s);
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Result>() {

					@Override
					public void onCompleted() {

					}

					@Override
					public void onNext(Result result) {
						handleResult(result);
					}

					@Override
					public void onError(Throwable e) {
						// Any failure in the request or the parsing closes the page after a toast
						// with the exception message.
						hideProgress();
						showToast("发生异常,请稍候重试!错误信息:" + e.getMessage());
						finish();
					}

					public void handleResult(Result result) {
						hideProgress();

						// Only error code "0" counts as success; the page then reports RESULT_OK
						// and closes. Any other code shows the server message and keeps the page
						// open, so the user can try again.
						if ("0".equals(result.getErrorCode())) {
							showStatus(R.string.integral_goods_exchange_succ);

							setResult(RESULT_OK);
							finish();
						} else {
							showToast(result.getErrorMsg());
						}
					}
				});
	}

	private void setupWebView() {
		webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Web links load in this WebView. The JsHelper bridge is added only for
						// URLs under ServerConfig.getTaianUrl() + "police/" and removed for every
						// other URL, so it does not stay attached after navigating away.
						if (url.startsWith("http:") || url.startsWith("https:")) {
							if (url.startsWith(ServerConfig.getTaianUrl() + "police/")) {
								view.addJavascriptInterface(new JsHelper(), "JsHelper");
							} else {
								view.removeJavascriptInterface("JsHelper");
							}
							view.loadUrl(url);
							return false;
						}

						// Other schemes go to the system as ACTION_VIEW. If no app can open them,
						// the exception is printed and swallowed, and returning true stops the
						// WebView from trying to load them itself.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}

						return true;
					}

                    @Override
                    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
						// Leaves the SSL decision to the user: the positive button calls proceed
						// and the negative button calls cancel on the handler.
						AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
						builder.setTitle(R.string.https_tips_title);
						builder.setMessage(R.string.https_tips_content);
	                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
			                    if (DialogInterface.BUTTON_POSITIVE == which) {
				                    handler.proceed();
			                    } else if (DialogInterface.BUTTON_NEGATIVE == which) {
				                    handler.cancel();
			                    }
		                    }
	                    };

						builder.setPositiveButton(R.string.allow, onClickListener);
	                    builder.setNegativeButton(R.string.deny, onClickListener);
						builder.show();
                    }
				}
		);

		webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
					// The callback is kept until onActivityResult, which matches request code 0.
					// Returning true tells the WebView that the app will deliver the result.
					uploadMessageAboveL = filePathCallback;
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					startActivityForResult(
							Intent.createChooser(intent, "File Browser"),
							0);
					return true;
				}

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);

					// The bar appears at 0 and is hidden once progress reaches 80. For example,
					// the steps 0, 40 and 80 show, fill and then remove it before the page reaches
					// 100.
					if (newProgress == 0) {
						progressBar.setVisibility(View.VISIBLE);
					}

					progressBar.setProgress(newProgress);

					progressBar.postInvalidate();

					if (newProgress >= 80) {
						progressBar.setVisibility(View.GONE);
					}
				}

				@Override
				public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
					// The user is asked whether this origin may use the location; the answer is not kept.
					hideEmpty();

					AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
					builder.setMessage(origin);
					builder.setCancelable(false);
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Allows the origin only when the positive button was pressed.
							callback.invoke(origin, DialogInterface.BUTTON_POSITIVE == which, false);
						}
					};
					builder.setPositiveButton(R.string.allow, onClickListener);
					builder.setNegativeButton(R.string.deny, onClickListener);
					builder.show();
					super.onGeolocationPermissionsShowPrompt(origin, callback);
				}

			}
		);
		// the Links tab's pages reach the app through JsHelper
		if (url != null && url.startsWith(ServerConfig.getTaianUrl() + "police/")) {
			// Added before the first loadUrl because shouldOverrideUrlLoading does not run for it.
			// This gives the first page the same bridge rule as later navigations.
			webView.addJavascriptInterface(new JsHelper(), "JsHelper");
		}
		webView.loadUrl(url);

		LogUtil.logDebug("ddss", "showData");
	}

	@Override
	public void onBackPressed() {
		refresh();
	}
	public void refresh() {
		// Goes back in history while there is any. Otherwise it destroys the WebView and nulls it,
		// so onDestroy does not destroy it a second time, and then leaves.
		if (null != webView && webView.canGoBack()) {
			webView.goBack();
		} else {
			if (webView != null) {
				webView.removeAllViews();
				webView.destroy();
				webView = null;
			}

			LogUtil.logDebug("ddss", "onBackPressed");

			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The null check covers the case where refresh already destroyed the WebView on Back.
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled pick still answers the pending callback with null and clears it; otherwise
		// the page's file input would wait for ever.
		if (resultCode != RESULT_OK) {
			if (uploadMessageAboveL != null) {
				uploadMessageAboveL.onReceiveValue(null);
				uploadMessageAboveL = null;
			} else if (uploadMessage != null) {
				uploadMessage.onReceiveValue(null);
				uploadMessage = null;
			}
			return;
		}
		// Request code 0 comes only from onShowFileChooser. On API 21 and above the single picked
		// Uri is wrapped in a one-element array for the newer callback.
		if (requestCode == 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Uri[] results = new Uri[]{intent.getData()};
				uploadMessageAboveL.onReceiveValue(results);
			}
			else {
				Uri result = intent.getData();
				uploadMessage.onReceiveValue(result);
			}
		}
	}

	//检查权限
	public void hideEmpty() {
		// Asks for storage write permission. If it is granted and no session key exists yet, it
		// derives one: the MD5 hex of the device id joined with the current milliseconds, keeping
		// the first 16 characters. An existing key is never replaced. A denial only shows a status
		// tip, and errors are ignored.
		RxPermissions permission = new RxPermissions(this);

		permission.request(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})
				.subscribe(new Subscriber<Boolean>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onNext(Boolean isAllGranted) {
						handlePermission(isAllGranted);
					}

					@Override
					public void onError(Throwable e) {

					}

					public void handlePermission(Boolean isGranted) {
						if (isGranted) {
							if (TextUtils.isEmpty(appContext.getSessionKey())) {
								String orginSessionKey = Md5Util.md5Hex(DeviceInfoUtil.getDeviceId(WebViewActivity.this) + System.currentTimeMillis());
								String sessionKey = orginSessionKey.substring(0, 16);
								appContext.setSessionKey(sessionKey);
							}
						} else {
							showStatus(R.string.permission_tips);
						}
					}
				});
	}
}
