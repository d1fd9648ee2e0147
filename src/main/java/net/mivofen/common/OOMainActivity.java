/*
 * Hosts the app and publishes the live instance in a static field for other classes. Its lifecycle
 * drives the OOWebView singleton and the billing service, which is bound in onCreate and unbound
 * in onDestroy. Purchase results return through onActivityResult.
 */
package net.mivofen.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import net.mivofen.common.billing.OOAppBilling;

/**
 * アプリのActivity。各クラスはgetActivity()で参照する。
 */
public class OOMainActivity extends Activity {

	/**
	 * Null before the first onCreate and after onDestroy, so callers of getActivity() can get
	 * null.
	 */
	private static OOMainActivity activity = null;

	/** ページ読み込み中のダイアログ */
	private ProgressDialog progressDialog = null;

	public static OOMainActivity getActivity() {
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		OOWebView.getInstance().initOOWebView();
		OOAppBilling.getInstance().bindService();
	}

	@Override
	protected void onDestroy() {
		OOAppBilling.getInstance().unbindService();
		// Clears the field only if this instance is still the published one, so a newer activity's
		// reference survives an older one's destroy.
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == OOAppBilling.REQUEST_CODE) {
			OOAppBilling.getInstance().handleActivityResult(resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public native void nativePurchasingResult(int code);
}
