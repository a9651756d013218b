package com.raltatia.components;

import android.view.View;
import android.widget.AdapterView;

import java.util.TimerTask;

/**
 * Cancels the pending suggestion search and closes the drop down when a suggestion is picked
 */
final class PurpleSearchView$2 implements AdapterView.OnItemClickListener {

    final PurpleSearchView searchView;
    final PurpleSearchView.SearchTextWatcher textWatcher;

    PurpleSearchView$2(PurpleSearchView searchView, PurpleSearchView.SearchTextWatcher textWatcher) {

        this.searchView = searchView;
        this.textWatcher = textWatcher;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Picking an item rewrites the field's text, which makes the watcher schedule a new task.
        // Cancelling it keeps the drop down from reopening with fresh suggestions.
        TimerTask searchTask = this.textWatcher.searchTask;
        if (searchTask != null) {

            searchTask.cancel();
        }

        this.searchView.locationInput.dismissDropDown();
    }
}
