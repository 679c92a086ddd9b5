/*
 * Shows a push message as an alert dialog over the lock screen, using the sTitle, sMsg and sId
 * extras that GCMIntentService passes when the screen is locked. One button only closes the
 * dialog, and the other opens MainActivity with the message id as PUSHID. Every way out of the
 * dialog, including cancelling it, also finishes the activity, so no empty screen is left on top
 * of the lock screen.
 */
package com.norrerio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class CallDialogActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);

		// PUSH通知
		Intent intent = getIntent();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Final so the listener below can pass it on; getStringExtra gives null when the extra is
		// absent.
		final String sId = intent.getStringExtra("sId");

		builder.setTitle(intent.getStringExtra("sTitle")).setMessage(intent.getStringExtra("sMsg")).setIcon(R.drawable.app_icon)
				.setPositiveButton("閉じる", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						finish();
					}
				}).setNegativeButton("見る", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// PUSHID is the key MainActivity reads in onCreate to fetch and open the
						// pushed message.
						Intent intent = new Intent(CallDialogActivity.this, MainActivity.class);
						intent.putExtra("PUSHID", sId);
						startActivity(intent);
						dialog.cancel();
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Cancelling, such as with the back key, ends here, so the activity closes
					// along with the dialog.
					@Override
					public void onCancel(DialogInterface dialog)
					{
						dialog.cancel();
						finish();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * The flags are added once the window exists so the dialog wakes the screen and shows above
	 * the keyguard.
	 */
	@Override
	public void onAttachedToWindow()
	{

    /* スクリーンロックを解除して、このアプリを起動させる */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (km.inKeyguardRestrictedInputMode())
		{
			// スクリーンロックされている場合
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		} else
		{ // スクリーンロックされていない場合
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		}
	}
}
