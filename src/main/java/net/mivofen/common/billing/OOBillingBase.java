/*
 * Holds the billing result and availability constants, the canPayment flag, and two steps shared
 * by billing subclasses: saving a receipt through FileUtil.writePrivate and passing a result code
 * to the main activity's nativePurchasingResult.
 */
package net.mivofen.common.billing;

import android.util.Base64;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.utils.FileUtil;

public class OOBillingBase {
	public static final int PAYMENT_NOT_POSSIBLE = 0;
	public static final int PAYMENT_POSSIBLE = 1;

	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	public static final int RE_FAILURE = 2;
	public static final int NO_RETRY = 3;
	private static final String PURCHASE_FILE_NAME = "receipt";

	/**
	 * 課金が可能かどうか
	 */
	private int canPayment = PAYMENT_NOT_POSSIBLE;

	/**
	 * 購入記録を保存する。
	 * @param jsonStr
	 */
	public void writeBase64Receipt(String jsonStr) {
		// Drops the first and last characters, the braces of a JSON object, encodes the rest and
		// wraps it in braces again; input shorter than two characters throws.
		String subStr = jsonStr.substring(1, jsonStr.length() - 1);
		// \r\n入ってしまう
		String base64str = Base64.encodeToString(subStr.getBytes(), Base64.NO_WRAP);
		FileUtil.writePrivate(PURCHASE_FILE_NAME, "{" + base64str + "}");
	}

	public void purchaseResult(int code) {
		OOMainActivity.getActivity().nativePurchasingResult(code);
	}

	public int getCanPayment() {
		return canPayment;
	}

	public void setCanPayment(int canPayment) {
		this.canPayment = canPayment;
	}
}
