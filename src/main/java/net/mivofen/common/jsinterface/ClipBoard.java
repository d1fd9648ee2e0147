/*
 * Lets web page script copy text to the system clipboard. The JavaScript-exposed setText takes the
 * text and then moves to the UI thread of the running main activity, where it stores the text as a
 * single plain-text clip.
 */
package net.mivofen.common.jsinterface;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;

import net.mivofen.common.OOMainActivity;

public class ClipBoard {

  /**
   * コンストラクタ
   */
  public ClipBoard() {
    super();
  }

  /**
   * テキストを設定します。
   *
   * @param text テキスト
   * @category public
   */
  @JavascriptInterface
  public void setText(final String text) {
    final OOMainActivity activity = OOMainActivity.getActivity();
    // Bridge calls arrive off the UI thread, so the clipboard work is posted to the UI thread.
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        ClipboardManager cm = (ClipboardManager) activity
            .getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData.Item item = new ClipData.Item(text);
        String[] mimeType = new String[1];
        mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
        ClipData cd = new ClipData("data", mimeType, item);

        cm.setPrimaryClip(cd);
      }
    });
  }

}
