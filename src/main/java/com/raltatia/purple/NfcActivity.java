/*
 * Handles an NFC launch by reading the first record of each NDEF message in the launching intent
 * and routing it: card links go to CardsActivity, and http-scheme URLs that pass validation go to
 * WebActivity. The work happens in onResume from getIntent, and finish is called whenever a
 * message is routed. A tag in the intent is only logged by its technology list.
 */
package com.raltatia.purple;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.Window;

import com.raltatia.components.ApiRequests;

public class NfcActivity extends Activity {
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_nfc);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_nfc, menu);
    return true;
  }

  protected void onResume() {
    super.onResume();
    if (getIntent() == null) { 
      return;
    }
    
    // The tag is used only to log each technology it reports.
    Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
    
    if (tag != null) {
      for (String tech : tag.getTechList()) {
        Log.d(NfcActivity.class.getSimpleName(), "tech: " + tech); 
      }
    }

    NdefMessage[] messages = null;
    
    // Only NDEF_DISCOVERED intents are parsed; for any other action the activity just shows its
    // layout.
    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
      
      Parcelable[] ndefMessagesParcel = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
      
      if (ndefMessagesParcel != null) {
        messages = new NdefMessage[ndefMessagesParcel.length];
        for (int j = 0; j < ndefMessagesParcel.length; j++) {
          messages[j] = ((NdefMessage)ndefMessagesParcel[j]);
        }
      }

      if (messages != null) {
        int length = messages.length;
        for (int k = 0; k < length; k++) {
          // Only the first record of each message is examined.
          byte[] payload = messages[k].getRecords()[0].getPayload();
          if (payload != null) {
            // The record's URI restores the prefix that the first payload byte stands for
            // (0x01 "http://www.", 0x04 "https://", ...).
            Uri recordUri = messages[k].getRecords()[0].toUri();
            // Without a URI the payload minus its first byte becomes the path, and the intent's
            // own scheme is checked instead.
            String path = recordUri != null ? recordUri.toString() : new String(payload, 1, payload.length - 1);
            String scheme = recordUri != null ? recordUri.getScheme() : getIntent().getScheme();
            // A card link opens the card; any other URL is handed on only when its scheme starts
            // with "http".
            if (path.startsWith("purple://goto")) {
              CardsActivity.launchForCardId(this, path);
              finish();
            } else if ((scheme != null) && (scheme.startsWith("http"))) {
              // An http URL that fails isValidUrl leaves the activity open.
              if (ApiRequests.isValidUrl(path)) {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("path", path);
                startActivity(intent);
                finish();
              }
            }
          }
        }
      }
    }
  }
};
