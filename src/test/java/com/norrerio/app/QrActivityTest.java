/*
 * Tests the QR stamp path from start to end. A stamp link in MainActivity's WebView opens
 * QrActivity for a result, and synthetic preview frames go through the shadow camera until one
 * holds a QR code. The scanned URL is then handed back to MainActivity, which loads it.
 */
package com.norrerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** QRスタンプ */
@RunWith(RobolectricTestRunner.class)
public class QrActivityTest {
  private static final String STAMP = "http://www.shop-site.example/app/mypage/stampqr.php";

  /** NV21 のプレビューフレーム: 白地に text の QR コード (text が null なら白紙) */
  private static byte[] frame(Camera.Size size, String text) throws Exception {
    // NV21 holds width*height luminance bytes plus half as many chroma bytes; for example, 640x480
    // gives 307200 + 153600 = 460800 bytes.
    byte[] data = new byte[size.width * size.height * 3 / 2];
    // Filling with 255 makes the whole luminance plane white.
    Arrays.fill(data, (byte) 255);
    if (text != null) {
      // The code is drawn as a square the size of the shorter side, at the top left of the frame.
      int side = Math.min(size.width, size.height);
      BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
      for (int y = 0; y < side; y++) {
        for (int x = 0; x < side; x++) {
          if (qr.get(x, y)) {
            // Dark modules set only Y-plane bytes at row y times width plus x. The chroma bytes
            // stay 255, which QrActivity never reads.
            data[y * size.width + x] = 0;
          }
        }
      }
    }
    return data;
  }

  @Test
  public void stampLinkScansQrCodeAndMainActivityLoadsIt() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = main.findViewById(R.id.webview);
    shadowOf(webView).pushEntryToHistory(Config.urlSetting.url);
    shadowOf(webView).pushEntryToHistory(Config.urlSetting.store_url);
    // Returning true means the WebView does not load the stamp link itself.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, STAMP));
    // QrActivity は結果待ちで一度だけ開き、WebView の履歴は残る
    ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(QrActivity.class.getName(), request.intent.getComponent().getClassName());
    // A second poll comes back empty, so QrActivity was started exactly once.
    assertNull(shadowOf(main).getNextStartedActivityForResult());
    assertTrue(webView.canGoBack());

    ActivityController<QrActivity> controller = Robolectric.buildActivity(QrActivity.class, request.intent).setup();
    QrActivity qr = controller.get();
    // setup ran onResume, so the private camera field now holds the opened camera; it is read by
    // reflection.
    Camera camera = ReflectionHelpers.getField(qr, "camera");
    Camera.Size size = camera.getParameters().getPreviewSize();

    // QRコードのないフレームでは読み取りを続ける
    shadowOf(camera).invokePreviewCallback(frame(size, null));
    assertFalse(qr.isFinishing());

    String url = "http://www.shop-site.example/app/mypage/stamp.php?shop=12";
    shadowOf(camera).invokePreviewCallback(frame(size, url));
    assertTrue(qr.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
    Intent result = shadowOf(qr).getResultIntent();
    assertEquals(url, result.getStringExtra("URL"));
    // Pausing releases the camera.
    controller.pause();
    assertTrue(shadowOf(camera).isReleased());

    // The result is delivered as Android would deliver it, and MainActivity loads the scanned URL,
    // not the stamp link.
    shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
    assertEquals(url, shadowOf(webView).getLastLoadedUrl());
  }
}
