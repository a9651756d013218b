/*
 * Reports the device's last known location to the configured servers, at most once per server
 * domain. start runs the report now, and createReportIntent wraps the same action in a
 * PendingIntent that can be fired later. onHandleIntent ignores any intent that does not carry
 * that action, and skips the report when no location is known.
 */
package com.raltatia.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.raltatia.components.ApiRequests;
import com.raltatia.components.LocationUtils;
import com.raltatia.components.Server;
import com.raltatia.purple.PurpleApp;

import java.util.HashSet;
import java.util.List;

public class ReportIntentService extends IntentService
{
    private static final String TAG = "ReportIntentService";

    public ReportIntentService()
    {
	super(TAG);
    }

    public static void start(Context context)
    {
	Intent serviceIntent = new Intent(context, ReportIntentService.class);
	serviceIntent.setAction("com.raltatia.services.action.REPORT_LOCATION");

	context.startService(serviceIntent);
    }

    /**
     * Request code 256 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent and
     * returns a new one, so holders of the old one can no longer fire it.
     */
    public static PendingIntent createReportIntent(Context context)
    {
	Intent intent = new Intent(context, ReportIntentService.class);
	intent.setAction("com.raltatia.services.action.REPORT_LOCATION");
	PendingIntent pendingIntent = PendingIntent.getService(context,
	    256, intent,
	    PendingIntent.FLAG_CANCEL_CURRENT);
	
	return pendingIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
		if(intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if(!"com.raltatia.services.action.REPORT_LOCATION".equals(action)) {
			return;
		}
		
		Location location = LocationUtils.getBestLastLocation(this, true);
		if(location != null) {
		    // Report once per server domain
		    HashSet<String> domains = new HashSet<String>();
		    PurpleApp app = ((PurpleApp)getApplication());
		    List<Server> servers = app.getCardStore(this).servers;
		    for(int i = 0; i < servers.size(); i++) {
			Server server = servers.get(i);
			String domain = server.domain;
			if(!domains.contains(domain)) {
		    	    ApiRequests.reportLocation(this, server, location.getLatitude(), location.getLongitude());
		    	    domains.add(domain);
			}
		    }
		}
    }
}
