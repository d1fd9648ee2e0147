/*
 * Robolectric tests of the JavaScript interface objects as the page reaches them. Each test starts
 * OOMainActivity, shows the WebView via OOWebViewTest.display and fetches an interface by its
 * registered name. It then checks the dialog's views, the URL loaded back into the page, started
 * intents, the clipboard or font locations.
 */
package net.mivofen.common.jsinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import net.mivofen.AsukaZero.R;
import net.mivofen.common.OOMainActivity;
import net.mivofen.common.OOWebViewTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The page's calls, through the interfaces that displayWebView registers on the WebView. */
@RunWith(RobolectricTestRunner.class)
public class JsInterfaceTest {

  private OOMainActivity activity;
  private ShadowWebView page;

  @Before
  public void showPage() throws Exception {
    activity = Robolectric.buildActivity(OOMainActivity.class).setup().get();
    page = shadowOf(OOWebViewTest.display(0, 0, 100, 100));
  }

  private InputDialog inputDialog() {
    return (InputDialog) page.getJavascriptInterface("InputDialog");
  }

  private void type(InputDialog dialog, String text) {
    ((EditText) dialog.findViewById(R.id.edittext)).setText(text);
    // Idles so any UI work posted by the text change has run before the dialog is read.
    OOWebViewTest.idle();
  }

  private String text(InputDialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void inputDialogWithLengthSendsEscapedTextToDefaultMethod() {
    InputDialog dialog = inputDialog();
    dialog.show("Nickname", 40);
    assertTrue(dialog.isShowing());
    assertEquals("Nickname", text(dialog, R.id.title));
    assertEquals("40", text(dialog, R.id.number));
    EditText edit = (EditText) dialog.findViewById(R.id.edittext);
    assertEquals("Up to 40 characters", edit.getHint().toString());
    // A length adds one input filter.
    assertEquals(1, edit.getFilters().length);

    type(dialog, "it's a\\b\n");
    // Remaining count: the typed Java string is 9 characters (i, t, quote, s, space, a, backslash,
    // b, newline), so 40 - 9 = 31.
    assertEquals("31", text(dialog, R.id.number));
    dialog.findViewById(R.id.positive_button).performClick();
    OOWebViewTest.idle();
    // The text returns to the page as a call to the default getComment. The quote, backslash and
    // newline are escaped as backslash-quote, double backslash and backslash-n.
    assertEquals("javascript:getComment('it\\'s a\\\\b\\n');", page.getLastLoadedUrl());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void inputDialogWithoutLengthUsesGivenLabelAndMethod() {
    InputDialog dialog = inputDialog();
    dialog.show("Comment", 0, "Send", "onComment");
    // Length 0 hides the count labels and adds no length filter.
    for (int id : new int[] {R.id.rest, R.id.number, R.id.character}) {
      assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
    }
    assertEquals(0, ((EditText) dialog.findViewById(R.id.edittext)).getFilters().length);
    assertEquals("Send", text(dialog, R.id.positive_button));
    type(dialog, "hi");
    dialog.findViewById(R.id.positive_button).performClick();
    OOWebViewTest.idle();
    // The given method name replaces getComment.
    assertEquals("javascript:onComment('hi');", page.getLastLoadedUrl());
  }

  @Test
  public void inputDialogCloseButtonAndBackCloseWithoutSending() {
    InputDialog dialog = inputDialog();
    dialog.show("Title", 10, "", "");
    // An empty button label falls back to OK.
    assertEquals("OK", text(dialog, R.id.positive_button));
    dialog.findViewById(R.id.close_button).performClick();
    OOWebViewTest.idle();
    assertFalse(dialog.isShowing());

    dialog.show("Title", 10);
    // The back key closes the dialog like the close button; neither loads anything into the page.
    dialog.onKey(dialog, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    OOWebViewTest.idle();
    assertFalse(dialog.isShowing());
    assertNull(page.getLastLoadedUrl());
  }

  @Test
  public void browserOpensUrlInAnotherApp() {
    ((Browser) page.getJavascriptInterface("Browser")).show("http://example.com/news");
    // The intent is started from the activity itself, so the activity's shadow records it.
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("http://example.com/news", opened.getDataString());
  }

  @Test
  public void clipBoardCopiesText() {
    ((ClipBoard) page.getJavascriptInterface("ClipBoard")).setText("copy me");
    OOWebViewTest.idle();
    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("copy me", cm.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void webFontPrefersCachedCopyOverAsset() throws Exception {
    WebFont webFont = (WebFont) page.getJavascriptInterface("WebFont");
    // With no cached copy, the font is served from the app's assets.
    assertEquals("file:///android_asset/Fonts/HoureiStd-EB.ttf", webFont.getUri());
    File cached = new File(activity.getCacheDir(), "HoureiStd-EB.ttf");
    assertTrue(cached.createNewFile());
    // A file of the same name in the cache directory takes precedence over the asset.
    assertEquals("file://" + cached.getPath(), webFont.getUri());
  }
}
