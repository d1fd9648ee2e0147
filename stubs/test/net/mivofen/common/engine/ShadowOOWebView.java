/*
 * Stand-in for the game engine's C++ side (not here) behind OOWebView's native methods. A Robolectric
 * shadow, registered in robolectric.properties: it records what OOWebView tells the engine.
 */
package net.mivofen.common.engine;

import java.util.ArrayList;
import java.util.List;

import net.mivofen.common.OOWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OOWebView.class)
public class ShadowOOWebView {

  /** Every call in order: "callbackLoadFinish", "callbackStatus:N" or "invokeNative:X". */
  public final List<String> calls = new ArrayList<>();

  @Implementation
  protected void callbackStatus(int status) {
    calls.add("callbackStatus:" + status);
  }

  @Implementation
  protected void callbackLoadFinish() {
    calls.add("callbackLoadFinish");
  }

  @Implementation
  protected void invokeNative(String urlstr) {
    calls.add("invokeNative:" + urlstr);
  }
}
