package com.raltatia.services;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.raltatia.components.BaseCard;

/**
 * Forwards an unregistration to RegisterIntentService, which sends the DELETE and schedules any
 * retry.
 */
public class UnregisterIntentService extends IntentService
{
	public UnregisterIntentService()
	{
		super(UnregisterIntentService.class.getSimpleName());
	}
	
	/**
	 * Uses the same permission checks as RegisterIntentService; if either permission is missing,
	 * nothing is queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Perform checks to see if permissions are available
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
				!= PackageManager.PERMISSION_GRANTED) {
				return;
		}
			
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
			!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		
		// Extract the card to be unregistered
		BaseCard card = intent.getParcelableExtra("card");
		if(card == null) {
			return;
		}
		
		// Construct and start the service to perform this action
		Intent unregIntent = new Intent(this, RegisterIntentService.class);
		// A true "unregister" extra is what makes RegisterIntentService send the DELETE instead of
		// registering.
		unregIntent.putExtra("unregister", true);
		unregIntent.putExtra("card", card);
		startService(unregIntent);
	}
}
