/*
 * Holds compile-time constants shared across the app. They cover the push service identifiers and
 * sender id used by GCMIntentService and MainActivity, the notification title, and the flag that
 * shows the registration id dialog. They also hold the base web addresses loaded in the WebView
 * and the suffix appended to its user agent.
 */
package com.norrerio.app;

/**
 * 各種設定用クラス
 *
 */
public class Config {
  /**
   * elpush設定クラス
   *
   */
  public static final class elpush {
    // Push通信設定

    // Google API ProjectのSenderID
    public static final String SenderID = "YOUR_SENDER_ID";

    // * アプリケーション設定

    // elpush NoticeのアプリケーションID
    public static final String AppID = "YOUR_APP_ID";
    // elpushのアプリケーションコード
    public static final String AppCode = "YOUR_APP_CODE";
    // elpush登録アプリケーションバージョン
    public static final String AppVersion = "1_0_0";

    // * 動作設定
    // アプリケーション名
    public static final String AndroidTitle = "龍からのお知らせ";

    // Push送信時利用設定(true:利用、false:利用しない)
    public static final boolean PushConfig = false;

  }

  /**
   * 設定クラス
   *
   */
  public static final class urlSetting {

    // * urlSetting設定
    // ベースurl
    public static final String domain = "http://www.shop-site.example";
    /**
     * Start page loaded by MainActivity when no URL extra is given, and by its home button.
     */
    public static final String url = domain + "/app";
    public static final String store_url = domain;


    // * mypage設定
    public static final String settings_url = domain + "/app/mypage";

    // * デバッグ設定
    public static final String debug_url = domain + "/app/mypage/rm.php";

  }

  /**
   * アプリ情報設定クラス
   *
   */
  public static final class appInfo {

    // UserAgent文字列　（すでにある場合は先頭にスペースを１つ入れること）
    public static final String UserAgent = " AndroidApp";
  }

}
