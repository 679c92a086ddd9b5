/*
 * Receives push messages and registration events from the GCM library. On registration it reports
 * the new id to the push service. On each message it picks an on-screen activity by lock state,
 * ToastActivity when unlocked and CallDialogActivity when locked, and then posts a status bar
 * notification. The message id is kept in the sId field between onMessage and contentIntent, so
 * tapping the notification opens MainActivity with that id.
 */
package com.norrerio.app;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.android.gcm.ELPush;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.List;

/**
 * Push通知受信
 *
 */
public class GCMIntentService extends GCMBaseIntentService {
  /**
   * Set by each onMessage and read afterwards by contentIntent; a later message overwrites it.
   */
  private String sId;
  private static final int SUBACTIVITY = 1;
  private Handler handler;

  // --------------------------------------------------------------------------
  // * インスタンスメソッド
  // --------------------------------------------------------------------------
  public GCMIntentService() {
    super(Config.elpush.SenderID);
  }

  @Override
  public void onRegistered(Context context, String regid) {
    // ログ出力(デバイス登録用)
    Log.w("registration id:", regid);

    // 登録完了処理の実装
    // 引数
    // ・固定値：1_0_0
    // ・固定値：Push通信設定で有効化した値
    ELPush ep = new ELPush(Config.elpush.AppID, regid, Config.elpush.AppCode);
    // The second argument is 1 on a fresh registration, while MainActivity passes 0 when an id is
    // already stored.
    String sRet = ep.startApp(Config.elpush.AppVersion, 1);
    Log.w("startApp ResultCd:", sRet);
    if (!sRet.equals("1")) {
      // 0ならば失敗、1なら成功
    }
  }

  @Override
  protected void onUnregistered(Context context, String regid) {
    // 登録解消処理の実装
  }

  @Override
  public void onError(Context context, String errorId) {
    // 登録エラー処理の実装
    // エラー発生時処理
  }

  @Override
  protected void onMessage(Context context, Intent intent) {
    // PUSH通知メッセージ
    intent.putExtra("title", Config.elpush.AndroidTitle);
    // Reads back the title just written, so sTitle is always Config.elpush.AndroidTitle and any
    // title sent with the push is replaced.
    String sTitle = intent.getStringExtra("title");
    String sMsg = intent.getStringExtra("message");
    sId = intent.getStringExtra("id");

    // スクリーンがロックされているか判定。
    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    Intent i = null;
    // Unlocked: ToastActivity, told whether this app was already in the foreground. Locked:
    // CallDialogActivity, which can show over the keyguard.
    if (!km.inKeyguardRestrictedInputMode()) {
      i = new Intent(context, ToastActivity.class);
      if (checkRunningAppProcess()) {
        i.putExtra("sIsFore", "true");
      } else {
        i.putExtra("sIsFore", "false");
      }

      // PUSH通知
      i.putExtra("sTitle", sTitle);
      i.putExtra("sMsg", sMsg);
      i.putExtra("sId", sId);
      // NEW_TASK is needed because the activity is started from a service context rather than from
      // an activity.
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(i);
    } else {
      i = new Intent(context, CallDialogActivity.class);
      // PUSH通知
      // 引数
      // ・任意の通知タイトル（アプリの表記に合わせたい場合に利用）
      // ・Config.elpush.AndroidTitle（Push通信設定で有効化した値）
      i.putExtra("sTitle", sTitle);
      i.putExtra("sMsg", sMsg);
      i.putExtra("sId", sId);
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(i);
    }

    // Runs on both paths, so every message also leaves a status bar entry.
    sendMessage(context, sTitle, sMsg);
  }

  /**
   * Uses the deprecated Notification constructor and setLatestEventInfo, hence the suppression. It
   * always notifies with id 0, so each new message replaces the previous entry instead of
   * stacking.
   */
  @SuppressWarnings("deprecation")
  private void sendMessage(Context context, String sTitle, String sMsg) {
    // ステータスバーに通知を表示させる
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // 通知ドロワーに表示するアイコン、テキスト、時間
    Notification notification = new Notification(R.drawable.app_icon, sTitle, System.currentTimeMillis());
    // 通知をタップしたら自動的に消去されるようにする
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    // 通知ドロワーに表示するタイトル、テキスト、通知ドロワーへ表示時の起動プロセス
    notification.setLatestEventInfo(context, sTitle, sMsg, contentIntent(context));
    // 通知を実行。idには通知を一意に示すID
    notificationManager.notify(0, notification);
  }

  // 通知ドロワーで通知をタップしたときに起動するインテントを設定するメソッド
  private PendingIntent contentIntent(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    // intentにPush通知のメッセージIDを設定。
    intent.putExtra("PUSHID", sId);
    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 100, so the tap
    // carries the newest sId rather than an older one.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    return pendingIntent;
  }

  /**
   * FOREGROUNDアプリ判定処理
   *
   * @return true:自アプリがFOREGROUND false:自アプリがBACKGROUND
   */
  private boolean checkRunningAppProcess() {
    Log.e("", "FOREGROUND判定");

    // Stays false unless a process named like this package has foreground importance. For example,
    // a visible app sets it to true, while one in the background leaves it false.
    boolean ret = false;

    // 自身のアプリの状態を判定
    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

    List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
      Log.e("■processName", info.processName);
      Log.e("importance", String.valueOf(info.importance));

      if (info.processName.equals(getPackageName())) {
        if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
          Log.e("", "app is FOREGROUND");
          ret = true;
          break;
        }
      }
    }

    return ret;
  }
}
