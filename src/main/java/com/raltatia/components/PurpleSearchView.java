/*
 * Provides a toolbar widget that collects a search query, an optional category from a spinner and
 * a location typed into an autocomplete field, and tells a host through an ActionHandler when the
 * search button or an editor action fires. Every constructor runs initViews, which inflates the
 * layout, labels the inputs from remote config, restores the last location text from shared
 * preferences and loads a disk-backed cache of geocoded locations. The host then reads getQuery,
 * getCategory and getLocation, which write what they read back to preferences. getLocation
 * resolves text through the device location, then the in-memory cache, then a geocoder lookup.
 * Typing in the location field schedules a delayed background geocode whose results are posted to
 * the UI thread as dropdown suggestions, and the host must call saveLocationCache to write the
 * cache to disk.
 */
package com.raltatia.components;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PurpleSearchView Custom View - Toolbar with query, category and location inputs
 */
public class PurpleSearchView extends Toolbar implements View.OnClickListener,
													  TextView.OnEditorActionListener {

	public static final String TAG = "PurpleSearchView";

	/**
	 * Query field. getQuery tolerates it being null when the layout lacks it.
	 */
	public AutoCompleteTextView searchInput;

	/**
	 * Package-private so the static listener classes below can reach it through their
	 * PurpleSearchView reference.
	 */
	AutoCompleteTextView locationInput;

	private Spinner categorySpinner;

	@SuppressWarnings("FieldCanBeLocal")
	private ActionHandler actionHandler;

	@SuppressWarnings("FieldCanBeLocal")
	private SharedPreferences preferences;

	/**
	 * Overwritten by each SearchTask run on the timer thread with the latest suggestion geocode.
	 */
	private List<Address> addressResults;

	@SuppressWarnings("FieldCanBeLocal")
	private java.util.LinkedList<CachedLocation> locationCache;

	private String selectedCategory;

	@SuppressWarnings("FieldCanBeLocal")
	private Location currentLocation;

	/**
	 * Text from remote config that serves both as the default location text and as the marker
	 * meaning use currentLocation instead of geocoding.
	 */
	private String currentLocationLabel;

	@SuppressWarnings("FieldCanBeLocal")
	private String allCategoryLabel;

	@SuppressWarnings("FieldCanBeLocal")
	private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

	public PurpleSearchView(Context context) {

		super(context);
		initViews(context);
	}

	public PurpleSearchView(Context context, AttributeSet attrs) {

		super(context, attrs);
		initViews(context);
	}

	public PurpleSearchView(Context context, AttributeSet attrs, int defStyleAttr) {

		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	/**
	 * Save Geolocation coordinate to preferences for later use
	 * @param latitude The Latitude Coordinate
	 * @param longitude The Longitude Coordinate
	 */
	private void saveLocationCoordinates(double latitude, double longitude) {

		// Each commit is a separate synchronous write, so latitude and longitude are stored by two
		// blocking writes.
		preferences.edit().putString("pref_purplesearchview_location_lat", Double.toString(latitude)).commit();
		preferences.edit().putString("pref_purplesearchview_location_lng", Double.toString(longitude)).commit();
	}

	private void initViews(Context context) {

		// The application object must be a PurpleApp, or this cast throws during construction.
		remoteConfig = ((PurpleApp)context.getApplicationContext()).getRemoteConfig();

		// Inflation must come before every findViewById below, otherwise the lookups return null.
		inflate(getContext(), R.layout.purplesearchview, this);

		allCategoryLabel = remoteConfig.getString("all", "configns:firebase");
		currentLocationLabel = remoteConfig.getString("around_current_location", "configns:firebase");

		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		ImageButton searchButton = (ImageButton) findViewById(R.id.btnSearch);
		if (searchButton != null) {

			searchButton.setOnClickListener(this);
		}

		TextView categoryLabel = (TextView) findViewById(R.id.tvCategory);
		categoryLabel.setText(remoteConfig.getString("category", "configns:firebase"));

		searchInput = (AutoCompleteTextView) findViewById(R.id.actvSearch);
		if (searchInput != null) {

			searchInput.setHint(remoteConfig.getString("search_input_hint", "configns:firebase"));
			searchInput.setOnEditorActionListener(this);
		}

		locationInput = (AutoCompleteTextView) findViewById(R.id.actvLocation);
		if (locationInput != null) {

			// With no saved text the field shows currentLocationLabel, so on first use getLocation
			// falls back to the device location.
			String location = preferences.getString("pref_purplesearchview_location", currentLocationLabel);

			// The text is set before the watcher is attached at 140, so restoring the saved value
			// does not schedule a suggestion search.
			locationInput.setText(location);
			locationInput.setOnEditorActionListener(this);

			locationInput.setOnFocusChangeListener(new LocationFocusListener(this));

			final SearchTextWatcher textWatcher = new SearchTextWatcher();
			locationInput.addTextChangedListener(textWatcher);
			// The click listener gets the same watcher instance so it can cancel that watcher's
			// pending task.
			locationInput.setOnItemClickListener(new SuggestionClickListener(this, textWatcher));
		}

		// Loaded last. getLocation and cacheLocation rely on locationCache being non-null.
		loadLocationCache();
	}

	/**
	 * Save Location Data
	 * @param location The ${@link Location} Object Where To Get Latitude & Longitude From
	 */
	private void saveLocation(Location location) {

		if (location != null) {

			saveLocationCoordinates(location.getLatitude(), location.getLongitude());
		}
	}

	/**
	 * Cache A Location Locally
	 *
	 * @param query The Search Query That Originated The Call
	 * @param location The ${@link Location} Object To Cache
	 */
	private void cacheLocation(String query, Location location) {

		Log.d(TAG, "cacheLocation - caching location: " + query);

		PurpleSearchView.CachedLocation cachedLocation =
				new PurpleSearchView.CachedLocation(query, location, System.currentTimeMillis());

		// The entry is appended without a duplicate check. getLocation only reaches this after
		// getCachedLocation missed, so the query is normally absent.
		locationCache.add(cachedLocation);

		for (PurpleSearchView.CachedLocation l : locationCache) {

			Log.d(TAG, "cacheLocation - cached: " + CardHelper.formatTimestamp(l.timestamp) + " " + l.query);
		}

		// Trimming after the add keeps the list at ten entries or fewer.
		evictOldLocations();
	}

	private void dispatchSearch() {

		// Without a handler the search request is logged and dropped.
		if (null == actionHandler) {

			Log.e(TAG, "initEventHandlers - onEditorAction - EventHandler undefined");
			return;
		}

		actionHandler.onSearch();
	}

	/**
	 * Discard Old Locations From Cache To Enforce Cache Eviction Policy
	 * Does Not Clear The Cache
	 */
	private void evictOldLocations() {

		// Removal runs from the head, in insertion order. With 11 entries one head element is
		// removed, leaving 10. The timestamp refresh in getCachedLocation does not move an entry,
		// so it does not affect which entry goes.
		int cacheSize = 10;

		if (locationCache.size() > cacheSize) {

			Iterator<PurpleSearchView.CachedLocation> iterator = locationCache.iterator();

			while (locationCache.size() > cacheSize && iterator.hasNext()) {

				CachedLocation l = iterator.next();
				iterator.remove();
				Log.d(TAG, "enforceLocationCacheEvictionPolicy - evicting: " + CardHelper.formatTimestamp(l.timestamp) + " " + l.query);
			}
		}
	}

	private synchronized void loadLocationCache() {

		Log.d(TAG, "loadLocationCache");

		// Same path as saveLocationCache, so the two must stay in step.
		String cachePath = getContext().getCacheDir().getPath() + "/file_psv_locations_cache.txt";

		Object result = CardHelper.readObjectFromFile(cachePath);
		if (result != null) {

			try {

				@SuppressWarnings("unchecked")
				java.util.LinkedList<CachedLocation> cachedLocations = (java.util.LinkedList<CachedLocation>) result;

				locationCache = cachedLocations;

			} catch (ClassCastException exception) {

				// Differences exist between serialized collection
				Log.e(TAG, "loadLocationCache - ClassCastException - Differences exist between serialized collection. Dropping old cache.");
				locationCache = new java.util.LinkedList<>();
			}

		} else {

			locationCache = new java.util.LinkedList<>();
		}
	}

	/**
	 * Caches Location Data To Disk For Reuse
	 */
	public final synchronized void saveLocationCache() {

		Log.d(TAG, "saveLocationCache");

		String cachePath = getContext().getCacheDir().getPath() + "/file_psv_locations_cache.txt";
		// Writes the whole in-memory list. Nothing in this class calls it, so persistence depends
		// on the host.
		CardHelper.writeObjectToFile(cachePath, locationCache);
	}

	public String getCategory() {

		// An empty string means no category filter.
		String category = "";

		if (categorySpinner != null && categorySpinner.getSelectedItem() != null) {

			category = categorySpinner.getSelectedItem().toString();
		}

		// The all-categories entry inserted by setCategories maps to an empty string, meaning no
		// filter.
		if (category.equalsIgnoreCase(allCategoryLabel)) {

			category = "";
		}

		// Stores an empty string for the all-categories choice. On restore, indexOf("") is -1, so
		// setCategories then makes no setSelection call.
		preferences.edit().putString("pref_purplesearchview_category", category).apply();

		Log.d(TAG, "getCategory: " + category);

		return category;
	}

	/**
	 * Get Cached Location
	 *
	 * @param query The Location Text To Look Up
	 * @return The Cached ${@link Location} Object
	 */
	private Location getCachedLocation(String query) {

		Log.d(TAG, "getCachedLocation - cached location: " + query);

		Location location = null;
		Iterator<PurpleSearchView.CachedLocation> iterator = locationCache.iterator();
		while (iterator.hasNext()) {

			PurpleSearchView.CachedLocation l = iterator.next();
			// Exact, case-sensitive match, unlike the case-insensitive check of
			// currentLocationLabel in getLocation.
			if (l.query.equals(query)) {

				// Marks the entry as recently used, and the same value becomes the returned
				// Location's time.
				l.timestamp = System.currentTimeMillis();

				// The provider name only tags the Location. No provider is queried.
				location = new Location(LocationManager.PASSIVE_PROVIDER);
				location.setLatitude(l.latitude);
				location.setLongitude(l.longitude);
				location.setTime(l.timestamp);

				break;
			}
		}

		return location;
	}

	public Location getLocation() {

		Location location = null;

		if (locationInput != null) {

			String query = locationInput.getText().toString();
			// Empty text returns null without touching preferences.
			if (query != null && !query.isEmpty()) {

				preferences.edit().putString("pref_purplesearchview_location", query).apply();

				// Matching the label case-insensitively selects the device location. This is null
				// if setCurrentLocation was never called, and saveLocation ignores null.
				if (query.equalsIgnoreCase(currentLocationLabel)) {

					// Geo location
					location = currentLocation;
					saveLocation(location);

				} else {

					location = getCachedLocation(query);
					if (location != null) {

						saveLocation(location);
					} else {

						// Asks for at most one result. With no result, location stays null and
						// nothing is saved or cached.
						List<Address> addresses = CardHelper.geocodeAddress(getContext(), query, 1);
						if (addresses.size() > 0) {

							double latitude = addresses.get(0).getLatitude();
							double longitude = addresses.get(0).getLongitude();

							location = new Location(LocationManager.PASSIVE_PROVIDER);
							location.setLatitude(latitude);
							location.setLongitude(longitude);

							saveLocationCoordinates(latitude, longitude);
							// Caching here lets the next lookup of the same text skip the
							// geocoder.
							cacheLocation(query, location);
						}
					}
				}
			}
		}

		return location;
	}

	public String getQuery() {

		String query = "";

		if (searchInput != null) {

			query = searchInput.getText().toString();
		}

		preferences.edit().putString("pref_purplesearchview_query", query).apply();

		return query;
	}

	@Override
	public void onClick(View v) {

		// Only the search button is handled. Other view ids are ignored.
		switch (v.getId()) {

			case R.id.btnSearch:
				dispatchSearch();
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Any editor action on either input triggers a search, and returning true marks the action
		// as handled.
		dispatchSearch();

		return true;
	}

	public void setActionHandler(ActionHandler actionHandler) {

		this.actionHandler = actionHandler;
	}

	public void setCategories(LinkedList<String> categories) {

		if (categories == null) {

			Log.e(TAG, "initCategoryInput - Invalid input parameters");
			return;
		}

		// Inserts into the caller's list, so index 0 is always the all-categories label that
		// getCategory maps to an empty string.
		categories.add(0, allCategoryLabel);

		if (categorySpinner == null) {

			categorySpinner = (Spinner) findViewById(R.id.sCategory);
		}

		if (categorySpinner != null) {

			ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getContext(),
					android.R.layout.simple_spinner_item, categories);
			categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categorySpinner.setAdapter(categoryAdapter);

			// Restore Previous Session
			if (preferences != null && categories.size() > 0) {

				int position = 0;

				// A saved category takes priority over selectedCategory. For example, a saved
				// value found at index 3 selects 3, and selectedCategory is only consulted when
				// nothing was ever saved.
				String category = preferences.getString("pref_purplesearchview_category", null);
				if (category != null) {

					position = categories.indexOf(category);
					if (position != -1) {

						categorySpinner.setSelection(position);
					}

				} else {

					// Use Selected
					if (selectedCategory != null && !selectedCategory.isEmpty()) {

						position = categories.indexOf(selectedCategory);
						// A selectedCategory not in the list falls back to index 0, the
						// all-categories entry.
						categorySpinner.setSelection(position != -1 ? position : 0);

					} else {

						// Set 1st Category As Default
						categorySpinner.setSelection(position);
					}
				}
			}
		}
	}

	public void setCurrentLocation(Location currentLocation) {

		this.currentLocation = currentLocation;
	}

	public void setSelectedCategory(String selectedCategory) {

		this.selectedCategory = selectedCategory;
	}

	/**
	 * Debounced TextWatcher For The Location Input.
	 * Schedules a SearchTask for location suggestions instead of searching on every TextChanged Event.
	 */
	final class SearchTextWatcher implements TextWatcher {

		/**
		 * One Timer per watcher, whose single background thread runs every SearchTask off the UI
		 * thread.
		 */
		final Timer timer = new Timer();
		@SuppressWarnings("FieldCanBeLocal")
		SearchTask searchTask = new SearchTask();

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// UNUSED METHOD
		}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {
			// Cancel on Text Changed
			searchTask.cancel();
		}

		@Override
		public final void afterTextChanged(Editable s) {

			String query = s.toString();

			searchTask = new SearchTask();
			searchTask.query = query;
			// The 500 ms delay is the debounce window: a further change within it cancels this
			// task.
			timer.schedule(searchTask, 500);
		}
	}

	/**
	 * Cache Location Entity
	 */
	private static final class CachedLocation implements Serializable, Comparable {

		String query;
		double latitude;
		double longitude;
		long timestamp;

		/**
		 * location must be non-null. The only caller, cacheLocation, passes a Location that
		 * getLocation built.
		 */
		public CachedLocation(String query, Location location, long timestamp) {

			this.query = query;
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
			this.timestamp = timestamp;
		}

		@Override
		public final boolean equals(Object o) {

			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CachedLocation that = (CachedLocation) o;

			// Equality depends only on query, matching hashCode, so two entries for the same text
			// are equal whatever their coordinates.
			return ((query != null) ? query.equals(that.query) : that.query == null);
		}

		@Override
		public final int compareTo(Object object) {

			CachedLocation cachedLocation = (CachedLocation) object;
			return (this.timestamp > cachedLocation.timestamp) ? 0 : 1;
		}

		@Override
		public final int hashCode() {

			return (query != null) ? query.hashCode() : 0;
		}
	}

	/**
	 * Contract For The Interface That Will Handle User Interactions From The Purple Search View
	 */
	public static abstract class ActionHandler {

		/**
		 * Called from the UI thread by dispatchSearch. Implementations read the getters to obtain
		 * the query, category and location.
		 */
		public abstract void onSearch();
	}

	/**
	 * Timed Task For Fetching Geo Location Suggestions Based On User Input
	 */
	final class SearchTask extends TimerTask {

		String query = "";

		@Override
		public final void run() {

			// Build the list of location suggestions
			final java.util.ArrayList<String> addresses = new java.util.ArrayList<>();
			// The current-location entry is offered first, but only once a device location has
			// been set.
			if (currentLocation != null) {

				addresses.add(currentLocationLabel);
			}

			// Search For Locations
			addressResults = CardHelper.geocodeAddress(getContext(), query, 5);
			for (Address address : addressResults) {

				// Only the first address line of each result is shown as a suggestion.
				String addressLine = address.getAddressLine(0);
				addresses.add(addressLine);
			}

			// Update AutoComplete on UI Thread
			Context context = getContext();
			// Without an Activity there is no way to reach the UI thread, so the results are
			// discarded.
			if (context instanceof Activity) {

				final Activity activity = (Activity) context;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// Skips UI work for an Activity that is already closing.
						if (activity.isFinishing()) {

							// Skip UI updates while the activity is finishing
							return;
						}

						ArrayAdapter<String> autoCompleteAdapter =
								new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
										addresses);

						// A fresh adapter replaces the previous suggestions entirely.
						locationInput.setAdapter(autoCompleteAdapter);
						locationInput.showDropDown();
					}
				});
			}
		}
	}

	/**
	 * Clears the location input when it gains focus
	 */
	static final class LocationFocusListener implements View.OnFocusChangeListener {

		final PurpleSearchView searchView;

		LocationFocusListener(PurpleSearchView searchView) {

			this.searchView = searchView;
		}

		@Override
		public final void onFocusChange(View v, boolean hasFocus) {

			if (hasFocus) {

				// Clearing the text fires the watcher, so a suggestion search with an empty query
				// is scheduled 500 ms later.
				this.searchView.locationInput.setText("");
			}
		}
	}

	/**
	 * Cancels the pending suggestion search and closes the drop down when a suggestion is picked
	 */
	static final class SuggestionClickListener implements AdapterView.OnItemClickListener {

		final PurpleSearchView searchView;
		final PurpleSearchView.SearchTextWatcher textWatcher;

		SuggestionClickListener(PurpleSearchView searchView, PurpleSearchView.SearchTextWatcher textWatcher) {

			this.searchView = searchView;
			this.textWatcher = textWatcher;
		}

		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

			// Reads whichever task the watcher scheduled last. Cancelling one that has already run
			// has no effect.
			TimerTask searchTask = this.textWatcher.searchTask;
			if (searchTask != null) {

				searchTask.cancel();
			}

			this.searchView.locationInput.dismissDropDown();
		}
	}
}
