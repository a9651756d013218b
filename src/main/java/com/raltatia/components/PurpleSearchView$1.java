package com.raltatia.components;

import android.view.View;

/**
 * Clears the location input when it gains focus
 */
final class PurpleSearchView$1 implements View.OnFocusChangeListener {

    final PurpleSearchView searchView;

    PurpleSearchView$1(PurpleSearchView searchView) {

        this.searchView = searchView;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus) {

            // Clearing the text replaces the saved location shown and makes the watcher schedule
            // an empty-text suggestion search.
            this.searchView.locationInput.setText("");
        }
    }
}
