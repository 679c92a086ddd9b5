/*
 * スタンドイン: Google の GCM クライアントライブラリ (GCMRegistrar) の代わり。
 * GCM のサーバーには接続せず、端末内で登録IDを発行して、アプリの GCMIntentService に
 * 登録結果として渡す。アプリが呼ぶメンバーだけを持つ。
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
  static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
  static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
  static final String EXTRA_REGISTRATION_ID = "registration_id";
  static final String EXTRA_ERROR = "error";

  private static final String PREFERENCES = "com.google.android.gcm";
  private static final String PROPERTY_REG_ID = "regId";

  private GCMRegistrar() {
  }

  /** Pushに必要なAPIレベル(8)に満たない端末では例外 */
  public static void checkDevice(Context context) {
    // This stub checks only the API level; the GCM library also throws when the Google Services
    // Framework package is missing.
    if (Build.VERSION.SDK_INT < 8) {
      throw new UnsupportedOperationException("Push needs API level 8 or higher (this device: " + Build.VERSION.SDK_INT + ")");
    }
  }

  /** マニフェストに C2D_MESSAGE パーミッションが宣言されていなければ例外 */
  public static void checkManifest(Context context) {
    String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
    try {
      context.getPackageManager().getPermissionInfo(permission, 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException("The manifest does not declare the permission " + permission);
    }
  }

  /** 保存されたRegistrationID、未登録なら "" */
  public static String getRegistrationId(Context context) {
    return preferences(context).getString(PROPERTY_REG_ID, "");
  }

  /** 新しいRegistrationIDを発行し、登録結果としてアプリの GCMIntentService に渡す */
  public static void register(Context context, String... senderIds) {
    // senderIds is ignored here, whereas the GCM library sends the sender IDs with its
    // registration request.
    Intent intent = new Intent(ACTION_REGISTRATION);
    intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
    intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
    context.startService(intent);
  }

  static void setRegistrationId(Context context, String regId) {
    preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
