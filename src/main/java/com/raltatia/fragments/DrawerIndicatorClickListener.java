/*
 * Handles taps on the navigation drawer's scroll indicator: it refreshes the indicator icon from
 * the list's current position, then scrolls to the top when the list has moved off row 0,
 * otherwise to the last row.
 */
package com.raltatia.fragments;

import android.view.View;
import android.widget.ListView;

final class DrawerIndicatorClickListener implements View.OnClickListener {

    final WebCardFragment fragment;
    final View rootView;
    final ListView listView;

    DrawerIndicatorClickListener(final WebCardFragment fragment, final View rootView, final ListView listView) {
        this.fragment = fragment;
        this.rootView = rootView;
        this.listView = listView;
    }

    @Override
    public final void onClick(final View v) {
        WebCardFragment.updateDrawerIndicator(rootView, listView);
        listView.smoothScrollToPosition((listView.getFirstVisiblePosition() != 0) ? 0 :
                listView.getCount() - 1);
    }
}
