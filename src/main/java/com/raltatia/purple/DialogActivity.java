/*
 * Shows a confirmation dialog for deleting a card and passes the user's choice on through a local
 * broadcast. start() puts the card and dialog type 3 into the launching intent. onCreate reads
 * them back, fills the title and message from remote config and wires the two buttons to onClick.
 * Confirming sends an action_card_deleted broadcast carrying the card and then closes, while
 * cancel or back only closes. Every exit goes through close(), so the slide animation is always
 * applied, and the activity's own BitmapCache is emptied on destroy and when the system reports
 * low memory.
 */
package com.raltatia.purple;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.components.AppConfig;
import com.raltatia.components.BaseCard;
import com.raltatia.components.BitmapCache;
import com.raltatia.components.CardHelper;

/**
 * Dialog Activity
 */
public class DialogActivity extends Activity implements View.OnClickListener {

    /**
     * Card being acted on, unparcelled from the launching intent in onCreate and sent back
     * unchanged in the delete broadcast; it is null if the extra is absent.
     */
    private BaseCard            card;
    /**
     * Dialog kind from the type extra, defaulting to 0; only 3 (delete card) has any behaviour in
     * onCreate or onClick.
     */
    private int                 dialogType;
    private final BitmapCache   cache = new BitmapCache();


    /**
     * Finishes first and then overrides the transition, so the exit uses the card slide animations
     * instead of the default.
     */
    private void close() {
        finish();
        overridePendingTransition(R.animator.card_slide_up, R.animator.card_slide_down);
    }

    /**
     * Always requests the delete dialog; the card travels as a parcelable extra, which onCreate
     * reads back with getParcelableExtra.
     */
    public static void start(Context c, BaseCard card) {
        Intent intent = new Intent(c, DialogActivity.class);
        // delete card dialog
        intent.putExtra("type", 3);
        intent.putExtra("card", card);
        c.startActivity(intent);
    }

    /**
     * Sets the text only when it is non-empty and visible is true; null, empty text or
     * visible=false all hide the view with GONE. Visibility is never set back to VISIBLE here, so
     * a shown view relies on its layout default.
     */
    private static void setTextOrHide(TextView v, String text, boolean visible) {
        if (text != null && !text.isEmpty()) {
            if (visible) {
                v.setText(text);
            } else {
                v.setVisibility(View.GONE);
            }
        } else {
            v.setVisibility(View.GONE);
        }
    }




    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAction:
                // Only type 3 has a confirm action; for any other type the action button does
                // nothing.
                switch (dialogType) {
                    case 3:
                        Intent intent = new Intent();
                        intent.setAction("action_card_deleted");
                        intent.putExtra("card", card);
                        // This activity does not remove the card itself; it only sends the card in
                        // a broadcast that reaches receivers registered with the local manager.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        CardHelper.logMemoryUsage(getClass().getSimpleName());
                        close();
                        break;
                }
                break;
            case R.id.btnCancel:
                close();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog);

        card = getIntent().getParcelableExtra("card");
        final Intent intent = getIntent();
        dialogType = intent.getIntExtra("type", 0);
        switch (dialogType) {
            case 3:
                final FirebaseRemoteConfig remoteConfig = ((PurpleApp)getApplication()).getRemoteConfig();
                // The strings are put into the activity's own intent, and getIntent() returns the
                // same object held in intent, so the getStringExtra calls below read these values.
                getIntent().putExtra("title", remoteConfig.getString("delete", "configns:firebase"));
                getIntent().putExtra("message", remoteConfig.getString("delete_message", "configns:firebase"));

                // The buttons are made visible and given listeners only for type 3; for other
                // types they keep their layout visibility and clicks are not handled.
                Button button = (Button) findViewById(R.id.btnAction);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                }
                button = (Button) findViewById(R.id.btnCancel);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                }
                TextView v = (TextView) findViewById(R.id.tvDialogTitle);
                if (v != null) {
                    v.setTypeface(AppConfig.loadRobotoTypeface(this));
                    v.setTextSize(20.0F);

                    boolean titleVisible = intent.getBooleanExtra("title_visible", true);
                    setTextOrHide(v, intent.getStringExtra("title"), titleVisible);
                }
                v = (TextView) findViewById(R.id.tvDialogMessage);
                if (v != null) {
                    v.setTypeface(AppConfig.loadRobotoTypeface(this));
                    v.setTextSize(18.0F);

                    // The message reads the same title_visible extra as the title, so both views
                    // show or hide together on that one flag.
                    boolean titleVisible = intent.getBooleanExtra("title_visible", true);
                    setTextOrHide(v, intent.getStringExtra("message"), titleVisible);
                }
                break;
        }

        Log.d(getClass().getSimpleName(), "Memory - dialog onCreate");
        CardHelper.logMemoryUsage(getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dialog, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ensure to clear all data from memory
        cache.clearCache();
        // The cache is emptied after super.onDestroy, and then a collection is requested;
        // System.gc is only a hint to the runtime.
        System.gc();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only RUNNING_LOW clears the cache; RUNNING_MODERATE and every other level leave it
        // intact.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                cache.clearCache();
                break;
        }
    }


}
