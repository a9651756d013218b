/*
 * Lists cards in a ListView. The adapter is created lazily in onResume rather than in
 * onCreateView. Each resume gives the adapter either the app's visible cards or, while the host
 * CardsNewHomeActivity is filtering, that activity's filtered list. Tapping a row opens the card
 * through CardsActivity.launch. The host is assumed to be CardsNewHomeActivity and the application
 * PurpleApp; a failed cast or any other error in onResume is caught and printed.
 */
package com.raltatia.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltatia.components.BaseCard;
import com.raltatia.components.CardListAdapter;
import com.raltatia.purple.CardsActivity;
import com.raltatia.purple.CardsNewHomeActivity;
import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

/**
 * A Fragment to display cards in a list view.
 */

public class CardListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "CardListFragment";

    private ListView listView;
    private View rootView;


    /**
     * Sets up the view
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_card_home_list, container, false);

        // If the layout has no such view, listView stays null and onResume returns early.
        listView = (ListView)rootView.findViewById(R.id.homeListView);

        return rootView;
    }


    @Override
    public void onDetach() {
        // Clearing the adapter and the view references means that after detaching, onResume
        // returns early until onCreateView runs again.
        super.onDetach();
        if(listView!=null){
            listView.setAdapter(null);
            listView=null;
        }

        rootView=null;


    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.d(TAG, "onItemClick");

        // The row's item is cast to BaseCard, the type the adapter is given.
        BaseCard card = (BaseCard) parent.getItemAtPosition(position);

        CardsActivity.launch(getActivity(), card);
    }


    @Override
    public void onResume() {

        super.onResume();

        try {
            if (listView == null)
                return;

            // The adapter and the click listener are set once and reused on later resumes.
            if (listView.getAdapter() == null) {
                PurpleApp app = (PurpleApp) getActivity().getApplicationContext();
                listView.setAdapter(new CardListAdapter(getActivity(), app.getVisibleCards()));
                listView.setOnItemClickListener(this);
            }

            // The filtering flag is read from the activity on every resume, so returning to the
            // list reapplies the current filter.
            if (!((CardsNewHomeActivity) getActivity()).isFiltering) {
                PurpleApp app = (PurpleApp) getActivity().getApplicationContext();
                ((CardListAdapter) listView.getAdapter()).setCards(app.getVisibleCards());
            } else {
                ((CardListAdapter) listView.getAdapter()).setCards(((CardsNewHomeActivity) getActivity()).filteredCards);
            }
        } catch(Exception e) {
            // On failure the list keeps whatever it showed before.
            e.printStackTrace();
        }
    }

}
