/*
 * スタンドイン: Google の GCM クライアントライブラリ (GCMBaseIntentService) の代わり。
 * 受け取ったインテントをメインスレッド外で処理する: 登録結果はRegistrationIDを保存して
 * onRegistered (エラーなら onError) へ、受信メッセージ (RECEIVE) は onMessage へ渡す。
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

  protected GCMBaseIntentService(String... senderIds) {
    super("GCMIntentService");
  }

  protected abstract void onRegistered(Context context, String registrationId);

  protected abstract void onUnregistered(Context context, String registrationId);

  protected abstract void onError(Context context, String errorId);

  protected abstract void onMessage(Context context, Intent intent);

  @Override
  public void onHandleIntent(Intent intent) {
    Context context = getApplicationContext();
    String action = intent.getAction();
    if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
      String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
      if (error != null) {
        // Every error goes straight to onError in this stub, whereas the GCM library first retries
        // SERVICE_NOT_AVAILABLE with backoff.
        onError(context, error);
      } else {
        String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        GCMRegistrar.setRegistrationId(context, regId);
        onRegistered(context, regId);
      }
    } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
      onMessage(context, intent);
    }
  }
}
