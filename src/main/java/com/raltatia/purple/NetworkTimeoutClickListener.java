/*
 * OK-button handler for ConfigActivity's network timeout dialog. It parses the entered text as an
 * int and commits it under "network_timeout", the same key and type that ConfigActivity reads with
 * getInt. An empty entry stores nothing and shows a toast with the remote config error text. The
 * keyboard is hidden afterwards in both cases.
 */
package com.raltatia.purple;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

final class NetworkTimeoutClickListener implements DialogInterface.OnClickListener {

    final ConfigActivity activity;
    final EditText text;
    final SharedPreferences preferences;
    final Context context;

    NetworkTimeoutClickListener(ConfigActivity activity,
                     EditText input, SharedPreferences preferences, Context context) {
        this.activity = activity;
        this.text = input;
        this.preferences = preferences;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        String result = text.getText().toString();

        // The dialog limits the entry to six characters, so an all-digit value is at most 999999,
        // well inside int range.
        if (!result.isEmpty()) {
            preferences.edit()
                    .putInt("network_timeout",
                            Integer.parseInt(result))
                    .commit();
        } else {
            Toast toast =
                    Toast.makeText(context, activity.remoteConfig
.getString("error_invalid_input",
                                    "configns:firebase"),
                            Toast.LENGTH_SHORT);
            toast.show();
        }
        InputMethodManager imm =
                (InputMethodManager)activity.getSystemService
                        (Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
    }
}
