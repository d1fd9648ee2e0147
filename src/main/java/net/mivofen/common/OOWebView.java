package net.mivofen.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.activeandroid.util.Log;

import net.mivofen.common.jsinterface.Browser;
import net.mivofen.common.jsinterface.ClipBoard;
import net.mivofen.common.jsinterface.InputDialog;
import net.mivofen.common.jsinterface.WebFont;
import net.mivofen.common.utils.LogUtil;

public class OOWebView {

	private final static String TAG = OOWebView.class.getSimpleName();

	/** ブラウザで開くモード */
	private static final int MODE_BROWSER = 0;

	/** 詳細画面のWebViewで開くモード */
	private static final int MODE_DETAIL = 1;

	private static final int MODE_OTHERAPP = 2;

	private static final int MODE_JELLY_BEAN = 3;

    private static final int MODE_DETAIL_RESOURCE = 4;

	/**
	 * Returns the one eagerly created instance; the private constructor keeps any other from being
	 * made.
	 */
	public static OOWebView getInstance() {
		return OOWEBVIEW;
	}

	private static final OOWebView OOWEBVIEW = new OOWebView();

	/**
	 * True from the end of displayWebView's setup until removeWebViewInner clears the field; it
	 * does not reflect the visibility set by setVisible.
	 */
	public static boolean isShow() {
		return getInstance().webView != null;
	}

	/**
	 * Creates the container that every later WebView is added to, so displayWebView depends on
	 * this having run. Cookies are accepted and all stored cookies are cleared, so each session
	 * starts with none.
	 */
	public void initOOWebView() {
		final OOMainActivity activity = OOMainActivity.getActivity();
		webLayout = new LinearLayout(activity);
		activity.addContentView(webLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// cookie周り
		CookieSyncManager.createInstance(activity);
		CookieSyncManager.getInstance().startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();
	}

	private OOWebView() {
		Log.i("construct OOWebView");
	}

	/**
	 * Set by displayWebView so the first page start in a new view shows no progress dialog;
	 * onPageStarted clears it, so each later navigation shows the dialog.
	 */
	boolean isSkipProgress = false;

	private LinearLayout webLayout = null;

	/**
	 * Null when no view exists; back, forward, reload, stopLoading and setBackgroundTransparent
	 * use it without a null check, so they expect displayWebView to have run.
	 */
	private WebView webView = null;

	/**
	 * Only records the cookie; nothing reaches CookieManager until loadUrl sees the flag. For name
	 * a, value 1 and domain d the stored string is a=1; domain=d; and a later call replaces it.
	 */
	public void setCookie(String name, String value, String domain) {
		LogUtil.d(TAG, LogUtil.getMethodName(), " name=", name, " value=",
				value, " domain=", domain);
		cookieString = name + "=" + value + "; domain=" + domain + ";";
		cookieSettingFlg = true;
	}

	/**
	 * Builds a new view at the given margins and size, starting hidden until setVisible(true),
	 * with JavaScript on, caching off and four script interfaces registered. The caller blocks
	 * until the UI thread finishes setup, so a later getView or updateURL sees the new view.
	 */
	public void displayWebView(int x, int y, int width, int height) {
		LogUtil.d(TAG, LogUtil.getMethodName());
		isSkipProgress = true;
		final OOMainActivity activity = OOMainActivity.getActivity();
		// UIスレッド作成
		Runnable r = new Runnable() {

			@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
			@Override
			public void run() {
				// WebViewがあれば消す
				removeWebViewInner();
				LogUtil.d(TAG, LogUtil.getMethodName(), ":run");
				// cookie削除
				CookieManager cookieManager = CookieManager.getInstance();
				// Cookies are cleared for every new view, so a cookie from setCookie reaches pages
				// only through loadUrl's injection.
				cookieManager.removeAllCookie();
				// new webview
				webView = new WebView(activity);
				// Each interface is visible to page script under its simple class name;
				// removeWebViewInner removes them by the same names, so both places must stay in
				// step.
				webView.addJavascriptInterface(
						new InputDialog(activity),
						InputDialog.class.getSimpleName());
				webView.addJavascriptInterface(new Browser(), Browser.class.getSimpleName());
				webView.addJavascriptInterface(new ClipBoard(), ClipBoard.class.getSimpleName());
				webView.addJavascriptInterface(new WebFont(), WebFont.class.getSimpleName());
				webLayout.addView(webView);
				OOWebView.this.setVisible(false);

				// rect
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) webView
						.getLayoutParams();
				param.leftMargin = x;
				param.topMargin = y;
				param.width = width;
				param.height = height;
				webView.setLayoutParams(param);
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				// setting
				WebSettings settings = webView.getSettings();
				webView.setBackgroundColor(Color.WHITE);
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				settings.setAppCacheEnabled(false);
				settings.setDefaultTextEncodingName("UTF-8");
				settings.setLoadWithOverviewMode(true);
				settings.setUseWideViewPort(true);
				settings.setJavaScriptEnabled(true);
				settings.setBuiltInZoomControls(false);
				settings.setSupportZoom(true);
				webView.setWebViewClient(new OOWebViewClient());
				webView.setActivated(true);
				webView.setFocusableInTouchMode(true);
				// Inside run, this is the Runnable r itself, so this notify wakes the caller
				// waiting on r below.
				synchronized (this) {
					this.notify();
				}
			}
		};
		// The caller holds r's monitor while posting, so the UI thread's notify cannot happen
		// until wait releases that monitor; the wake-up therefore cannot be missed.
		synchronized (r) {
			activity.runOnUiThread(r);
			try {
				// An interrupt ends the wait early and is only logged, so the caller may go on
				// before the view exists.
				r.wait();
			} catch (InterruptedException e) {
				LogUtil.e(TAG, LogUtil.getMethodName(), e);
			}
		}
	}

	/**
	 * 起動時にcookieを一回セットするフラグ
	 */
	private boolean cookieSettingFlg = false;

	/**
	 * セットするCookie
	 */
	private String cookieString = null;

	private class OOWebViewClient extends WebViewClient {

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returning true keeps the WebView from loading the URL itself; the boolean from loadUrl
		 * is ignored here.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// loadUrl has already loaded the page or handed a native:// link to the engine.
			loadUrl(view, url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogUtil.d(TAG, LogUtil.getMethodName());
			if (!isSkipProgress) {
				OOMainActivity.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						OOMainActivity activity = OOMainActivity
								.getActivity();
						activity.showProgressDialog();
					}
				});
			}
			isSkipProgress = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LogUtil.d(TAG, LogUtil.getMethodName());
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = "null";
			if (cookieManager.getCookie(url) != null) {
				cookie = cookieManager.getCookie(url);
			}
			LogUtil.d(TAG, "setting cookie:", cookie);
			// Runs on every finished page, so callbackLoadFinish reaches native code after each
			// navigation, not only the first.
			webViewFinish();
			final OOMainActivity activity = OOMainActivity.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					OOMainActivity activity = OOMainActivity.getActivity();
					activity.dismissProgressDialog();
				}
			});
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LogUtil.d(TAG, "onReceivedError errorcode:" + errorCode);
			// A failed load ends in the same webViewFinish, so native code gets the same finish
			// callback for errors as for success.
			webViewFinish();
			OOMainActivity.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					OOMainActivity activity = OOMainActivity
							.getActivity();
					activity.dismissProgressDialog();
				}
			});
		}
	}

	/**
	 * Shared end step for finished and failed loads: stops the cookie sync started in
	 * initOOWebView, then notifies native code.
	 */
	private void webViewFinish() {
		// sync
		CookieSyncManager.getInstance().stopSync();
		callbackLoadFinish();
	}

	/**
	 * Declared native, so their bodies come from a library bound through JNI.
	 */
	public native void callbackStatus(int status);

	public native void callbackLoadFinish();

	public native void invokeNative(String urlstr);

	/**
	 * MODE_OTHERAPP always uses the Browser helper, as does MODE_JELLY_BEAN on API 16 or 17. Every
	 * other case, MODE_BROWSER included, loads in the embedded view on the UI thread;
	 * MODE_DETAIL_RESOURCE first prepends the asset prefix, so help/index.html is read from the
	 * app's assets folder.
	 */
	public void updateURL(final String url, final int mode) {
		boolean isOtherOK = isJellyBean();
		OOMainActivity activity = OOMainActivity.getActivity();
		isOtherOK = isOtherOK && mode == MODE_JELLY_BEAN;
		if (mode == MODE_OTHERAPP || isOtherOK) {
			new Browser().show(url);
		} else {
            final String mainUrl = mode == MODE_DETAIL_RESOURCE ? "file:///android_asset/" + url : url;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
					LogUtil.d(TAG, "updateURL", "run ", mainUrl);
					loadUrl(webView, mainUrl);
					LogUtil.d(TAG, "updateURL:", "call");
                }
            });
		}
	}

	/**
	 * urlから読み込む
	 *
	 * @param view
	 * @param url
	 */
	public boolean loadUrl(WebView view, String url) {
		// True when the view was asked to load the URL, false when it went to native code;
		// shouldOverrideUrlLoading and updateURL both ignore it.
		boolean flg = true;
		if (url.startsWith("native://")) {
			// native呼び出し
			invokeNative(url.substring("native://".length()));
			flg = false;
		} else {
			// Once setCookie has run, each load may inject the stored cookie for that URL and then
			// forces a sync so the cookie is written before the request is made.
			if (cookieSettingFlg) {
				final CookieManager cookieManager = CookieManager
						.getInstance();
				// 未設定の場合のみcookieをセットする
				if (TextUtils.isEmpty(cookieManager.getCookie(url))) {
					cookieManager.setCookie(url, cookieString);
				}
				CookieSyncManager.getInstance().sync();
				LogUtil.d(TAG, "setting cookie:", cookieManager.getCookie(url));
			}
			view.loadUrl(url);
		}
		return flg;
	}

	/**
	 * Posts teardown to the UI thread and returns at once; the field is cleared only when the
	 * runnable runs, so isShow may still be true right after this call.
	 */
	public void removeWebView() {
		if (webView != null) {
			OOMainActivity activity = OOMainActivity.getActivity();
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					removeWebViewInner();
					LogUtil.d(TAG, LogUtil.getMethodName(), "call");
				}
			});
		}
	}

	/**
	 * remove webview
	 */
	private void removeWebViewInner() {
		// Teardown stops loading, drops the client so no more callbacks reach this class, removes
		// the script interfaces, destroys the view and empties the container. Clearing the field
		// makes isShow false and lets displayWebView start fresh.
		if (webView != null) {
			webView.removeAllViews();
			webView.stopLoading();
			webView.clearAnimation();
			webView.clearFocus();
			webView.setWebViewClient(null);
			webView.clearHistory();
			webView.destroyDrawingCache();
			webView.removeJavascriptInterface(InputDialog.class.getSimpleName());
			webView.removeJavascriptInterface(Browser.class.getSimpleName());
			webView.removeJavascriptInterface(ClipBoard.class.getSimpleName());
			webView.removeJavascriptInterface(WebFont.class.getSimpleName());
			webView.destroy();
			webView = null;
			webLayout.removeAllViews();
		}
	}

	public WebView getView() {
		return webView;
	}

	public void back() {
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	public void forward() {
		if (webView.canGoForward()) {
			webView.goForward();
		}
	}

	public void reload() {
		webView.reload();
	}

	public void stopLoading() {
		webView.stopLoading();
	}

	/**
	 * Jelly Bean(API 16, 17)かどうかの判定
	 */
	public static boolean isJellyBean() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * Posts the change to the UI thread; GONE rather than INVISIBLE, so a hidden view takes no
	 * space in the container. Does nothing when no view exists.
	 */
	public void setVisible(final boolean visibleFlg) {
		if (webView != null) {
			OOMainActivity.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (visibleFlg) {
						webView.setVisibility(View.VISIBLE);
					} else {
						webView.setVisibility(View.GONE);
					}
				}
			});
		}
	}


	public void setBackgroundTransparent(final boolean transFlg) {
		OOMainActivity.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (transFlg) {
					webView.setBackgroundColor(Color.TRANSPARENT);
				} else {
					webView.setBackgroundColor(Color.WHITE);
				}
			}
		});
	}
}
