/*
 * Gives web page script a file URL for the page font. It points to a copy in the app cache
 * directory if one exists there, and otherwise to the copy bundled in the app's Fonts asset
 * folder.
 */
package net.mivofen.common.jsinterface;

import android.webkit.JavascriptInterface;

import java.io.File;

import net.mivofen.common.OOMainActivity;

public class WebFont {

  private static final String FONT_NAME = "/HoureiStd-EB.ttf";

  /**
   * コンストラクタ
   */
  public WebFont() {
    super();
  }

  @JavascriptInterface
  public String getUri() {
    File file = new File(OOMainActivity.getActivity().getCacheDir().getAbsolutePath()
            + FONT_NAME);
    if(file.exists()) {
      return "file://" + file.toString();
    }
    return "file:///android_asset/Fonts" + FONT_NAME;
  }
}
