/*
 * Stand-in for the game engine's C++ side (not here) behind OOMainActivity's native method. A
 * Robolectric shadow, registered in robolectric.properties: it records the purchase results.
 */
package net.mivofen.common.engine;

import java.util.ArrayList;
import java.util.List;

import net.mivofen.common.OOMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(OOMainActivity.class)
public class ShadowOOMainActivity extends ShadowActivity {

  /** Each code given to nativePurchasingResult, in order. */
  public final List<Integer> purchasingResults = new ArrayList<>();

  @Implementation
  protected void nativePurchasingResult(int code) {
    purchasingResults.add(code);
  }
}
