/*
 * Stand-in for Google Play's in-app billing service (API 3), which is not here. It answers unpaid:
 * it owns nothing until a caller's own addOwnedItem. A run binds it with bind(), through
 * Robolectric, for the billing intent, as the device's store would be bound.
 */
package com.android.vending.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

public class PlayBillingService extends IInAppBillingService.Stub {

  public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

  private static final int RESULT_OK = 0;
  private static final int RESULT_ITEM_ALREADY_OWNED = 7;
  private static final int RESULT_ITEM_NOT_OWNED = 8;

  private final Application context;
  /** productId to purchaseToken */
  private final Map<String, String> owned = new LinkedHashMap<>();

  public PlayBillingService(Application context) {
    this.context = context;
  }

  /** Serves this store to the app's next bindService for the billing intent. */
  public PlayBillingService bind() {
    Shadows.shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(BIND_ACTION).setPackage("com.android.vending"),
            new ComponentName("com.android.vending", "InAppBillingService"), this);
    return this;
  }

  public void addOwnedItem(String productId) {
    owned.put(productId, "token:" + productId);
  }

  public boolean isOwned(String productId) {
    return owned.containsKey(productId);
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
          String developerPayload) throws RemoteException {
    Bundle bundle = new Bundle();
    if (owned.containsKey(sku)) {
      bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
      return bundle;
    }
    Intent buy = new Intent("com.android.vending.billing.PURCHASE")
            .setPackage(packageName).putExtra("ITEM_ID", sku);
    bundle.putInt("RESPONSE_CODE", RESULT_OK);
    bundle.putParcelable("BUY_INTENT",
            PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
    return bundle;
  }

  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type,
          String continuationToken) throws RemoteException {
    ArrayList<String> data = new ArrayList<>();
    try {
      for (Map.Entry<String, String> item : owned.entrySet()) {
        // Google Play's purchase data also carries fields such as orderId, packageName and
        // purchaseTime; this stub writes only productId, purchaseToken and purchaseState.
        data.add(new JSONObject().put("productId", item.getKey())
                .put("purchaseToken", item.getValue()).put("purchaseState", 0).toString());
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", RESULT_OK);
    // Google Play's service also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST;
    // this stub returns only the data list, so owned items come without signatures.
    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    return bundle;
  }

  @Override
  public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    return owned.values().remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
  }
}
