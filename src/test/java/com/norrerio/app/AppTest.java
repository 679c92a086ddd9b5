/*
 * Robolectric tests of the app's screens as a user meets them: the launch from splash to main, the
 * navigation buttons and WebView history, the back key with its exit question, and how
 * MainActivity's WebViewClient splits links between the WebView and other apps. Each test builds
 * its activities itself and inspects them through Robolectric shadows. Delayed or posted work runs
 * only when the test idles the main looper.
 */
package com.norrerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** 起動、ナビゲーションボタン、戻るキー、リンクの振り分け */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  private static WebView webView(MainActivity main) {
    return main.findViewById(R.id.webview);
  }

  @Test
  public void launcherShowsSplashThenMainActivityLoadsShop() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.norrerio.app");
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    assertEquals(1, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());

    // The two one-second idles pin the splash delay between one and two seconds: nothing has
    // started after 1 s, and MainActivity has started by 2 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(shadowOf(splash).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(splash.isFinishing());

    // The intent the splash started is passed on, so MainActivity is created exactly as the splash
    // launched it.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
    WebView webView = webView(controller.get());
    assertEquals(Config.urlSetting.url, shadowOf(webView).getLastLoadedUrl());
    // Only the end of the string is checked, so the configured agent may follow other text, such
    // as the WebView's own user agent.
    assertTrue(webView.getSettings().getUserAgentString().endsWith(Config.appInfo.UserAgent));

    // 終了時はアプリへ破棄が通知される
    List<Object> destroyed = new ArrayList<>();
    // A dynamic proxy implements the whole callback interface so that only onActivityDestroyed
    // needs handling. Returning null for the other methods works because every method of this
    // interface returns void.
    RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
          if (method.getName().equals("onActivityDestroyed")) {
            destroyed.add(args[0]);
          }
          return null;
        }));
    // The callbacks were registered after setup, so exactly one destroy is expected, from this
    // MainActivity.
    controller.pause().stop().destroy();
    assertEquals(1, destroyed.size());
  }

  @Test
  public void navigationButtonsLoadPagesAndMoveThroughHistory() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = webView(main);
    ShadowWebView web = shadowOf(webView);

    main.findViewById(R.id.store_button).performClick();
    assertEquals(Config.urlSetting.store_url, web.getLastLoadedUrl());
    // 読み込み中はプログレスダイアログ、読み込み終了で閉じる
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    // The shadow WebView does not fire page callbacks itself, so onPageFinished is called by hand
    // to check that the dialog closes.
    web.getWebViewClient().onPageFinished(webView, Config.urlSetting.store_url);
    assertFalse(progress.isShowing());

    // WebView の履歴: トップ → ストア
    web.pushEntryToHistory(Config.urlSetting.url);
    web.pushEntryToHistory(Config.urlSetting.store_url);
    main.findViewById(R.id.back_button).performClick();
    assertEquals(Config.urlSetting.url, webView.getUrl());
    main.findViewById(R.id.next_button).performClick();
    assertEquals(Config.urlSetting.store_url, webView.getUrl());

    main.findViewById(R.id.home_button).performClick();
    assertEquals(Config.urlSetting.url, web.getLastLoadedUrl());
  }

  @Test
  public void backKeyGoesBackThenAsksBeforeFinishing() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = webView(main);
    shadowOf(webView).pushEntryToHistory(Config.urlSetting.url);
    shadowOf(webView).pushEntryToHistory(Config.urlSetting.settings_url);
    // The same ACTION_DOWN event is reused for every press below.
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    // While there is history, onKeyDown consumes the key by returning true and steps the WebView
    // back to the top page.
    assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertEquals(Config.urlSetting.url, webView.getUrl());

    // 戻るキーを離しても終了しない
    main.dispatchKeyEvent(back);
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(main.isFinishing());
    AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("アプリを終了しますか?", shadowOf(question).getMessage().toString());
    // The negative button closes the question and keeps the activity running.
    question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(question.isShowing());
    assertFalse(main.isFinishing());

    // A further press asks again, and this time the positive button finishes the activity.
    main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(main.isFinishing());
  }

  @Test
  public void webLinksStayOtherSchemesOpenAnotherApp() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = webView(main);
    WebViewClient client = shadowOf(webView).getWebViewClient();

    // Returning false lets the WebView load the shop page itself, and no other activity starts.
    assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.shop-site.example/app/item?id=1"));
    assertNull(shadowOf(main).getNextStartedActivity());

    // The share link is https as well and still leaves the app, so the split is not decided by
    // scheme alone.
    for (String url : new String[] {"https://twitter.com/share?text=shop", "tel:0312345678"}) {
      assertTrue(client.shouldOverrideUrlLoading(webView, url));
      Intent view = shadowOf(main).getNextStartedActivity();
      // Each intercepted URL goes to the system unchanged, as the data of an ACTION_VIEW intent.
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(url, view.getDataString());
    }
  }
}
