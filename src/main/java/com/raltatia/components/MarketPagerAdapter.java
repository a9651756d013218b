/*
 * Pages through subcategories of one category, one ResultSetFragment per title. The page whose
 * title matches allTitle shows every entry unfiltered. updateData swaps the lists, and because
 * getItemPosition returns POSITION_NONE, every page is rebuilt.
 */
package com.raltatia.components;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.raltatia.fragments.ResultSetFragment;

import java.util.LinkedList;
import java.util.List;

public class MarketPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
	
    private static final String TAG = "MarketPagerAdapter";
    private final String allTitle;

    private List<MarketEntry> entries;
    private LinkedList<String> titles;

     public final String category;

    public MarketPagerAdapter(final FragmentManager fm, final LinkedList<String> titles,
                              final List<MarketEntry> entries, final String category, final String allTitle) {

        super(fm);
        this.allTitle = allTitle;
        this.entries = entries;
        this.titles = titles;
        this.category = category;
    }

    @Override
    public final Fragment getItem(int page) {
        // The page index selects the title in list order.
        final String subcategory = (String) this.titles.toArray()[page];
        // Case-insensitive match, so "All" and "ALL" both pick the unfiltered page.
        if (subcategory.equalsIgnoreCase(this.allTitle)) {
            return ResultSetFragment.newInstance(this.entries, null, null, true);
        }
        return ResultSetFragment.newInstance(this.entries, this.category, subcategory, false);
    }

    public final void updateData(final List<MarketEntry> entries, final LinkedList<String> categories) {
        this.entries = entries;
        this.titles = categories;
        this.notifyDataSetChanged();
    }

    @Override
    public final int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every fragment after
        // notifyDataSetChanged, so pages show the new entries.
        return POSITION_NONE;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        Log.d(TAG, "getPageTitle: " + this.titles.toArray()[position]);

        if (this.titles != null && this.titles.size() > position) {
            return (String) this.titles.toArray()[position];
        }
        return "";
    }

    @Override
    public final int getCount() {
        // No titles means no pages.
        if (this.titles != null) {
            return this.titles.size();
        }
        return 0;
    }
}
