/*
 * The app's start under Robolectric, the Android host: binds the billing stand-in as the device's
 * store, starts OOMainActivity and prints what it holds. README: mvn test -Dtest=StartApp
 */
package net.mivofen.common.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.OOWebView;
import net.mivofen.common.billing.OOAppBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    new PlayBillingService(RuntimeEnvironment.getApplication()).bind();
    OOMainActivity activity = Robolectric.buildActivity(OOMainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("OOMainActivity started: " + (OOMainActivity.getActivity() == activity)
            + "; web view shown: " + OOWebView.isShow()
            + "; payment possible: " + (OOAppBilling.getInstance().getCanPayment()
                    == OOAppBilling.PAYMENT_POSSIBLE));
  }
}
