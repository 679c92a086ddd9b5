/*
 * Reads a QR code from the camera preview and returns its text to the caller as the URL extra.
 * onResume opens the camera and onPause releases it, while the preview surface arrives through the
 * SurfaceHolder callbacks. startPreview is called from both sides and does nothing until both a
 * camera and a surface exist. onPreviewFrame decodes each frame until one holds a QR code, then
 * finishes with RESULT_OK.
 */
package com.norrerio.app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QRコード読み取り画面
 *
 */
@SuppressWarnings("deprecation")
public class QrActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
  private Camera camera;
  /**
   * Null until surfaceCreated and again after surfaceDestroyed; startPreview checks it before
   * using it.
   */
  private SurfaceHolder holder;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_qr);

    SurfaceView preview = findViewById(R.id.preview);
    preview.getHolder().addCallback(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // カメラを開き、プレビューの各フレームを読み取る
    camera = Camera.open();
    camera.setPreviewCallback(this);
    startPreview();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // カメラを解放
    camera.setPreviewCallback(null);
    camera.stopPreview();
    camera.release();
    camera = null;
  }

  public void surfaceCreated(SurfaceHolder holder) {
    this.holder = holder;
    startPreview();
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    this.holder = null;
  }

  private void startPreview() {
    // If onResume runs before the surface exists, this return leaves the start to surfaceCreated,
    // and the other way round.
    if (camera == null || holder == null) {
      return;
    }
    try {
      camera.setPreviewDisplay(holder);
      camera.startPreview();
    } catch (IOException e) {
      // On failure only a warning is logged, and the preview stays stopped.
      Log.w("QrActivity", e.getMessage());
    }
  }

  public void onPreviewFrame(byte[] data, Camera camera) {
    Camera.Size size = camera.getParameters().getPreviewSize();
    // Only luminance is read: the whole frame with no crop offset and no mirroring. This fits the
    // default NV21 preview format, whose first width*height bytes are the Y plane.
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
    try {
      Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
      // 読み取ったURLを呼び出し元へ返す
      Intent intent = new Intent();
      intent.putExtra("URL", result.getText());
      setResult(RESULT_OK, intent);
      // setResult must come before finish so the caller receives the URL.
      finish();
    } catch (ReaderException e) {
      // QRコードがなければ次のフレームを待つ
    }
  }
}
