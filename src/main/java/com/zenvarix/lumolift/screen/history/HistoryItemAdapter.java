/*
 * Shows history rows in a RecyclerView from a list of HistoryItem. Each view holder finds and
 * styles its row's text views once, when it is created. onBindViewHolder then copies one item's
 * good-posture hours and minutes, steps, day, zero-padded date and month into those views. A row
 * whose week-of string is non-empty also shows a week-of header on a light grey background; every
 * other row has that label emptied and set to white. The adapter reads the list it was handed
 * directly, so it must be notified after that list changes.
 */
package com.zenvarix.lumolift.screen.history;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvarix.lumolift.R;

import java.util.List;

/**
 * Custom recyclerview adapter
 */

public class HistoryItemAdapter extends RecyclerView.Adapter<HistoryItemAdapter.HistoryViewHolder> {

    /**
     * Holds the views of one history_row layout, so binding only sets text and never looks views
     * up again.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView goodPostureHrs;
        private TextView goodPostureMin;
        private TextView steps;
        private TextView date;
        private TextView day;
        private TextView month;
        private TextView weekOfLabel;
        private String weekOfLabelPrefix;

        private View rowDivider;

        public HistoryViewHolder(View view) {
            super(view);
            // Both font files are loaded from assets each time a holder is created. The label
            // views below are styled here only because binding never changes them.
            Typeface robotoFont = Typeface.createFromAsset(view.getContext().getAssets(),"Roboto-Light.ttf");
            Typeface gothamFont = Typeface.createFromAsset(view.getContext().getAssets(),"GothamCondSSm-Book.otf");

            goodPostureHrs = (TextView) view.findViewById(R.id.goodPostureHrs);
            goodPostureHrs.setTypeface(gothamFont);

            goodPostureMin = (TextView) view.findViewById(R.id.goodPostureMin);
            goodPostureMin.setTypeface(gothamFont);

            steps = (TextView) view.findViewById(R.id.totalSteps);
            steps.setTypeface(gothamFont);

            TextView goodPostureHrsLabel = (TextView) view.findViewById(R.id.goodPostureHrsLabel);
            goodPostureHrsLabel.setTypeface(gothamFont);

            TextView goodPostureMinLabel = (TextView) view.findViewById(R.id.goodPostureMinLabel);
            goodPostureMinLabel.setTypeface(gothamFont);

            TextView stepsLabel = (TextView) view.findViewById(R.id.stepsLabel);
            stepsLabel.setTypeface(gothamFont);

            date = (TextView) view.findViewById(R.id.dateTV);
            date.setTypeface(gothamFont);

            day = (TextView) view.findViewById(R.id.dayTV);
            day.setTypeface(robotoFont, Typeface.BOLD);

            month = (TextView) view.findViewById(R.id.monthTV);
            month.setTypeface(robotoFont);

            TextView goodPostureLabel = (TextView) view.findViewById(R.id.goodPostureLabel);
            goodPostureLabel.setTypeface(robotoFont);

            TextView activityLabel = (TextView) view.findViewById(R.id.activityLabel);
            activityLabel.setTypeface(robotoFont);

            // Set the view for week-of text and row divider
            weekOfLabel = (TextView) view.findViewById(R.id.weekOfTV);
            weekOfLabel.setTypeface(robotoFont, Typeface.BOLD);

            // Set the 'Week of' prefix
            weekOfLabelPrefix = view.getContext().getResources().getString(R.string.str_week_of_label);

            rowDivider = view.findViewById(R.id.rowDivider);

        }
    }

    /**
     * This is the caller's list itself, not a copy. Row count and content follow whatever that
     * list holds when RecyclerView next asks.
     */
    private List<HistoryItem> historyItems;

    public HistoryItemAdapter(List<HistoryItem> items) {
        historyItems = items;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(
                R.layout.history_row,
                parent,
                false);

        return new HistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        // A position at or past the list's current size binds nothing, and the holder keeps
        // whatever text it showed before.
        if (position < historyItems.size()) {
            HistoryItem entry = historyItems.get(position);
            holder.goodPostureHrs.setText(String.valueOf(entry.getGoodPostureHours()));
            holder.goodPostureMin.setText(String.valueOf(entry.getGoodPostureMinutes()));
            holder.steps.setText(String.valueOf(entry.getSteps()));
            holder.day.setText(entry.getDay());

            StringBuilder dateVal;

            // Single-digit dates get a leading zero: 7 becomes "07", while 15 is left as "15".
            if(String.valueOf(entry.getDate()).length() == 1) {
                dateVal = new StringBuilder("0").append(String.valueOf(entry.getDate()));
            } else {
                dateVal = new StringBuilder(String.valueOf(entry.getDate()));
            }

            holder.date.setText(dateVal.toString());
            holder.month.setText(entry.getMonth());

            // Set the weekOfLabel's text
            if (entry.getWeekOfStr() != null && !entry.getWeekOfStr().equals("")) {

                holder.weekOfLabel.setText("");

                // The header text is the localized prefix, a space, then the item's week string
                // exactly as stored.
                StringBuilder weekOfText = new StringBuilder(holder.weekOfLabelPrefix)
                        .append(" ")
                        .append(entry.getWeekOfStr());

                holder.weekOfLabel.setText(weekOfText.toString());
                // The grey background marks this row as the first row shown for its week.
                holder.weekOfLabel.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.light_grey));

            } else {
                // Holders are recycled, so this branch clears any header and grey background left
                // from the row the view showed before. Without it, a stale week label would appear
                // on the wrong day.
                holder.weekOfLabel.setText("");
                holder.weekOfLabel.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the held list, so it changes whenever that list is cleared
        // or refilled.
        return historyItems.size();
    }
}
