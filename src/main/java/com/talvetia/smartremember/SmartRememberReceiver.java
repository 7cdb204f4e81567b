/*
 * Forwards every broadcast it receives to SmartRememberService by retargeting the same intent, so
 * its action and extras pass through unchanged.
 */
package com.talvetia.smartremember;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmartRememberReceiver extends BroadcastReceiver {

	public SmartRememberReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, SmartRememberService.class);
		context.startService(intent);
	}
}
