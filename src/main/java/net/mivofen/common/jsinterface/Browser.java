/*
 * JavaScript bridge that turns a URL from the page into an ACTION_VIEW intent started from the
 * current OOMainActivity, so the system picks another app to open it.
 */
package net.mivofen.common.jsinterface;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import net.mivofen.common.OOMainActivity;

public class Browser {

  /**
   * コンストラクタ
   */
  public Browser() {
    super();
  }

  /**
   * URLを他のアプリで開きます。
   *
   * @param url URL
   * @category public
   */
  @JavascriptInterface
  public void show(String url) {
    OOMainActivity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

}
