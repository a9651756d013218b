package com.raltatia.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltatia.purple.PurpleApp;
import com.raltatia.purple.R;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * An adapter for relevant dates
 */
public final class CalendarAdapter extends BaseAdapter {
    /**
     * The list is held by reference, not copied, so the caller's later changes show on the next
     * redraw. Null is allowed and reads as empty.
     */
    private final ArrayList<RelevantDate> dates; // the array of relevant dates
    /**
     * Holds only the holder of the row bound most recently. getView reassigns it on every call
     * before using it.
     */
    private CalendarViewHolder holder; // view holder

    /**
     * An adapter for managing relevant dates as part of cards
     *
     * @param dates array of relevant dates
     */
    public CalendarAdapter(ArrayList<RelevantDate> dates) {
        this.dates = dates;
    }

    /**
     * Returns the count of added relevant dates
     */
    @Override
    public final int getCount() {
        return dates != null ? dates.size() : 0;
    }

    /**
     * Returns the relevant date for the given position as long as it is within the bounds of the dates array
     *
     * @param position array position
     */
    @Override
    public final Object getItem(int position) {
        // Positions past the end give null instead of throwing. Negative positions still reach
        // get() and throw.
        return dates != null && position < dates.size() ? dates.get(position) : null;
    }

    /**
     * Returns the item id for this relevant date
     *
     * @param position item position
     */
    @Override
    public final long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Caches the row's text views so a recycled row skips the findViewById lookups. Any of them is
     * null if the layout lacks that id, and each use checks for this.
     */
    private final class CalendarViewHolder {
        public final TextView descriptionView;
        public final TextView dateView;
        public final TextView startDateView;
        public final TextView endDateView;
        public final TextView messageView;

        public CalendarViewHolder(View view) {
            descriptionView = (TextView) view.findViewById(R.id.tvCardDescription);
            dateView = (TextView) view.findViewById(R.id.tvDate);
            startDateView = (TextView) view.findViewById(R.id.tvStartDate);
            endDateView = (TextView) view.findViewById(R.id.tvEndDate);
            messageView = (TextView) view.findViewById(R.id.tvMessage);
        }
    }

    /**
     * Returns the view row for the given relevant date
     *
     * @param position index of the relevant date whose row view is being returned
     * @param view     in case we already have a view
     * @param parent   used to inflate view
     */
    @Override
    public final View getView(int position, View view, ViewGroup parent) {

        // set up the list view when the view is created
        if (view == null) {
            LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.list_row_calendar, parent, false);

            // The holder rides on the view's tag, so a recycled view hands back the same lookups
            // in the else branch.
            holder = new CalendarViewHolder(view);
            view.setTag(holder);
        } else
            holder = (CalendarViewHolder) view.getTag();

        if (view == null || dates == null)
            return view;

        // Create a relevant date date format
        DateFormat relevantDateFormat = DateFormat.getDateTimeInstance();

        // Set the date text
        RelevantDate relevantDate = dates.get(position);
        // A null entry leaves the recycled row showing whatever it held before.
        if (relevantDate != null) {
            // Set the parent card's description
            final PurpleApp appContext = (PurpleApp) view.getContext().getApplicationContext();
            // Cards are matched on serial number and web service URL together. If none matches,
            // the description keeps its previous text.
            final BaseCard relevantCard = appContext.getCardBySerialAndWebUrl(relevantDate.cardId.serialNumber, relevantDate.cardId.webServiceUrl);
            if (relevantCard != null && holder.descriptionView != null) {
                holder.descriptionView.setText(relevantCard.description != null ? relevantCard.description : "");
            }

            // Date
            if (holder.dateView != null) {
                // Label and value are joined by one space, the date in the default locale's
                // date-time style.
                holder.dateView.setText(view.getContext().getString(R.string.calendar_relevant_date) + " " + relevantDateFormat.format(relevantDate.relevantDate));
            }

            // Start Date
            if (holder.startDateView != null) {
                holder.startDateView.setText(view.getContext().getString(R.string.calendar_start_date) + " " + relevantDateFormat.format(relevantDate.startDate));
            }

            // End Date
            if (holder.endDateView != null) {
                holder.endDateView.setText(view.getContext().getString(R.string.calendar_end_date) + " " + relevantDateFormat.format(relevantDate.endDate));
            }

            // Message
            if (holder.messageView != null) {
                // A null message prints as the text "null" after the label.
                holder.messageView.setText(view.getContext().getString(R.string.calendar_message) + " " + relevantDate.notificationMessage);
            }
        }
        return view;
    }
}
