/*
 * Stand-in for ActiveAndroid's Log, which Maven Central does not serve. It holds only the call
 * OOWebView makes and writes through android.util.Log.
 */
package com.activeandroid.util;

public final class Log {

  private static final String TAG = "ActiveAndroid";

  private Log() {
  }

  public static int i(String msg) {
    return android.util.Log.i(TAG, msg);
  }
}
