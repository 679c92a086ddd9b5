/*
 * Runs the app once under Robolectric the way a launcher would, printing each step instead of
 * asserting. It starts a local ELPushServer and points ELPush at it through elpush.url. It builds
 * SplashActivity from the launch intent, advances looper time, and builds the MainActivity that
 * the splash started. Finally it runs each started service.
 */
package com.norrerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import elpush.ELPushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * 起動コマンド (README): ランチャーと同じく SplashActivity からアプリを Robolectric 上で起動する。
 * ELPush はスタンドインのサーバー (stubs/elpush) に接続する。テストの一式には含まれない。
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void launch() throws Exception {
    ELPushServer server = new ELPushServer("stubs/elpush/pushes.tsv");
    System.setProperty("elpush.url", server.url());
    // The finally block clears the property and stops the server even when a step throws.
    try {
      Application app = RuntimeEnvironment.getApplication();
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      System.out.println("launcher starts " + launch.getComponent().getClassName());
      SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
      // Two seconds covers the splash delay, which AppTest places between one and two seconds.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      Intent next = shadowOf(splash).getNextStartedActivity();
      System.out.println("after 2 s: " + next.getComponent().getClassName() + " (splash finished: " + splash.isFinishing() + ")");

      MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
      WebView webView = main.findViewById(R.id.webview);
      System.out.println("WebView loaded " + shadowOf(webView).getLastLoadedUrl());
      System.out.println("user agent: " + webView.getSettings().getUserAgentString());

      // Android と同じく、起動されたサービス (GCM 登録結果) を実行する
      for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
        System.out.println("service " + service.getComponent().getClassName() + " runs " + service.getAction());
        // Every recorded intent is handled by GCMIntentService, whatever component it names.
        Robolectric.buildService(GCMIntentService.class, service).create().get().onHandleIntent(service);
      }
    } finally {
      System.clearProperty("elpush.url");
      server.stop();
    }
  }
}
