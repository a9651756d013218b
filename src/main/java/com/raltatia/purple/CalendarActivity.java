package com.raltatia.purple;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.raltatia.components.BaseCard;
import com.raltatia.components.CalendarAdapter;
import com.raltatia.components.RelevantDate;
import com.raltatia.database.PassDatabase;

import java.util.ArrayList;

/**
 * Lists the relevant dates from the pass database together with those carried by every card the
 * app holds.
 */
public class CalendarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // show the list - this will run as a separate thread and do all the work
        new CalendarLoadTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.calendar, menu);
        return true;
    }

    // this will load the calendar in a background thread
    private final class CalendarLoadTask extends AsyncTask<Void, Void,
            ArrayList<RelevantDate>> {
        private final Context context;

        public CalendarLoadTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on the worker thread. Database dates come first, then each card's dates in
         * getAllCards order; a card whose relevantDates is null adds nothing.
         */
        private synchronized ArrayList<RelevantDate> loadRelevantDates() {
            ArrayList<RelevantDate> cardDates =
                    PassDatabase.getInstance().getRelevantDates();

            PurpleApp purpleApp =
                    (PurpleApp)context.getApplicationContext();

            for (BaseCard card : purpleApp.getAllCards()) {
                if (card.relevantDates != null)
                    cardDates.addAll(card.relevantDates);
            }
            return cardDates;
        }

        /**
         * Runs on the UI thread, so the views can be touched here. The loading view is hidden even
         * when dates is null, so a failed load shows an empty list instead of a loading view.
         */
        private synchronized void showDates(ArrayList<RelevantDate> dates) {
            // hide the loading view when done
            View pdLoading = findViewById(R.id.pdLoading);
            if (pdLoading != null) {
                pdLoading.setVisibility(View.GONE);
            }
            if (dates == null) return;
            // fill the list with data
            final ListView lvCalendar =
                    (ListView)findViewById(R.id.lvCalendar);
            if (lvCalendar != null)
                lvCalendar.setAdapter(new CalendarAdapter(dates));
        }

        @Override
        protected final ArrayList<RelevantDate> doInBackground
                (Void[] params) {
            return loadRelevantDates();
        }

        @Override
        protected final void onPostExecute(ArrayList<RelevantDate> result) {
            // we are done!
            showDates(result);
        }
    }
}
