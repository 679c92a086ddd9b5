/*
 * Hosts the web app in a WebView and ties it to push messages. onCreate first handles a PUSHID
 * extra: it either shows a test popup, or fetches the message on a worker thread and reopens this
 * activity with the message URL. It then checks GCM registration, registering when no id exists
 * and repeating the start call otherwise. Finally it configures the WebView and loads a URL extra
 * or the configured start page. Page loads drive one shared progress dialog. Links are routed
 * between the WebView, QrActivity and outside apps, and URLs returned by child activities are
 * loaded in onActivityResult.
 */
package com.norrerio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gcm.ELPush;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.PushHistory;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {
  private WebView webview;
  private ProgressDialog progressDialog;
  /**
   * Message id from the PUSHID extra, read by the worker thread that fetches the message.
   */
  private String sId;
  Button backBtn; // 戻るボタン
  Button nextBtn; // 次へボタン
  Button homeBtn; // ホームボタン
  Button storeBtn; // ストアボタン
  Button QRBtn; //QRボタン
  /**
   * Assigned only in the push branch of onCreate; the registration block declares a local of the
   * same name, so onWindowFocusChanged may see null here.
   */
  private String regId;
  /**
   * Request code used for both QrActivity and the self-started MainActivity; onActivityResult acts
   * only on this code.
   */
  private static final int SUBACTIVITY = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // アプリケーションタイトル無表示
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_main);

    // PUSHからの遷移の場合
    Intent intent = getIntent();
    sId = intent.getStringExtra("PUSHID");
    if (sId != null) {
      // The id "test" marks a trial message whose TITLE and MSG extras are shown directly, with no
      // fetch.
      if (sId.equals("test")) {
        // TEST実行の場合
        String sTitle = intent.getStringExtra("TITLE");
        String sMsg = intent.getStringExtra("MSG");
        showMsg("通知タイトル：" + sTitle + " 本文：" + sMsg);
      } else {
        // 通常のPUSH通知の場合
        regId = GCMRegistrar.getRegistrationId(this);
        // getPushEx runs on its own thread so onCreate can go on to build the WebView without
        // waiting.
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              // getPushExのファンクションを実行
              ELPush ep = new ELPush(Config.elpush.AppID, regId, Config.elpush.AppCode);
              String[] sArrRet = ep.getPushEx(sId, MainActivity.this);
              Log.w("getPushEx ResultCd:", sArrRet[0]);
              Log.w("getPushEx Title:", sArrRet[1]);
              Log.w("getPushEx Message:", sArrRet[2]);
              Log.w("getPushEx LinkURL:", sArrRet[3]);
              Log.w("getPushEx LandingURL:", sArrRet[4]);

              // The landing URL is checked after the link URL, so it wins when both are set: link
              // a and landing b yield b. When both are empty, sURL stays empty and nothing opens.
              String sURL = "";
              if (("" + sArrRet[3]).length() > 0) {
                sURL = sArrRet[3];
              }
              if (("" + sArrRet[4]).length() > 0) {
                sURL = sArrRet[4];
              }

              if (!sURL.equals("")) {
                // PUSHのURLを表示する
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                intent.putExtra("URL", sURL);
                // Opens a new MainActivity on that URL, which it reads from the URL extra at the
                // end of onCreate.
                startActivityForResult(intent, SUBACTIVITY);
              }
            } catch (Exception e) {
              e.getStackTrace();
              Log.w("getPush Error!:", e.getMessage());
            }
          }
        });
        thread.start();
      }
    }

    // checkDevice and checkManifest throw when the device or manifest cannot use GCM; the message
    // is then shown, and the WebView setup below still runs.
    try {
      // デバイス側の動作可能状態チェック
      GCMRegistrar.checkDevice(this);
      GCMRegistrar.checkManifest(this);
      // RegistraionIDの取得
      final String regId = GCMRegistrar.getRegistrationId(this);
      // Push送信時利用設定が有効ならRegistrationIDを表示
      if (Config.elpush.PushConfig) {
        showRegistMsg(regId);
      }
      // An empty id means the device is not registered yet; the new id arrives later in
      // GCMIntentService.onRegistered, which reports it to the push service.
      if (regId.equals("")) {
        // RegistrationID取得
        GCMRegistrar.register(this, Config.elpush.SenderID);
      } else {
        // すでにRegistration IDが存在している。

        // サーバ登録チェック
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            // With an id already stored, the start call is repeated on a worker thread with 0 as
            // its second argument.
            ELPush push = new ELPush(Config.elpush.AppID, regId, Config.elpush.AppCode);
            try {
              // 起動APIを再度実行
              String sRet = push.startApp(Config.elpush.AppVersion, 0);
              if (!sRet.equals("1")) {
                // サーバ登録されていなかった場合の対応

              } else {
                // すでにサーバ登録されている場合の対応
              }
            } catch (Throwable e1) {
              Log.e("EEPUSH", e1.getMessage());
            }
          }
        });
        thread.start();
      }
    } catch (Exception e) {
      showMsg(e.getMessage());
    }

    webview = findViewById(R.id.webview);
    webview.setVerticalScrollbarOverlay(true);
    // Both this client and the WebViewClientLink set below are replaced by the one onPage
    // installs, because a WebView keeps only the last client set.
    webview.setWebViewClient(new WebViewClient());

    // JavaScriptの利用を許可する
    webview.getSettings().setJavaScriptEnabled(true);
    webview.getSettings().setBuiltInZoomControls(true);
    // Wide viewport
    webview.getSettings().setUseWideViewPort(true);
    webview.getSettings().setLoadWithOverviewMode(true);

    webview.getSettings().setPluginState(WebSettings.PluginState.ON);
    webview.getSettings().setSupportMultipleWindows(false);
    webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    // Localstorageの設定
    String databasePath = this.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
    webview.getSettings().setDomStorageEnabled(true);
    webview.getSettings().setDatabasePath(databasePath);
    // Set webview to hadle links on the web site and react on navigation buttons
    webview.setWebViewClient(new WebViewClientLink());

    MovieWebChromeClient chromeClient = new MovieWebChromeClient();
    webview.setWebChromeClient(chromeClient);
    // Hardware acceleration is requested only above GINGERBREAD_MR1, that is from API 11 on.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }
    // ボタンのセット
    setButton();
    // webviewの各種イベントをセットする
    onPage();
    // WebviewのUserAgentを設定
    String userAgentString = webview.getSettings().getUserAgentString();
    // The configured suffix starts with a space, so it is added as a separate token after the
    // default agent string.
    webview.getSettings().setUserAgentString(userAgentString + Config.appInfo.UserAgent);

    String sURL = intent.getStringExtra("URL");
    // A null or empty URL extra falls back to the start page, so a plain launch opens the app
    // home.
    if (sURL == null || sURL.length() == 0) {
      sURL = Config.urlSetting.url;
    }
    webview.loadUrl(sURL);
    webview.reload();
  }

  /** 終了 */
  @Override
  public void onDestroy() {
    super.onDestroy();
    webview.clearCache(true);
    webview.clearHistory();
  }

  // ページ遷移の時の制御をする
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back walks the WebView history first and asks before finishing only when no history is
      // left. Returning true stops the default back handling in both cases.
      if (webview.canGoBack()) {
        webview.goBack();
        return true;
      } else {
        new AlertDialog.Builder(this).setMessage("アプリを終了しますか?").setCancelable(false).setPositiveButton("はい", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            finish();
          }
        }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        }).show();

        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  // ホームへ戻る
  private void backHome(WebView view) {
    // The null check makes progressDialog a single-instance guard, so a load that already shows a
    // spinner gets no second one; dialogStop clears it when the page finishes.
    if (progressDialog == null) {
      // ProgressDialogを表示
      progressDialog = new ProgressDialog(view.getContext());
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage("Loading ...");
      progressDialog.setCancelable(true);
      progressDialog.show();
    }

    webview.loadUrl(Config.urlSetting.url);
  }

  // ストアへ移動
  private void goStore(WebView view) {
    // Same spinner guard as backHome, then loads the store address.
    if (progressDialog == null) {
      // ProgressDialogを表示
      progressDialog = new ProgressDialog(view.getContext());
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage("Loading ...");
      progressDialog.setCancelable(true);
      progressDialog.show();
    }

    webview.loadUrl(Config.urlSetting.store_url);
  }

  // 設定画面へ移動
  private void goSettings(WebView view) {
    // Same spinner guard as backHome, then loads the settings page.
    if (progressDialog == null) {
      // ProgressDialogを表示
      progressDialog = new ProgressDialog(view.getContext());
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage("Loading ...");
      progressDialog.setCancelable(true);
      progressDialog.show();
    }
    webview.loadUrl(Config.urlSetting.settings_url);
  }

  // 読み込み開始
  private void dialogStart(WebView view) {
    // Called from onPageStarted; when a navigation method already showed the spinner, this adds
    // nothing.
    if (progressDialog == null) {
      // ProgressDialogを表示
      progressDialog = new ProgressDialog(view.getContext());
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage("Loading ...");
      progressDialog.setCancelable(true);
      progressDialog.show();
    }
  }

  // 読み込み終了
  private void dialogStop() {
    // Nulling the field lets the next page start show a fresh dialog.
    if (progressDialog != null) {
      // ProgressDialogを持っている場合のみ閉じる
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  public void onPage() {
    // Being the last client set, this one alone decides link routing and drives the spinner.
    webview.setWebViewClient(new WebViewClient() {

      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean isCallApp = false;
        // QRコード読み取り画面へ遷移
        if (url.compareTo("http://www.shop-site.example/app/mypage/stampqr.php") == 0) {

          Intent intent = new Intent(MainActivity.this, QrActivity.class);

          startActivityForResult(intent, SUBACTIVITY);

          Log.w("idouzikuria", "idouzikuria");
          isCallApp = true;
        } else if ((url.startsWith("http:") || url.startsWith("https:")) && (!url.startsWith("http://line.naver.jp")) && !url.contains("facebook")
            && !url.contains("twitter")) {

          // Plain http or https links that avoid the excluded site prefix and words load in the
          // WebView. Anything else, such as a tel: link or a URL containing an excluded word, goes
          // to an outside app via ACTION_VIEW.
          isCallApp = false;
        } else {
          // 外部アプリで開く
          Uri uri = Uri.parse(url);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(intent);
          isCallApp = true;
        }
        return isCallApp;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // ローディング開始
        super.onPageStarted(view, url, favicon);
        // Page start and finish bracket the spinner through dialogStart and dialogStop.
        dialogStart(view);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // ローディング終了
        super.onPageFinished(view, url);
        dialogStop();
      }

    });
  }

  // ナビゲーションボタン
  public void setButton() {
    // Wires the home, back, forward and store buttons from the layout; back and forward do nothing
    // when the WebView has no history in that direction.
    homeBtn = findViewById(R.id.home_button);
    homeBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        backHome(webview);
      }
    });

    backBtn = findViewById(R.id.back_button);
    backBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (webview.canGoBack()) {
          webview.goBack();
        }
      }
    });

    nextBtn = findViewById(R.id.next_button);
    nextBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (webview.canGoForward()) {
          webview.goForward();
        }
      }
    });

    storeBtn = findViewById(R.id.store_button);
    storeBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        goStore(webview);
      }
    });
  }

  /**
   * アクティビティ遷移完了時コール
   */
  public void onWindowFocusChanged(boolean hasFocus) {
    // Runs on every focus change, on the UI thread. It asks for the history with 0 as the count
    // and only logs each entry, printing and ignoring any error.
    super.onWindowFocusChanged(hasFocus);
    // PUSH取得テスト（件数：0、残す）
    try {
      ELPush ep = new ELPush(Config.elpush.AppID, regId, Config.elpush.AppCode);
      PushHistory ph[] = ep.getPushHistory(this, 0);
      if (ph != null) {
        for (int i = 0; i < ph.length; i++) {
          Log.w("History" + i + "-0:", ph[i].getDate());
          Log.w("History" + i + "-1:", ph[i].getPushId());
          Log.w("History" + i + "-2:", ph[i].getTitle());
          Log.w("History" + i + "-3:", ph[i].getMessage());
          Log.w("History" + i + "-4:", ph[i].getLinkUrl());
          Log.w("History" + i + "-5:", ph[i].getLandingUrl());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * デバッグ用ポップアップ
   *
   * @param str
   *          表示文字列
   */
  private void showMsg(String str) {
    AlertDialog.Builder ad = new AlertDialog.Builder(this);
    ad.setTitle("MainActivity");
    ad.setMessage(str);
    // The empty handler still closes the dialog, since an AlertDialog button dismisses it by
    // default; cancelling is off, so only OK closes it.
    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    ad.setCancelable(false);
    ad.create();
    ad.show();
  }

  /**
   * Push端末登録時、RegistrationIDの表示
   *
   * @param pRegistId
   *          登録されたRegistrationID
   */
  private void showRegistMsg(String pRegistId) {
    // Reached only when PushConfig is true. An empty id means registration was just requested, so
    // the user is asked to restart the app to see the new id.
    if (pRegistId == null || pRegistId.equals("")) {
      AlertDialog.Builder ad = new AlertDialog.Builder(this);
      ad.setTitle("ID申請");
      ad.setMessage("デバイスID(RegistrationID)の申請を行いました。アプリ終了後、再度このアプリを開いて下さい。");

      ad.setPositiveButton("アプリ終了", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }

      });
      ad.setCancelable(false);
      ad.create();
      ad.show();

    } else {
      // 登録されたRegistrationIDを表示する
      EditText edtTxt = new EditText(this);
      edtTxt.setText(pRegistId);
      edtTxt.selectAll();

      AlertDialog.Builder ad = new AlertDialog.Builder(this);
      ad.setTitle("デバイスID(RegistrationID)");
      ad.setView(edtTxt);
      ad.setMessage("下に表示されているデバイスID(RegistrationID)をコピーして下さい。");
      ad.setPositiveButton("履歴一覧", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // 履歴一覧の表示
          Intent intent = new Intent(MainActivity.this, ListActivity.class);
          MainActivity.this.startActivity(intent);
        }
      });
      ad.setNegativeButton("アプリ終了", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }

      });
      ad.setCancelable(false);

      ad.create();
      ad.show();

    }
  }

  @SuppressWarnings("unused")
  public void onLoadResource(WebView view, String url) {
    Log.w("TESTLOG", url);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only RESULT_OK from a request with code SUBACTIVITY loads the returned URL; an empty or
    // missing URL extra leaves the page as it is.
    if (requestCode == SUBACTIVITY && resultCode == RESULT_OK) {
      String sURL = data.getStringExtra("URL");
      if (sURL != null && sURL.length() != 0) {
        webview.loadUrl(sURL);
      }
    }

  }

  /**
   * リンク先を自身のwebview内で表示する
   */
  private class WebViewClientLink extends WebViewClient {
    /**
     * Loads every URL in the same view and returns true so the WebView does not load it a second
     * time.
     */
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
      // 自身のwebviewに表示
      view.loadUrl(url);
      return true;
    }
  }

  /*
   * カスタムビュー表示のコールバックを保持する
   */

  public class MovieWebChromeClient extends WebChromeClient {

    /**
     * Holds the callback from the latest onShowCustomView until removeCustomView notifies it and
     * clears it.
     */
    protected CustomViewCallback customViewCallback;

    public void onShowCustomView(View view, CustomViewCallback callback) {

      customViewCallback = callback;
    }

    public void removeCustomView() {
      // Tells the WebView the custom view is gone, then drops the reference so the callback is
      // used only once.
      customViewCallback.onCustomViewHidden();
      customViewCallback = null;
    }
  }

}
