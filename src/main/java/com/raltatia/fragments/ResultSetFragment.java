/*
 * Shows market entries in a list, either every entry passed in for a search or a subset filtered
 * by category and subcategory. newInstance packs the entries, filter values and search flag into
 * arguments. onCreateView unpacks them, filters with getSubset when the list is not a search, and
 * hands the result to displayResultSet. displayResultSet switches the status widgets and creates
 * or refreshes a ResultAdapter. The adapter binds each row through a ViewHolder kept in the row's
 * tag, taking thumbnails from the host activity, which onAttach casts to ThumbnailProvider.
 * Tapping a row opens MarketEntryActivity with that entry and the thumbnail the row shows.
 */
package com.raltatia.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltatia.components.AppConfig;
import com.raltatia.components.MarketEntry;
import com.raltatia.components.RemoteImageView;
import com.raltatia.components.ThumbnailProvider;
import com.raltatia.purple.MarketEntryActivity;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Fragment displaying a list of market entries, either search results or a category subset. */
public class ResultSetFragment extends Fragment {
    public static final String TAG = "ResultSetFragment";

    /**
     * The adapter is static, so it holds no reference to the fragment; its pass-type labels are
     * resolved once, in the constructor.
     */
    private static final class ResultAdapter extends BaseAdapter {
        // View holder acts as a typed wrapper for each of the UI elements of a list item
        private final class ViewHolder {
            final RemoteImageView thumbnail;
            final ImageView categoryIcon;
            final TextView entryName;
            final TextView description;
            final TextView address;
            final TextView distance;
            final TextView passType;

            public ViewHolder(View base) {
                thumbnail = (RemoteImageView) base.findViewById(R.id.ivThumbnail);
                categoryIcon = (ImageView) base.findViewById(R.id.ivCategory);
                entryName = (TextView) base.findViewById(R.id.tvEntryName);
                if (entryName != null) {
                    entryName.setTypeface(AppConfig.loadRobotoTypeface(base.getContext()));
                }
                description = (TextView) base.findViewById(R.id.tvDescription);
                if (description != null) {
                    description.setTypeface(AppConfig.loadRobotoTypeface(base.getContext()));
                }
                address = (TextView) base.findViewById(R.id.tvAddress);
                if (address != null) {
                    address.setTypeface(AppConfig.loadRobotoTypeface(base.getContext()));
                }
                distance = (TextView) base.findViewById(R.id.tvDistance);
                if (distance != null) {
                    distance.setTypeface(AppConfig.loadRobotoTypeface(base.getContext()));
                }

                passType = (TextView) base.findViewById(R.id.tvPassType);
                if (passType != null) {
                    passType.setTypeface(AppConfig.loadRobotoTypeface(base.getContext()));
                }
            }
        }

        private final ThumbnailProvider imageCache;
        /**
         * Points at the holder of the row currently being bound, so it is only meaningful during a
         * getView call.
         */
        private ViewHolder viewHolder;
        private String businessLabel;
        private String loyaltyCardLabel;
        private String couponLabel;

        /**
         * Package-visible so displayResultSet can swap in a new list before calling
         * notifyDataSetChanged.
         */
        List<MarketEntry> entries;

        public ResultAdapter(Context context,
                             List<MarketEntry> entries,
                             ThumbnailProvider imageCache) {
            // Infer passType labels
            if (context != null) {
                Resources res = context.getResources();
                FirebaseRemoteConfig config =
                        ((PurpleApp) context.getApplicationContext()).getRemoteConfig();
                if (res != null) {
                    loyaltyCardLabel = res.getString(R.string.passtype_loyaltyCard);
                    businessLabel =
                            config.getString("business", "configns:firebase");
                    couponLabel = res.getString(R.string.passtype_coupon);
                }
            }
            this.entries = entries;
            this.imageCache = imageCache;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list shows no rows.
            return entries != null ? entries.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end give null instead of throwing.
            return position < entries.size() ? entries.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler looks entries up by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no view is recycled; passing false leaves attaching
            // the row to the ListView.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) parent.getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_market_entry, parent, false);
                viewHolder = new ResultAdapter.ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                // A recycled row reuses its holder, and its old thumbnail is replaced with a
                // transparent drawable. This line reads thumbnail without a null check, so the row
                // layout must contain ivThumbnail.
                viewHolder = (ResultAdapter.ViewHolder) convertView.getTag();
                // Clear old thumbnail
                viewHolder.thumbnail.setImageDrawable(
                        new ColorDrawable(parent.getResources().getColor(
                                android.R.color.transparent)));
            }

            if (position < entries.size() && convertView != null) {
                // The "offer_from" text is read from the default remote-config instance, not the
                // one passed through the constructor.
                final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
                MarketEntry entry = entries.get(position);
                if (entry != null) {
                    Log.d(TAG, entry.toString());

                    // Thumbnail
                    if (viewHolder.thumbnail != null) {
                        // Thumbnails are looked up by entry id; with none cached, the view is set
                        // to GONE instead of staying blank, so the row collapses its space.
                        Bitmap image = imageCache.getThumbnail(entry.id);
                        if (image != null) {
                            viewHolder.thumbnail.setImageBitmap(image);
                            viewHolder.thumbnail.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.thumbnail.setVisibility(View.GONE);
                        }
                    }

                    // Category icon
                    if (viewHolder.categoryIcon != null) {
                        // The category icon is hidden on every row.
                        viewHolder.categoryIcon.setVisibility(View.GONE);
                    }

                    // Market entry name
                    if (viewHolder.entryName != null) {
                        viewHolder.entryName.setText(entry.entryName);
                    }

                    // Address
                    if (viewHolder.address != null) {
                        String address = entry.address != null ? entry.address : "";
                        viewHolder.address.setText(address);
                    }

                    // Distance
                    if (viewHolder.distance != null) {
                        String distanceText = "";
                        // Only a positive distance is shown, e.g. 12.0 becomes "12.0km", while
                        // null or 0 shows empty text.
                        if (entry.distance != null && entry.distance > 0) {
                            distanceText = Double.toString(entry.distance) + "km";
                        }
                        viewHolder.distance.setText(distanceText);
                    }

                    // Pass type description; a recycled row's text is cleared first
                    if (viewHolder.passType != null) {
                        // Cleared first, so a recycled row never keeps the previous entry's pass
                        // type.
                        viewHolder.passType.setText("");
                    }
                    if (viewHolder.passType != null && entry.passType != null) {
                        // Labels come from string resources and are compared ignoring case.
                        // Coupons show the remote "offer_from" text followed by the title, and
                        // loyalty cards show the remote business label. Any other pass type leaves
                        // the view's text empty.
                        if (entry.passType.equalsIgnoreCase(couponLabel)) {
                            // For example, a remote "offer_from" of "Offer from" and a title of
                            // "Cafe" give "Offer from Cafe".
                            String passDesc = config.getString("offer_from", "configns:firebase") +
                                    " " + entry.title;
                            viewHolder.passType.setText(passDesc);
                        } else if (entry.passType.equalsIgnoreCase(loyaltyCardLabel)) {
                            viewHolder.passType.setText(this.businessLabel);
                        }
                    }
                    // Every path returns the row view, even when the entry is null or the position
                    // is out of range.
                    return convertView;
                }
                Log.e(TAG, "initView - MarketEntry is null");
                return convertView;
            }
            Log.e(TAG, "initView - Invalid input parameters");
            return convertView;
        }
    }

    private TextView statusText;
    private RelativeLayout statusLayout;
    private ProgressBar progressBar;
    private ListView resultList;
    /**
     * Loaded from remote config in onCreateView before displayResultSet can show it.
     */
    private String noResultsText;

    // Provides thumbnail information for each result entry
    private ThumbnailProvider imageCache;

    /**
     * Kept empty; all state arrives through the arguments set by newInstance.
     */
    public ResultSetFragment() { }

    public static ResultSetFragment newInstance(List<MarketEntry> entries, String category,
                                                String subCategory, boolean isSearch) {
        Bundle args = new Bundle();
        // The entries are copied into an ArrayList because the bundle stores only that type; a
        // null list would throw here.
        args.putParcelableArrayList("extra_dataset", new ArrayList<>(entries));
        args.putString("extra_category", category);
        args.putString("extra_subcategory", subCategory);
        args.putBoolean("extra_is_search", isSearch);
        ResultSetFragment fragment = new ResultSetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If category and subCategory are both non-empty, subCategory is matched against
     * entry.subcategory. If only subCategory is non-empty, it is matched against entry.category.
     * Otherwise every entry is kept. The category value itself is never compared, and matches
     * ignore case; e.g. "Food"/"cafe" keeps entries whose subcategory is "Cafe".
     */
    private static LinkedList<MarketEntry> getSubset(ArrayList<MarketEntry> entries,
                                                     String category,
                                                     String subCategory) {
        LinkedList<MarketEntry> list = new LinkedList<>();
        if (entries != null) {
            // Build a subset from matching entries
            for (MarketEntry entry : entries) {
                // Evaluate predicate
                boolean match = true;
                if (category != null && !category.isEmpty()) {
                    if (subCategory != null && !subCategory.isEmpty()) {
                        match = subCategory.equalsIgnoreCase(entry.subcategory);
                    }
                } else if (subCategory != null && !subCategory.isEmpty()) {
                    match = subCategory.equalsIgnoreCase(entry.category);
                }

                if (match) {
                    list.add(entry);
                }
            }
        } else {
            // A null input gives an empty list, which displayResultSet shows as the no-results
            // state.
            Log.e(TAG, "getSubset - Invalid input parameters");
        }

        return list;
    }

    private void displayResultSet(Context context, final List<MarketEntry> dataset) {
        if (dataset != null) {
            // An empty list hides the progress bar and shows the no-results text but leaves
            // statusLayout as it is; a non-empty list hides statusLayout and the text and sets the
            // progress bar visible.
            if (dataset.size() <= 0) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (statusText != null) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(this.noResultsText);
                }
            } else {
                if (statusLayout != null) {
                    statusLayout.setVisibility(View.GONE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (statusText != null) {
                    statusText.setVisibility(View.GONE);
                }
            }

            // Set the result list adapter to display the fetched dataset
            if (resultList != null) {
                // The adapter is built on the first call for a view and reused afterwards; a
                // recreated view starts with no adapter, so it gets a new one.
                if (resultList.getAdapter() == null) {
                    // Construct a new result adapter
                    ResultAdapter adapter = new ResultAdapter(context, dataset, imageCache);
                    resultList.setAdapter(adapter);
                } else {
                    // Reload the dataset
                    ResultAdapter adapter = (ResultAdapter) resultList.getAdapter();
                    adapter.entries = dataset;
                    adapter.notifyDataSetChanged();
                }

                // The listener is set again on each call, so it captures the same dataset the
                // adapter now shows, and positions line up with rows.
                resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Retrieve the corresponding Marketentry
                        if (position >= dataset.size()) {
                            Log.e(TAG, "onItemClick - Position greater than collection size.");
                            return;
                        }
                        MarketEntry selectedEntry = dataset.get(position);

                        // Extract the embedded thumbnail if any
                        RemoteImageView thumbnail = (RemoteImageView) view.findViewById(R.id.ivThumbnail);
                        Bitmap embeddedThumbnail = null;
                        if (thumbnail != null) {
                            embeddedThumbnail = thumbnail.getBitmap();
                        }

                        // Launch the detail page
                        MarketEntryActivity.launch(parent.getContext(), selectedEntry, embeddedThumbnail);
                    }
                });
            }
        } else {
            Log.e(TAG, "displayResultSet - Invalid input parameters.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set up the fragment view hierarchy
        View root = inflater.inflate(R.layout.fragment_market_list, container, false);

        // Retain this instance; nested fragments cannot be retained
        if (getParentFragment() != null ) {
            throw new IllegalStateException("Can't retain fragements that are nested in other fragments");
        } else {
            // The fragment is retained across configuration changes; onCreateView still rebuilds
            // the views and adapter each time.
            setRetainInstance(true);
        }

        // Load the dynamic no-results message
        FirebaseRemoteConfig config =
                ((PurpleApp)getActivity().getApplication()).getRemoteConfig();
        this.noResultsText = config.getString("no_results", "configns:firebase");

        resultList = (ListView)root.findViewById(R.id.lvResultSet);
        statusLayout = (RelativeLayout)root.findViewById(R.id.rlStatus);
        progressBar = (ProgressBar)root.findViewById(R.id.pbStatus);
        statusText = (TextView)root.findViewById(R.id.tvStatus);
        Bundle args = getArguments();
        if (args != null) {
            // If the entries argument is missing, dataset is null: getSubset turns it into an
            // empty list, while a search passes null and displayResultSet only logs.
            List <MarketEntry> dataset = args.getParcelableArrayList("extra_dataset");
            boolean isSearch = args.getBoolean("extra_is_search", false);
            String category = args.getString("extra_category");
            String subCategory = args.getString("extra_subcategory");
            if (!isSearch) {
                // getParcelableArrayList returns an ArrayList, which is the type getSubset takes.
                dataset = getSubset((ArrayList<MarketEntry>) dataset, category, subCategory);
            }
            // The activity is passed as the adapter's context; its application must be a
            // PurpleApp.
            displayResultSet(getActivity(), dataset);
        }

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity is expected to implement ThumbnailProvider; if the cast fails, the
        // error is logged and imageCache stays null.
        try {
            imageCache = (ThumbnailProvider) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, "MarketImageCache unimplemented.");
        }
    }
}
