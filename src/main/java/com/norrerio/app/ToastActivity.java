/*
 * Shows the "sMsg" extra as a short toast near the top of the screen, moves the task to the
 * background when the "sIsFore" extra is "false", and finishes at once. Window flags let it appear
 * over the lock screen and turn the screen on. onStop can kill the whole process when
 * isShutdownProcess is set.
 */
package com.norrerio.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

public class ToastActivity extends Activity {
    /**
     * Defaults to false; when it is true, onStop ends the process.
     */
    public boolean isShutdownProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //データ取得
        Intent intent = getIntent();

        //メッセージ
        Toast t = Toast.makeText(this, intent.getStringExtra("sMsg"), Toast.LENGTH_SHORT);
        // Places the toast 175 px below the top edge, centred horizontally.
        t.setGravity(Gravity.TOP, 0, 175);
        t.show();

        // Only the exact string "false" sends the task back; a missing extra leaves the task in
        // the foreground.
        if ("false".equals(intent.getStringExtra("sIsFore"))) {
            moveTaskToBack(true);
        }

        //アクティビティを終了
        finish();
    }

    @Override
    public void onAttachedToWindow() {
      // Flags are added once the window is attached, so the toast can show over the keyguard and
      // wake the screen.
      getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onResume() {
      super.onResume();
      KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
      // Shows the wallpaper behind this window only while the keyguard is active, and clears it
      // otherwise.
      if (km.inKeyguardRestrictedInputMode()) {
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
      } else {
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
      }
    }

    /**
     * The process is killed before super.onStop runs, so nothing after that point in the stop
     * sequence executes.
     */
    @Override
    protected void onStop(){
        //シャットダウン処理中のみプロセスを強制的に停止
        if(isShutdownProcess) Process.killProcess(Process.myPid());
        super.onStop();
    }

    //システムスリープ用
    public synchronized void sleep(long msec)
    {
     try
     {
      // wait needs the object's monitor, so the method is synchronized; it returns after msec or
      // earlier on notify or interrupt, and the interrupt is caught and not rethrown.
      wait(msec);
     } catch (InterruptedException e) {
     }
    }
}
