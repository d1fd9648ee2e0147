/*
 * Robolectric tests for purchasing through OOAppBilling, purchase-signature checks in Security,
 * and the private-file helpers in FileUtil. Each scenario binds a PlayBillingService, sometimes
 * overridden to fail, before starting OOMainActivity, so billing connects to it during onCreate.
 * Results that the billing code reports to the engine are read from the ShadowOOMainActivity of
 * the most recently started activity.
 */
package net.mivofen.common.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.PlayBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.OOWebViewTest;
import net.mivofen.common.billing.util.Security;
import net.mivofen.common.engine.ShadowOOMainActivity;
import net.mivofen.common.exceptions.ActivityNullException;
import net.mivofen.common.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

  /**
   * Purchase data in the shape that PlayBillingService.getPurchases builds, with purchaseState 0.
   */
  private static final String PURCHASE =
          "{\"productId\":\"gem100\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";

  private final OOAppBilling billing = OOAppBilling.getInstance();
  private OOMainActivity activity;

  /**
   * Binding must come before setup, because the bindService in onCreate looks up the service
   * registered for the billing intent. Idling then runs main-looper work queued during setup.
   */
  private ActivityController<OOMainActivity> start(PlayBillingService store) {
    store.bind();
    ActivityController<OOMainActivity> controller =
            Robolectric.buildActivity(OOMainActivity.class).setup();
    OOWebViewTest.idle();
    // Overwritten on each start, so engineResults then reads the newest activity's shadow.
    activity = controller.get();
    return controller;
  }

  private PlayBillingService store() {
    return new PlayBillingService(RuntimeEnvironment.getApplication());
  }

  private List<Integer> engineResults() {
    return ((ShadowOOMainActivity) Shadow.extract(activity)).purchasingResults;
  }

  @Test
  public void purchaseStartsTheStoresBuyIntentForResult() {
    start(store());
    billing.requestPurchase("gem100", 120);
    // A successful buy intent is launched with startIntentSenderForResult under REQUEST_CODE, and
    // nothing is reported to the engine yet.
    IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
    assertEquals(OOAppBilling.REQUEST_CODE, request.requestCode);
    assertTrue(engineResults().isEmpty());
  }

  @Test
  public void ownedItemIsConsumedAndPurchaseAskedAgain() {
    PlayBillingService store = store();
    store.addOwnedItem("gem100");
    start(store);
    // The store answers 7 (already owned) for gem100, and billing consumes its token, which
    // removes it. The next getBuyIntent then returns a buy intent, and that intent is launched.
    billing.requestPurchase("gem100", 120);
    assertFalse(store.isOwned("gem100"));
    assertEquals(OOAppBilling.REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
  }

  @Test
  public void storeErrorsTellTheEngine() {
    start(new PlayBillingService(RuntimeEnvironment.getApplication()) {
      @Override
      public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
              String developerPayload) throws RemoteException {
        throw new RemoteException("store gone");
      }
    });
    // A RemoteException from the store is reported as FAILURE.
    billing.requestPurchase("gem100", 120);
    assertEquals(Arrays.asList(OOBillingBase.FAILURE), engineResults());
    // A second start replaces activity, so the list below holds only this store's result.
    start(new PlayBillingService(RuntimeEnvironment.getApplication()) {
      @Override
      public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
              String developerPayload) {
        Bundle unavailable = new Bundle();
        unavailable.putInt("RESPONSE_CODE", 3);
        return unavailable;
      }
    });
    // RESPONSE_CODE 3 from getBuyIntent is reported as NO_RETRY.
    billing.requestPurchase("gem100", 120);
    assertEquals(Arrays.asList(OOBillingBase.NO_RETRY), engineResults());
  }

  @Test
  public void cancelledOrUnverifiedResultIsNoRetry() {
    start(store());
    shadowOf(activity).callOnActivityResult(OOAppBilling.REQUEST_CODE, Activity.RESULT_CANCELED, null);
    Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", PURCHASE)
            .putExtra(OOAppBilling.RESPONSE_INAPP_SIGNATURE, "c2lnbmF0dXJl");
    shadowOf(activity).callOnActivityResult(OOAppBilling.REQUEST_CODE, Activity.RESULT_OK, data);
    // An unknown request code goes to the Activity's own handling and reports nothing, so only two
    // codes are recorded.
    shadowOf(activity).callOnActivityResult(7, Activity.RESULT_CANCELED, null);
    assertEquals(Arrays.asList(OOBillingBase.NO_RETRY, OOBillingBase.NO_RETRY), engineResults());
    // No receipt is written for an unverified purchase.
    assertTrue(FileUtil.isNotExists("receipt"));
  }

  @Test
  public void securityVerifiesOnlyASignatureOfTheKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    KeyPair key = generator.generateKeyPair();
    KeyPair other = generator.generateKeyPair();
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(key.getPrivate());
    // The data is signed as UTF-8, the same bytes verifyPurchase takes from getBytes() on Android.
    signer.update(PURCHASE.getBytes(StandardCharsets.UTF_8));
    String signature = Base64.getEncoder().encodeToString(signer.sign());
    String publicKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());

    assertTrue(Security.verifyPurchase(publicKey, PURCHASE, signature));
    // Each of these gives false: changed data, a different key, an empty key, a null signature,
    // Base64 that is not an X.509 key, and text that is not Base64.
    assertFalse(Security.verifyPurchase(publicKey, PURCHASE.replace("100", "999"), signature));
    assertFalse(Security.verifyPurchase(
            Base64.getEncoder().encodeToString(other.getPublic().getEncoded()), PURCHASE, signature));
    assertFalse(Security.verifyPurchase("", PURCHASE, signature));
    assertFalse(Security.verifyPurchase(publicKey, PURCHASE, null));
    assertFalse(Security.verifyPurchase("bm90IGEga2V5", PURCHASE, signature));
    assertFalse(Security.verifyPurchase(publicKey, PURCHASE, "%%%"));
  }

  @Test
  public void receiptStoresBase64OfTheInnerJson() {
    start(store());
    billing.writeBase64Receipt(PURCHASE);
    // The receipt is the purchase JSON with its outer braces removed, the inside Base64-encoded,
    // and the braces put back around it.
    String inner = PURCHASE.substring(1, PURCHASE.length() - 1);
    assertEquals("{" + Base64.getEncoder().encodeToString(inner.getBytes()) + "}",
            FileUtil.read("receipt"));
  }

  @Test
  public void fileUtilWritesReadsAndDeletesPrivateFiles() {
    ActivityController<OOMainActivity> controller = start(store());
    assertNull(FileUtil.read("save"));
    // A null content writes nothing and returns false.
    assertFalse(FileUtil.writePrivate("save", null));
    assertTrue(FileUtil.isNotExists("save"));
    // CRLF and LF line ends are kept as written.
    assertTrue(FileUtil.writePrivate("save", "line1\r\nline2\n"));
    assertTrue(FileUtil.isExists("save"));
    assertEquals("line1\r\nline2\n", FileUtil.read("save"));
    assertTrue(FileUtil.delete("save"));
    assertTrue(FileUtil.isNotExists("save"));
    // Deleting a file that is not there still returns true.
    assertTrue(FileUtil.delete("save"));

    controller.destroy();
    try {
      // With the activity destroyed, getActivity() is null and FileUtil throws
      // ActivityNullException.
      FileUtil.write("save", "x", 0);
      fail();
    } catch (ActivityNullException expected) {
      assertEquals("OOMainActivity=null", expected.getMessage());
    }
  }
}
