/*
 * Shows the details of one market entry passed in through an Intent extra, with an optional
 * thumbnail bitmap, and wires its buttons to maps, preview and web actions. launch packs the entry
 * and bitmap into the Intent that onCreate unpacks; onCreate fills the views, takes button labels
 * and messages from remote config, and adds a map fragment only when the entry has a location.
 * onClick and the share menu item read the entry field that onCreate set, so they do nothing when
 * the Intent carried no entry. Opening and going back each play their own slide animation pair.
 */
package com.raltatia.purple;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatia.components.ApiRequests;
import com.raltatia.components.CardHelper;
import com.raltatia.components.LocationUtils;
import com.raltatia.components.MarketEntry;
import com.raltatia.components.RemoteImageView;
import com.raltatia.fragments.MarketMapFragment;

import java.util.ArrayList;

public class MarketEntryActivity extends AppCompatActivity implements View.OnClickListener {
  public static final String TAG = MarketEntryActivity.class.getSimpleName();

  /**
   * Set once in onCreate from the Intent extra; when the extra is missing it stays null and every
   * button action returns without effect.
   */
  private MarketEntry entry;
  /**
   * Remote-config prefixes with the entry name appended, built in onCreate and used by the share
   * menu item, which also appends the referrer URL to the body.
   */
  private String shareSubject;
  private String shareBody;
  /**
   * Network timeout in milliseconds, taken from the stored seconds value.
   */
  private int timeout;

  AsyncTask loadTask;
  private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
  private ProgressDialog progressDialog;
  private MarketMapFragment mapFragment;
  private TextView tricategoryText;

  /**
   * The Bitmap travels as a Parcelable extra next to the entry; onCreate hides the thumbnail view
   * when it comes back null.
   */
  public static void launch(Context context, MarketEntry entry, Bitmap bitmap) {
    Intent intent = new Intent(context, MarketEntryActivity.class);
    intent.putExtra("extra_market_entry", entry);
    intent.putExtra("extra_thumbnail", bitmap);
    context.startActivity(intent);
  }

  /**
   * The transition is overridden after super so it replaces the default animation of the closing
   * activity.
   */
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.animator.enter_from_right, R.animator.exit_to_left);
  }

  @Override
  public void onClick(View view) {
    // Dispatches on the view id: btnAdd opens the referrer URL, btnLocation and btnDirections open
    // a map URI, btnPreview opens the preview URL, and any other id returns without effect.
    int id = view.getId();
    if (id != R.id.btnAdd) {
      if (id == R.id.btnLocation || id == R.id.btnDirections) {
        if (this.entry != null) {
          if (!this.entry.hasLocation()) {
            return;
          }
          Intent intent;
          // With a last known location the intent asks for directions from there to the entry;
          // without one it falls back to just showing the entry's location.
          Location currentLocation = LocationUtils.getBestLastLocation(this, false);
          if (currentLocation != null) {
            intent = new Intent(Intent.ACTION_VIEW, ApiRequests.makeDirectionsUri(currentLocation, this.entry.toLocation()));
          } else {
            intent = new Intent(Intent.ACTION_VIEW, ApiRequests.makeLocationUri(this.entry.toLocation()));
          }
          this.startActivity(intent);
        }
        return;
      }
      if (id != R.id.btnPreview) {
        return;
      }
      if (entry != null) {
        String previewUrl = this.entry.previewUrl;
        Log.d(TAG, "preview - previewUrl: " + previewUrl);
        // A null or empty preview URL shows a snackbar anchored on the tricategory view; its OK
        // action only closes it.
        if (previewUrl == null || previewUrl.isEmpty()) {
          Snackbar.make(tricategoryText, this.remoteConfig.getString("error_no_preview_url", "configns:firebase"), Snackbar.LENGTH_SHORT).
              setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
          }).show();
        } else {
          WebBrowserActivity.open(this, this.entry.previewUrl);
        }
      }
    } else if (entry != null) {
      // Only a URL that passes isValidUrl is opened in WebActivity; otherwise a toast shows the
      // remote-config error text.
      String url = this.entry.buildReferrerUrl();
      if (ApiRequests.isValidUrl(url)) {
        WebActivity.start(this, url);
      } else {
        Toast.makeText(this, this.remoteConfig.getString("error_invalid_url", "configns:firebase"), Toast.LENGTH_SHORT).show();
      }
    }
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The enter animation is set here and the back animation in onBackPressed.
    overridePendingTransition(R.animator.enter_from_left, R.animator.exit_to_right);
    setContentView(R.layout.activity_market_entry);

    this.remoteConfig = ((PurpleApp) this.getApplication()).getRemoteConfig();
    this.tricategoryText = (TextView) findViewById(R.id.tvTricategory);

    this.progressDialog = new ProgressDialog(this);
    this.progressDialog.setMessage(remoteConfig.getString("loading", "configns:firebase"));
    this.progressDialog.setIndeterminate(true);
    // Cancelable so the user can dismiss it; the listener below then cancels loadTask with
    // interruption if one is set.
    this.progressDialog.setCancelable(true);
    this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (loadTask != null) {
          loadTask.cancel(true);
        }
      }
    });

    // Button labels come from remote config and are set even when no entry arrives, while click
    // listeners are attached further down only for a valid entry.
    Button button = (Button) findViewById(R.id.btnAdd);
    button.setText(this.remoteConfig.getString("add", "configns:firebase"));

    button = (Button) findViewById(R.id.btnPreview);
    button.setText(this.remoteConfig.getString("preview", "configns:firebase"));

    button = (Button) findViewById(R.id.btnDirections);
    button.setText(this.remoteConfig.getString("directions", "configns:firebase"));

    Intent intent = getIntent();
    this.entry = intent.getParcelableExtra("extra_market_entry");

    if (this.entry != null) {
      // For an entry named "Fresh Farm" and a subject prefix "Check out ", the subject becomes
      // "Check out Fresh Farm"; no separator is inserted between prefix and name.
      this.shareSubject = this.remoteConfig.getString("share_message_subj", "configns:firebase") + (this.entry.entryName);
      this.shareBody = this.remoteConfig.getString("share_message_body", "configns:firebase") + (this.entry.entryName);

      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      // A stored 30 becomes 30000 ms; with no stored value the default 45 gives 45000.
      timeout = sharedPreferences.getInt("network_timeout", 45) * 1000;

      Bitmap thumbnail = intent.getParcelableExtra("extra_thumbnail");

      MarketEntry marketEntry = this.entry;

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(marketEntry.entryName);
      }

      RemoteImageView ivThumbnail = (RemoteImageView) findViewById(R.id.ivThumbnail);
      if (ivThumbnail != null) {
        if (thumbnail != null) {
          ivThumbnail.setImageBitmap(thumbnail);
        } else {
          ivThumbnail.setVisibility(View.GONE);
        }
      }

      Button btnLocation = (Button) findViewById(R.id.btnLocation);
      if (btnLocation != null) {
        btnLocation.setText(marketEntry.address);
        btnLocation.setOnClickListener(this);
      }

      Log.d(TAG, "initView - marketEntry.toString: " + marketEntry.toString());

      TextView textView = (TextView) findViewById(R.id.tvDescription);
      if (textView != null) {
        // Null description, category, subcategory and tricategory values are shown as empty
        // strings.
        textView.setText((marketEntry.description != null) ? marketEntry.description : "");
      }

      textView = (TextView) findViewById(R.id.tvCategory);
      if (textView != null) {
        textView.setText((marketEntry.category != null) ? marketEntry.category : "");
      }

      textView = (TextView) findViewById(R.id.tvSubcategory);
    
      if (textView != null) {
        textView.setText((marketEntry.subcategory != null) ? marketEntry.subcategory : "");
      }

      if (this.tricategoryText != null) {
        this.tricategoryText.setText((marketEntry.tricategory != null) ? marketEntry.tricategory : "");
      }
    
      // Listeners for add, preview and directions are attached only when the entry has a non-empty
      // address; otherwise those buttons stay inert and only an error is logged, while btnLocation
      // keeps the listener set above.
      if ((marketEntry == null) || (marketEntry.address == null) || (marketEntry.address.isEmpty())) {
        Log.e(TAG, "initMarketEntryActions - Invalid input parameters");
      } else {
        button = (Button) findViewById(R.id.btnAdd);
        if (button != null) {
          button.setOnClickListener(this);
        }

        button = (Button) findViewById(R.id.btnPreview);
        if (button != null) {
          button.setOnClickListener(this);
        }

        button = (Button) findViewById(R.id.btnDirections);
        if (button != null) {
          button.setOnClickListener(this);
        }
      }
      // With a location the map fragment gets a one-element dataset holding this entry; without
      // one both the map container and the location button are hidden.
      if (marketEntry.hasLocation()) {
        ArrayList mapLocations = new ArrayList();
        mapLocations.add(marketEntry);
        // A recreated activity keeps the map fragment restored with it.
        this.mapFragment = (MarketMapFragment) getSupportFragmentManager().findFragmentByTag(MarketMapFragment.TAG);
        if (this.mapFragment == null) {
          this.mapFragment = MarketMapFragment.newInstanceForDataset(mapLocations);
          // The tag passed here is what the findFragmentByTag lookup above relies on.
          getSupportFragmentManager().beginTransaction().replace(R.id.rlFragmentContainer, this.mapFragment, MarketMapFragment.TAG).commit();
        }
      } else {
        View containerView = findViewById(R.id.rlFragmentContainer);
        if (containerView != null) {
          containerView.setVisibility(View.GONE);
        }

        View locationButton = findViewById(R.id.btnLocation);
        if (locationButton != null) {
          locationButton.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_market_entry, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    // The share item sends the prepared subject and body plus the referrer URL; the home item
    // behaves like the back button, including its slide animation. Both still fall through to the
    // superclass call.
    switch (id) {
      case R.id.ic_action_share:
        if (this.entry != null) {
          String urlStr = this.entry.buildReferrerUrl();
          CardHelper.shareMessage(getBaseContext(), this.shareSubject, this.shareBody + " " + urlStr, urlStr);
        }
        break;
      case android.R.id.home:
        onBackPressed();
        break;
    }
    return super.onOptionsItemSelected(item);
  } 
}
