/*
 * Accepts a broadcast and does nothing with it, because onReceive has an empty body.
 */
package com.raltatia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupBroadcastReceiver extends BroadcastReceiver
{
    public static final String TAG = "StartupBroadcastReceiver";
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
