package com.raltatia.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.raltatia.purple.ConfigActivity;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

import java.util.ArrayList;

/**
 * Manages the content of the list of settings available when the user touches the setting gear icon in the action bar
 */
public final class ConfigListAdapter extends ArrayAdapter<String> {

	/**
	 * Creates a new config list
	 *
	 * @param items A list of the localized strings id purposes
	 */
	public ConfigListAdapter(Context context, ArrayList<String> items) {
        // The base adapter gets the same list object that is kept in items.
        super(context, R.layout.config_list_row, items);

		// save the remote config for grabbing values as needed
        remoteConfig = ((PurpleApp) context.getApplicationContext()).getRemoteConfig();

		
		// Rows are told apart by comparing these strings with localized resource strings.
		this.items = items;
		
		// get access to the width of the screen
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
        	final Point size = new Point();
	        windowManager.getDefaultDisplay().getSize(size);
        }
    }

	/**
	 * Holds the views of a config row
	 */
	private final class ConfigViewHolder {
		RelativeLayout rowLayout;
		TextView descriptionView;
		Switch switchView;
		TextView titleView;

		public ConfigViewHolder(View rowBase) {
			// can't set views if view is null
			if (rowBase == null) return;

			// get the fields in the new row and init 'em
			rowLayout = (RelativeLayout) rowBase.findViewById(R.id.rlConfigRow);
			if (rowLayout != null)
				rowLayout.setBackgroundResource(R.drawable.purple_config_row_background);
			titleView = (TextView) rowBase.findViewById(R.id.tvConfigTitle);
			if (titleView != null)
				titleView.setTypeface(AppConfig.loadRobotoTypeface(rowBase.getContext()));
			descriptionView = (TextView) rowBase.findViewById(R.id.tvConfigDescription);
			if (descriptionView != null)
				descriptionView.setTypeface(AppConfig.loadRobotoTypeface(rowBase.getContext()));
			switchView = (Switch) rowBase.findViewById(R.id.switchConfig);
		}
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		// Inflate a new layout for the row in the Purple config list
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Without an inflater, the given view is returned as is, possibly null.
		if (li == null) return view;

		// Set up the view for the row if we don't already have one
		if (view == null)
			view = li.inflate(R.layout.config_list_row, parent, false);
		RelativeLayout rowLayout = (RelativeLayout) view.findViewById(R.id.rlConfigRow);
		if (rowLayout != null)
			rowLayout.setBackgroundResource(R.drawable.purple_config_row_background);
		// A fresh holder is built on every call, because rows do not use the view tag.
		holder = new ConfigViewHolder(view);

		// can't set views if view is null
		boolean holderValid = holder.titleView != null && holder.descriptionView != null && holder.switchView != null;
		// A row missing the title, description or switch is returned unbound.
		if (!holderValid || view == null)
			return view;

		// get the object that the list wants you to the set the row to
		if (items.size() < position)
			return view;

		// make sure the list adapter contains items
		if (items == null)
			return view;
		// The last valid index is size - 1, so any larger position returns the row unbound.
		if (items.size()-1 < position)
			return view;
		String itemText = items.get(position);
		// Only the build row has a description; clear what a recycled build row showed.
		holder.descriptionView.setText("");

		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(view.getContext());
		// Rows are identified by their localized text, so two items with the same text render the
		// same way.
		if (itemText.equals(view.getContext().getString(R.string.config_list_sound_alerts))) {
			// Titles come from remote config by key and namespace. The local string only selects
			// the branch.
			holder.titleView.setText(remoteConfig.getString("config_audible_title", "configns:firebase"));
			// Switch rows read their state from default shared preferences and default to off.
			setSwitchState(view, defaults.getBoolean("notifications_sound", false));
		} else if (itemText.equals(view.getContext().getString(R.string.config_list_ringtone))) {
			holder.titleView.setText(remoteConfig.getString("config_ringtone_title", "configns:firebase"));

			// hide the switch
			holder.switchView.setVisibility(View.GONE);
		} else if (itemText.equals(view.getContext().getString(R.string.config_list_bluetooth))) {
			holder.titleView.setText(remoteConfig.getString("config_bluetooth_title", "configns:firebase"));
			setSwitchState(view, defaults.getBoolean("notifications_bluetooth", false));
		} else if (itemText.equals(view.getContext().getString(R.string.config_list_bluetooth_duration))) {
			holder.titleView.setText(remoteConfig.getString("config_bluetooth_duration_title", "configns:firebase"));

			// hide the switch
			holder.switchView.setVisibility(View.GONE);
		} else if (itemText.equals(view.getContext().getString(R.string.config_list_calendar))) {
			holder.titleView.setText(remoteConfig.getString("config_calendar_title", "configns:firebase"));

			// hide the switch
			holder.switchView.setVisibility(View.GONE);
		} else if (itemText.equals(view.getContext().getString(R.string.config_list_network_timeout))) {
			holder.titleView.setText(remoteConfig.getString("config_network_timeout_title", "configns:firebase"));

			// hide the switch
			holder.switchView.setVisibility(View.GONE);
		} else if (itemText.equals(view.getContext().getString(R.string.config_list_debug))) {
			holder.titleView.setText(remoteConfig.getString("config_debug_title", "configns:firebase"));

			// hide the switch
			holder.switchView.setVisibility(View.GONE);
		} else if (itemText.equals(view.getContext().getString(R.string.config_list_banner_notifications))) {
			holder.titleView.setText(remoteConfig.getString("config_banner_notification_title", "configns:firebase"));
			// The key for this preference is itself a string resource, unlike the literal keys of
			// the other rows.
			setSwitchState(view, defaults.getBoolean(view.getResources().getString(R.string.preference_key_banner_notification), false));
		} else if (itemText.equals(view.getContext().getString(R.string.config_list_market_radius))) {
			holder.titleView.setText(remoteConfig.getString("config_market_radius_title", "configns:firebase"));
			setSwitchState(view, defaults.getBoolean("pref_override_market_radius", false));
		} else if (itemText.equals(view.getContext().getString(R.string.config_list_market_radius_val))) {
			holder.titleView.setText(remoteConfig.getString("config_market_radius_val_title", "configns:firebase"));

			// hide the switch
			holder.switchView.setVisibility(View.GONE);
		} else if (itemText.equals(view.getContext().getString(R.string.config_list_build))) {
			// can't continue without the row views
			if (view == null || holder == null || holder.titleView == null || holder.descriptionView == null)
				return view;

			// hide the switch
			if (holder.switchView == null)
				return view;
			holder.switchView.setVisibility(View.GONE);

			// Set the row data
			holder.titleView.setText(view.getContext().getString(R.string.app_full_name));
			Context context = view.getContext();
			String configVersion = remoteConfig.getString("config_version", "configns:firebase");
			String appVersion = CardHelper.getVersionName(context);
			String configBuild = remoteConfig.getString("config_build_num", "configns:firebase");
			String appBuild = PurpleApp.getVersion();
			// Two lines, each a remote label, a space and a value: the version name, then a
			// newline, then the build.
			holder.descriptionView.setText(configVersion + " " + appVersion + "\n" + configBuild + " " + appBuild);
		}
		return view;
	}

	/**
	 * Finds the switch again by id instead of through the holder, then attaches the view's context
	 * as click listener. That context must be a ConfigActivity or the cast throws.
	 */
	private static void setSwitchState(View row, boolean checked) {
		if (row == null) return;
		Switch s = (Switch) row.findViewById(R.id.switchConfig);
		if (s == null) return;

		// make the switch menu item show up
		s.setVisibility(View.VISIBLE);

		// show the stored state, on or off
		s.setChecked(checked);


		// Set the on click listener for the switch
		s.setOnClickListener((ConfigActivity) row.getContext());
	}

	private final ArrayList<String> items;
	/**
	 * Set once in the constructor and read for every row title.
	 */
	private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
	/**
	 * Refers to the holder of the row bound most recently.
	 */
	private ConfigViewHolder holder;
}
