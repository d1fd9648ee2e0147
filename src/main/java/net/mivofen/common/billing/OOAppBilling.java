/*
 * Drives in-app purchases through the store's billing service, API version 3, over a bound binder
 * interface. bindService starts the connection, whose callbacks set and clear billingService.
 * requestPurchase asks for a buy intent and opens the store's purchase screen; the outcome comes
 * back through handleActivityResult, which checks the signature, saves the receipt, reports the
 * sale to Track and passes a result code to native code through purchaseResult. When the store
 * answers that the item is already owned, owned purchases are consumed and the request is retried.
 * The price given to requestPurchase is kept in a field until the result arrives.
 */
package net.mivofen.common.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import it.partytrack.sdk.Track;

import java.util.List;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.billing.util.Security;
import net.mivofen.common.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play Billing クラス
 */
public class OOAppBilling extends OOBillingBase {

	//---------------------------------------
	// service binderとの通信用
	//---------------------------------------
	private IInAppBillingService billingService = null;
	/**
	 * Set by bindService and kept after unbindService; unbindService acts only when it is
	 * non-null, meaning a bind was attempted.
	 */
	private ServiceConnection serviceConnection = null;

	//---------------------------------------
	// result key
	//---------------------------------------
    private static final String KEY_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String KEY_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String KEY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	//---------------------------------------
	// request code
	//---------------------------------------
	public static final int REQUEST_CODE = 1001;

	//---------------------------------------
	// API Version
	// IABは3のみ
	//---------------------------------------
	private static final int API_VERSION = 3;

	private static final String TAG = OOAppBilling.class.getSimpleName();
	// デベロッパーコンソールに登録したPublicKey
	private static final String BASE64_ENCODED_PUBLICKEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh0RHxgwu0CO6QHWx8UaGNUTSAbJ8e259w/dlmLshbrScOjoTe3qejrjXz0ONV/oRlBCAbEb6mASb6UjlwrYr9YxTbwhmQduPFsAU/YK/zMQZv2tAlVRfLvIrd0NrGObrU4OPuuDWYjzl4XTKOHf93lvThfSnOcuDt/mmioxRBqZ78jTSt+Hhk3JqwaEBK5nU1P0wXFC3bJAtqh5V3fdMe2z5qyNnZF3y5WL+rhd16rik3KNszv1jPHhj5D81lOXDif75LQpWI5k4nb9CXB1hiXsZpAzztcI437pWFSixZ+FFcKjtZvdZe8MB75/nfZD5T66z+kYUXUQl9CF8w2lIewIDAQAB";
	/**
	 * Price from the latest requestPurchase, read by handleActivityResult for the Track report; a
	 * second request before the first result replaces it.
	 */
	private int price;

	private static final OOAppBilling instance = new OOAppBilling();
	public static OOAppBilling getInstance() {
		return instance;
	}
	private OOAppBilling() {
		// private
	}

	private static final String INTENT_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * A true return from bindService only means the bind started; billingService is assigned later
	 * in onServiceConnected, so canPayment can read PAYMENT_POSSIBLE while billingService is still
	 * null. A failed bind or a SecurityException leaves canPayment unchanged.
	 */
	public void bindService() {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				OOAppBilling.this.billingService =
						IInAppBillingService.Stub.asInterface(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				OOAppBilling.this.billingService = null;
			}
		};
		boolean bindService = false;
		try {
			OOMainActivity activity = OOMainActivity.getActivity();
			Intent intent = new Intent(INTENT_ACTION);
			// Android 5.0以降は明示的なIntentのみbindできる
			intent.setPackage("com.android.vending");
			bindService = activity.bindService(intent,
					serviceConnection, Context.BIND_AUTO_CREATE);
			// サービスのバインド
			if (bindService) {
				// サービスへの接続に成功しました
				setCanPayment(PAYMENT_POSSIBLE);
				LogUtil.d(TAG, LogUtil.getMethodName(),
						"billingService bind success");
			} else {
				// サービスへの接続に失敗しました
				LogUtil.d(TAG, LogUtil.getMethodName(),
						"Could not bind to the MarketBillingService.");
			}
		} catch (SecurityException sec) {
			LogUtil.e(TAG, LogUtil.getMethodName(), sec);
		}
	}

	public void unbindService() {
		if (serviceConnection != null) {
			OOMainActivity.getActivity().unbindService(serviceConnection);
		}
	}
	
	/**
	 * Response 0 opens the purchase screen under REQUEST_CODE; 7 consumes owned items and calls
	 * this method again with the same arguments; any other code reports NO_RETRY, and a
	 * RemoteException reports FAILURE. handleActivityResult does not consume a finished purchase,
	 * so buying the same product again takes the 7 path first.
	 */
	public void requestPurchase(String productId, int price) {
		this.price = price;
		Bundle buyIntentBundle = null;
		try {
			buyIntentBundle = billingService.getBuyIntent(
					API_VERSION,
					OOMainActivity.getActivity().getPackageName(),
					productId, "inapp", "developerPayload");
		} catch (RemoteException e1) {
			// 購入に失敗
			purchaseResult(FAILURE);
			return;
		}
		int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
		LogUtil.d(TAG, "requestPurchase ", "responseCode:" + responseCode);
		if (responseCode == 0) {
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(
					KEY_BUY_INTENT);
			try {
				OOMainActivity.getActivity().startIntentSenderForResult(
						pendingIntent.getIntentSender(),
						REQUEST_CODE, new Intent(), 0, 0, 0);
				// このプロセスが終わった後、activityResultが呼ばれる。
			} catch (IntentSender.SendIntentException e) {
				// 購入に失敗
				purchaseResult(FAILURE);
			}
		} else if (responseCode == 7) {
			// すでに購入済みアイテムの場合
			alreadyOwnedItem();
			requestPurchase(productId, price);
		} else {
			// 購入に失敗
			purchaseResult(NO_RETRY);
		}
	}

	/**
	 * Pages through owned in-app purchases, passing each page's continuation token to the next
	 * getPurchases call until none comes back, and tries to consume each one; the outcome of each
	 * consume is not checked here. An error response reports FAILURE.
	 */
	private void alreadyOwnedItem() {
		// 購入済みアイテムの消費をする。
		try {
			String continuationToken = null;
			while (true) {
				Bundle ownedItems = billingService.getPurchases(
						API_VERSION, OOMainActivity.getActivity().getPackageName(),
						"inapp", continuationToken);

				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					List<String> oldPurchaseDataList =
							ownedItems.getStringArrayList(
									KEY_INAPP_PURCHASE_DATA_LIST);
					continuationToken =
							ownedItems.getString(
									KEY_INAPP_CONTINUATION_TOKEN);
					for (int i = 0; i < oldPurchaseDataList.size(); ++i) {
						// 1つづつコンシュームする
						String purchaseData = oldPurchaseDataList.get(i);
						purchaseDataSendandJudge(purchaseData);
					}
				} else {
					// API呼び出しエラー
					// 購入失敗
					purchaseResult(FAILURE);
				}

				if (continuationToken == null) {
					break;
				}
			}
		} catch (RemoteException e) {
			// 購入失敗
			purchaseResult(FAILURE);
		}
	}

	/**
	 * Consumes one purchase only when purchaseState is 0, returning true only when the service
	 * answers 0. For purchaseToken t and state 0 it calls consumePurchase(3, package name, t); bad
	 * JSON, a missing key, another state or a RemoteException all give false.
	 */
	protected boolean purchaseDataSendandJudge(String purchaseData) {
		boolean isConsumed = false;
		try {
			JSONObject purchaseJson = purchaseDataToJson(purchaseData);
			if (purchaseJson != null) {
				// 注：注文トークンもしかすると空かもしれない
				String purchaseToken = purchaseJson.getString("purchaseToken");
				int purchaseState = purchaseJson.getInt("purchaseState");
				// 0がデフォルトの購入済み
				LogUtil.d(TAG, "purchaseDataSendandJudge:",
						"purchaseState");

				if (purchaseState == 0) {
					// consumePurchase
					int response = billingService.consumePurchase(
							API_VERSION,
							OOMainActivity.getActivity().getPackageName(),
									purchaseToken);
					LogUtil.d(TAG, "consumePurchase", "response: "
							+ response);
					if (response == 0) {
						isConsumed = true;
					}
				}
			}
		} catch (JSONException e) {
			LogUtil.e(TAG, LogUtil.getMethodName(), e);
		} catch (RemoteException e) {
			LogUtil.e(TAG, LogUtil.getMethodName(), e);
		}
		return isConsumed;
	}

	/**
	 * With RESULT_OK and response 0, a failed signature check reports NO_RETRY. A valid one saves
	 * the receipt, sends productId with the stored price in JPY to Track and reports SUCCESS even
	 * if the Track step hits bad JSON. A missing RESPONSE_CODE extra counts as 0, and RESULT_OK
	 * with a non-zero response reports nothing.
	 */
	public void handleActivityResult(int resultCode, Intent data) {
		// 支払いを行う
		if (resultCode == Activity.RESULT_OK) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			if (responseCode == 0) {
				String purchaseData = data
						.getStringExtra(KEY_INAPP_PURCHASE_DATA);
				String dataSignature = data
						.getStringExtra(RESPONSE_INAPP_SIGNATURE);

				// 検証
				boolean verifyResult = Security
						.verifyPurchase(BASE64_ENCODED_PUBLICKEY,
								purchaseData, dataSignature);

				// nativeを呼び出す。
				if (!verifyResult) {
					// 失敗
					purchaseResult(NO_RETRY);
				} else {
					writeBase64Receipt(purchaseData);

					JSONObject purchaseJSON = null;
					try {
						purchaseJSON = new JSONObject(purchaseData);
						Track.payment(purchaseJSON.getString("productId"),
								price, "JPY", 1);
					} catch (JSONException e) {
						LogUtil.d(TAG, LogUtil.getMethodName(), e);
					}

					// 成功を伝える
					purchaseResult(SUCCESS);
				}
			}
		} else {
			// 購入に失敗
			purchaseResult(NO_RETRY);
		}
	}

	/**
	 * Returns null instead of throwing when the text does not parse as a JSON object;
	 * purchaseDataSendandJudge then skips that entry.
	 */
	private JSONObject purchaseDataToJson(String purchaseData) {
		JSONObject purchaseJson = null;
		try {
			purchaseJson = new JSONObject(purchaseData);
		} catch (JSONException e) {
			LogUtil.e(TAG, LogUtil.getMethodName(), e);
		}
		return purchaseJson;
	}
}
