/*
 * Robolectric tests for the OOWebView singleton as the engine uses it. Each test starts
 * OOMainActivity with the test billing service bound and shows the WebView through display(). It
 * then drives the view with the engine-facing calls and with the WebViewClient's callbacks. It
 * checks both the Android view state and the native calls recorded by ShadowOOWebView. OOWebView
 * is one instance shared by all tests, so start() clears the recorded calls. Most steps idle the
 * main looper so that work posted to the UI thread has run before asserting.
 */
package net.mivofen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.android.vending.billing.PlayBillingService;

import net.mivofen.common.billing.OOAppBilling;
import net.mivofen.common.engine.ShadowOOWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OOWebViewTest {

  /**
   * Modes passed to updateURL. The tests below show 1 loading the URL as given, 4 loading it from
   * the app's assets, 3 loading it in the WebView on this API level, and 2 handing it to another
   * app.
   */
  private static final int MODE_DETAIL = 1;
  private static final int MODE_OTHERAPP = 2;
  private static final int MODE_JELLY_BEAN = 3;
  private static final int MODE_DETAIL_RESOURCE = 4;

  private final OOWebView ooWebView = OOWebView.getInstance();
  private ActivityController<OOMainActivity> controller;
  private ShadowOOWebView engine;

  @Before
  public void start() {
    // Binds the test store before setup, so the bindService in OOMainActivity.onCreate connects to
    // it and billing reports payment as possible.
    new PlayBillingService(RuntimeEnvironment.getApplication()).bind();
    controller = Robolectric.buildActivity(OOMainActivity.class).setup();
    idle();
    // The shadow also records native calls made during setup, so clearing them leaves each test
    // with only its own.
    engine = Shadow.extract(ooWebView);
    engine.calls.clear();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Calls displayWebView from another thread, as the engine does, while the UI thread runs. */
  public static WebView display(int x, int y, int width, int height) throws InterruptedException {
    Thread engineThread = new Thread(() -> OOWebView.getInstance().displayWebView(x, y, width, height));
    engineThread.start();
    // Idling between 10 ms joins runs work that displayWebView posts to the main looper while its
    // thread is still alive; the final idle runs anything posted last.
    while (engineThread.isAlive()) {
      idle();
      engineThread.join(10);
    }
    idle();
    return OOWebView.getInstance().getView();
  }

  private void load(String url, int mode) {
    ooWebView.updateURL(url, mode);
    idle();
  }

  @Test
  public void startAddsWebLayerBindsBillingAndUnbindsOnDestroy() {
    OOMainActivity activity = controller.get();
    assertSame(activity, OOMainActivity.getActivity());
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The web layer is added as the top (last) child of the content view.
    assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof LinearLayout);
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertEquals(OOAppBilling.PAYMENT_POSSIBLE, OOAppBilling.getInstance().getCanPayment());

    Application app = RuntimeEnvironment.getApplication();
    assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
    controller.destroy();
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    assertNull(OOMainActivity.getActivity());
  }

  @Test
  public void displayPlacesHiddenWebViewUntilVisible() throws Exception {
    WebView view = display(10, 20, 300, 400);
    assertTrue(OOWebView.isShow());
    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
    assertEquals(10, param.leftMargin);
    assertEquals(20, param.topMargin);
    assertEquals(300, param.width);
    assertEquals(400, param.height);
    // display sizes and places the view with margins but leaves it GONE until setVisible(true).
    assertEquals(View.GONE, view.getVisibility());

    ooWebView.setVisible(true);
    idle();
    assertEquals(View.VISIBLE, view.getVisibility());
    ooWebView.setVisible(false);
    idle();
    assertEquals(View.GONE, view.getVisibility());
  }

  @Test
  public void updateUrlChoosesWhereThePageOpens() throws Exception {
    ShadowWebView view = shadowOf(display(0, 0, 100, 100));
    load("http://example.com/detail", MODE_DETAIL);
    assertEquals("http://example.com/detail", view.getLastLoadedUrl());
    load("html/help.html", MODE_DETAIL_RESOURCE);
    assertEquals("file:///android_asset/html/help.html", view.getLastLoadedUrl());
    // API 35 is not Jelly Bean, so this mode stays in the WebView.
    load("http://example.com/jb", MODE_JELLY_BEAN);
    assertEquals("http://example.com/jb", view.getLastLoadedUrl());

    load("http://example.com/other", MODE_OTHERAPP);
    // Mode 2 loads nothing in the WebView, which keeps the previous URL, and starts an ACTION_VIEW
    // activity instead.
    assertEquals("http://example.com/jb", view.getLastLoadedUrl());
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("http://example.com/other", opened.getDataString());
  }

  @Test
  public void cookieIsSetOnlyWhereTheUrlHasNone() throws Exception {
    display(0, 0, 100, 100);
    CookieManager cookies = CookieManager.getInstance();
    // The kept host already has a cookie, so the value from setCookie must reach only the host
    // without one.
    cookies.setCookie("http://kept.example.com/", "sid=old");
    ooWebView.setCookie("sid", "new", "example.com");
    load("http://kept.example.com/", MODE_DETAIL);
    load("http://fresh.example.com/", MODE_DETAIL);
    assertEquals("sid=old", cookies.getCookie("http://kept.example.com/"));
    assertEquals("sid=new", cookies.getCookie("http://fresh.example.com/"));
  }

  @Test
  public void nativeLinksGoToTheEngineAndAreNotLoaded() throws Exception {
    WebView view = display(0, 0, 100, 100);
    WebViewClient client = shadowOf(view).getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(view, "native://openShop"));
    load("native://close", MODE_DETAIL);
    assertEquals("[invokeNative:openShop, invokeNative:close]", engine.calls.toString());
    assertNull(shadowOf(view).getLastLoadedUrl());

    // Other URLs are also claimed by the client (it returns true), but the client then loads them
    // into the same WebView.
    assertTrue(client.shouldOverrideUrlLoading(view, "http://example.com/next"));
    assertEquals("http://example.com/next", shadowOf(view).getLastLoadedUrl());
  }

  @Test
  public void pageLoadShowsProgressExceptFirstAndTellsEngineWhenDone() throws Exception {
    WebView view = display(0, 0, 100, 100);
    WebViewClient client = shadowOf(view).getWebViewClient();
    client.onPageStarted(view, "http://example.com/", null);
    idle();
    // The first page start of a shown WebView brings up no progress dialog; later starts do.
    assertNull(ShadowDialog.getLatestDialog());

    client.onPageFinished(view, "http://example.com/");
    idle();
    assertEquals("[callbackLoadFinish]", engine.calls.toString());

    client.onPageStarted(view, "http://example.com/2", null);
    idle();
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    // A load error closes the dialog and reports load finished to the engine, just as a completed
    // page does.
    client.onReceivedError(view, -2, "host lookup", "http://example.com/2");
    idle();
    assertFalse(progress.isShowing());
    assertEquals("[callbackLoadFinish, callbackLoadFinish]", engine.calls.toString());
  }

  @Test
  public void navigationLookAndRemoveActOnTheWebView() throws Exception {
    WebView view = display(0, 0, 100, 100);
    ShadowWebView shadow = shadowOf(view);
    // back() goes back only when the WebView can; forward and stopLoading leave the reload count
    // at one.
    ooWebView.back();
    assertEquals(0, shadow.getGoBackInvocations());
    shadow.setCanGoBack(true);
    ooWebView.back();
    assertEquals(1, shadow.getGoBackInvocations());
    ooWebView.forward();
    ooWebView.reload();
    ooWebView.stopLoading();
    assertEquals(1, shadow.getReloadInvocations());

    ooWebView.setBackgroundTransparent(true);
    idle();
    assertEquals(Color.TRANSPARENT, shadow.getBackgroundColor());
    ooWebView.setBackgroundTransparent(false);
    idle();
    assertEquals(Color.WHITE, shadow.getBackgroundColor());

    // Removal destroys the WebView, detaches it from its parent and makes isShow() false.
    ooWebView.removeWebView();
    idle();
    assertFalse(OOWebView.isShow());
    assertTrue(shadow.wasDestroyCalled());
    assertNull(view.getParent());
  }
}
