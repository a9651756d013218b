/*
 * IntentService whose handler only logs each intent it receives and does no other work.
 */
package com.raltatia.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class BLENotificationService extends IntentService {
    public BLENotificationService() {
        super(BLENotificationService.class.getSimpleName());
    }

    @Override
    protected synchronized void onHandleIntent(Intent intent) {
        Log.d(BLENotificationService.class.getSimpleName(), "onHandleIntent");
    }
}
