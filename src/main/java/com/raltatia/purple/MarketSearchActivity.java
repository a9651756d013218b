/*
 * Hosts a search toolbar that collects a query, a category and a location, then hands them to
 * MarketActivity and closes. Categories come from a serialized list in the cache directory; when
 * that file yields null, an object that is not a LinkedList, or an empty list, CategoriesTask
 * fetches them from the server in the background, rewrites the file and pushes the result into the
 * search view. clearCachedCategories deletes the same file so the next onCreate fetches again.
 * Every transition in and out uses a fade.
 */
package com.raltatia.purple;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.raltatia.components.ApiRequests;
import com.raltatia.components.CardHelper;
import com.raltatia.components.HttpResponseCache;
import com.raltatia.components.LocationUtils;
import com.raltatia.components.PurpleSearchView;
import com.raltatia.components.Server;

import java.io.File;
import java.util.LinkedList;

public class MarketSearchActivity extends AppCompatActivity implements View.OnClickListener {
  public static final String TAG = MarketSearchActivity.class.getSimpleName();
  
  /**
   * Filled from the cache file in onCreate and replaced on the UI thread by CategoriesTask when a
   * download runs.
   */
  private LinkedList<String> categories;
  /**
   * Filled in onCreate only when location is enabled; otherwise it stays null and the search view
   * receives null.
   */
  private Location currentLocation;

  PurpleSearchView searchView;

  public static void clearCachedCategories (Context context) {
    // This path must match the one read in onCreate and written by CategoriesTask.
    String filepath = context.getCacheDir() + "/http_cached_categories.txt";
    File file = new File(filepath);
    if (file.exists()) {
      file.delete();
    }
  }

  public static void launch(Context context, String selectedCategory) {
    Intent intent = new Intent(context, MarketSearchActivity.class);

    intent.putExtra("extra_select_category", selectedCategory);
    context.startActivity(intent);
  }

  /**
   * Finishing from onSearch and pressing back both override the transition, so either exit fades.
   */
  public void finish() {
    super.finish();
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  @Override
  public void onClick(View view) {
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    setContentView(R.layout.activity_market_search);

    String cacheFilename = getCacheDir() + "/http_cached_categories.txt";

    // A file holding an object that is not a LinkedList throws ClassCastException, which is
    // treated as an empty list and so triggers a download below.
    try {
      this.categories = (LinkedList<String>) CardHelper.readObjectFromFile(cacheFilename) ;
    } catch (ClassCastException ex) {
      ex.printStackTrace();
      this.categories = new LinkedList<String>();
    }

    if ((this.categories == null) || (this.categories.isEmpty())) {
      Server server = CardHelper.getServer(this);
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      // Seconds from preferences, default 45, scaled to milliseconds, so 45 becomes 45000.
      int timeout = sharedPreferences.getInt("network_timeout", 45) * 1000;
      HttpResponseCache categoriesCache = HttpResponseCache.getInstance(getCacheDir().getPath());
      CategoriesTask categoriesTask = new CategoriesTask(categoriesCache, timeout);
      // Parameters are api key, domain and an empty third argument, in the order doInBackground
      // passes them to getCategories.
      categoriesTask.execute(new String[]{ server.apiKey, server.domain, "" });
    }

    Intent intent = getIntent();
    String selectedCategory = intent.getStringExtra("extra_select_category");
    this.searchView = (PurpleSearchView) findViewById(R.id.msvToolbar);
    if (this.searchView != null) {
      if (this.searchView.searchInput != null) {
        this.searchView.searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
      }
      this.searchView.setSelectedCategory(selectedCategory);
      // An empty list stands in until CategoriesTask delivers its result.
      this.searchView.setCategories((this.categories != null) ? this.categories : new LinkedList<String>());
      // Without location enabled, access is requested and the search view receives a null location
      // for now.
      if (this.currentLocation == null) {
        if (LocationUtils.isLocationEnabled(this)) {
          this.currentLocation = LocationUtils.getBestLastLocation(this, false);
        } else {
          CardHelper.requestLocationAccess(this, this.searchView.getRootView());
        }
      }
      this.searchView.setCurrentLocation(this.currentLocation);
      this.searchView.setActionHandler(new PurpleSearchView.ActionHandler() {
        @Override
        public void onSearch() {
          String query = MarketSearchActivity.this.searchView.getQuery();
          String tricategory = MarketSearchActivity.this.searchView.getCategory();
          Location location = MarketSearchActivity.this.searchView.getLocation();
          Log.d(TAG, "search - query: " + ((query != null) ? query : "null"));
          Log.d(TAG, "search - category: " + ((tricategory != null) ? tricategory : "null"));
          Log.d(TAG, "search - location: " + ((location != null) ? (location.getLatitude() + ", " + location.getLongitude()) : "null"));
          MarketActivity.start(MarketSearchActivity.this, query, tricategory, location);
          MarketSearchActivity.this.finish();
        }
      });
      setSupportActionBar(this.searchView);
    }

    ActionBar actionbar = getSupportActionBar();
    if (actionbar != null) {
      actionbar.setDisplayHomeAsUpEnabled(true);
    }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_market_search, menu);
    return true;
  }

  /**
   * Stores the new intent for later getIntent calls; nothing here re-reads the category extra.
   */
  protected void onNewIntent(Intent intent) {
    setIntent(intent);
  }
  
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();
    switch (id) {
      case android.R.id.home:
        onBackPressed();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  public void onPause() {
    super.onPause();
  }

  public void onResume() {
    super.onResume();
  }

  protected void onStop() {
    super.onStop();
    // Persists the search view's location cache every time the activity leaves the screen.
    this.searchView.saveLocationCache();
  }

  /**
   * Downloads categories off the UI thread through the shared HTTP response cache; the cache file
   * is written in the background, then onPostExecute updates the list and the view and saves the
   * HTTP cache.
   */
  private final class CategoriesTask extends AsyncTask {
    private final HttpResponseCache cache;
    private final int timeout;

    public CategoriesTask(HttpResponseCache cache, int timeout) {
      this.cache = cache;
      this.timeout = timeout;
    }

    protected Object doInBackground(Object[] params) {
      String[] args = (String[]) params;
      // Fewer than three parameters yields an empty list without touching the network or the cache
      // file.
      if (args.length < 3) {
        Log.e(MarketSearchActivity.TAG, "Invalid input parameters: Aborting.");
        return new LinkedList();
      }

      LinkedList categories = ApiRequests.getCategories(this.cache, args[0], args[1], args[2], this.timeout);
      // Written before returning so a later onCreate reads this list instead of fetching; an empty
      // result is written too and makes the next onCreate fetch again.
      CardHelper.writeObjectToFile(MarketSearchActivity.this.getCacheDir() + "/http_cached_categories.txt", categories);
      return categories;
    }

    public void onPostExecute(Object result) {
      LinkedList categories = (LinkedList) result;
      super.onPostExecute(categories);
      // On the UI thread the field and the search view both receive the downloaded list.
      MarketSearchActivity.this.categories = categories;
      if (MarketSearchActivity.this.searchView != null) {
        MarketSearchActivity.this.searchView.setCategories(MarketSearchActivity.this.categories);
      }
      this.cache.save();
    }

    public void onPreExecute() {
      super.onPreExecute();
    }
  }
}
