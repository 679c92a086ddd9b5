/*
 * Shows the splash layout for two seconds, then starts MainActivity and finishes itself, so Back
 * does not return to the splash.
 */
package com.norrerio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	private Handler hdl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// スプラッシュスクリーンを表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		// 一定時間待機
		hdl = new Handler();
		// Delay is 2000 ms.
		hdl.postDelayed(new splashHandler(), 2000);
	}

	@Override
	protected void onDestroy() {
		// Removing pending callbacks stops the delayed run from starting MainActivity after the
		// splash is gone, for example when Back is pressed during the wait.
		super.onDestroy();
		// 待機中の起動を取り消す
		hdl.removeCallbacksAndMessages(null);
	}

	/**
	 * Declared as an inner class so run can call the activity's startActivity and finish.
	 */
	public class splashHandler implements Runnable {
		@Override
		public void run() {
			// スプラッシュ完了後に実行
			// Activity起動
			Intent intent = new Intent(getApplication(), MainActivity.class); 
            startActivity(intent);
            finish();
		}
	}
}
