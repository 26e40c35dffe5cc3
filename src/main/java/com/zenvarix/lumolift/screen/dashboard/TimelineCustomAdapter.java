/*
 * Adapter for a horizontal hourly timeline that renders a list of GoodPostureMinutes cells in
 * three layout types: a normal hour cell, a left padding cell half the screen wide and a right
 * padding cell one sixth wide. Each item's layoutType picks its layout through getItemViewType, so
 * recycled views always arrive with the matching layout. Hour cells show the hour in twelve-hour
 * form and a circular bar filled in proportion to good-posture minutes out of 30, but only for
 * hours up to the hour captured when the adapter was built. setNumOfCellsToFillScreenWidth must be
 * called before views are built, since it derives the cell width from the screen width.
 */
package com.zenvarix.lumolift.screen.dashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvarix.lumolift.R;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.List;

public class TimelineCustomAdapter extends ArrayAdapter<GoodPostureMinutes> {
    private Context context;
    /**
     * Type values other than 0 and 1 fall through to the right padding layout, and
     * getViewTypeCount allows three types, so layoutType must be 0, 1 or 2.
     */
    private int numOfCellsToFillScreenWidth;
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_PADDING_LEFT = 1;
    private int screenWidth;
    private int cellWidth;
    private int pos;
    /**
     * Read once in the constructor, so hours that pass while the adapter is alive stay greyed out
     * until a new adapter is made.
     */
    private int currentHour;

    public TimelineCustomAdapter(Context context, List<GoodPostureMinutes> cells, int screenWidth) {
        super(context, 0, cells);
        this.context = context;
        this.screenWidth = screenWidth;
        currentHour = Util.getCurrentHour();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GoodPostureMinutes cell = getItem(position);
        int gpLayoutType = getItemViewType(position);
        // Records the last position requested, which getPos returns; any getView call, including
        // one made outside the list, overwrites it.
        pos = position;
        // Check if an existing view is being reused, otherwise inflate the view
        Typeface gothamFont = Typeface.createFromAsset(getContext().getAssets(), "GothamCondSSm-Book.otf");
        if (convertView == null) {
            if (gpLayoutType == TYPE_NORMAL) {
                convertView = getInflatedLayoutForType(TYPE_NORMAL);
                // cellWidth is 0 until setNumOfCellsToFillScreenWidth runs, which would leave
                // these minimum widths with no effect.
                convertView.setMinimumWidth(cellWidth);

                View vHorizontalLineOne = convertView.findViewById(R.id.vHorizontalLineOne);
                vHorizontalLineOne.setMinimumWidth(cellWidth);

                TextView tvHours = (TextView) convertView.findViewById(R.id.tvHours);
                CircularProgressBar circularProgressBar = (CircularProgressBar) convertView.findViewById(R.id.circularProgressBar);
                tvHours.setMinimumWidth(cellWidth);
                tvHours.setTypeface(gothamFont);
                // The label is the hour number alone, for example hour 0 shows 12 and hour 15
                // shows 3; no AM/PM marker is added here.
                tvHours.setText(String.valueOf(Util.getTwelveHourFormat(cell.getHour())));

                float gpm = cell.getGpMinutes();
                if(gpm>30) {
                    gpm = 30;
                    circularProgressBar.setProgressBarWidth(20f);
                }
                if (cell.getHour() <= currentHour) {
                    // Minutes are capped at 30 before this, so progress runs 0 to 100; for example
                    // 15 minutes gives 15*100/30 = 50. The width set during the cap is replaced by
                    // 10 here for past and current hours.
                    float progress = gpm * 100 / 30;
                    circularProgressBar.setProgressBarWidth(10f);
                    circularProgressBar.setColor(ContextCompat.getColor(context, R.color.colorCPBDashboard));
                    // A duration of 0 shows the value at once rather than animating it.
                    circularProgressBar.setProgressWithAnimation(progress, 0);
                }
                else{
                    circularProgressBar.setProgressBarWidth(1f);
                    circularProgressBar.setColor(ContextCompat.getColor(context, R.color.colorBodyTextGrey));
                }
            } else if (gpLayoutType == TYPE_PADDING_LEFT) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dashboard_timeline_padding_left, null);
                // The left spacer is half the screen wide, so the first hour cell starts at
                // mid-screen.
                convertView.setMinimumWidth(screenWidth / 2);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dashboard_timeline_padding_right, null);
                // The right spacer takes one sixth of the screen after the last cell.
                convertView.setMinimumWidth(screenWidth / 6);
            }
        } else {

            if (gpLayoutType == TYPE_NORMAL) {
                // On reuse every property is set again, because the recycled view still carries
                // the width, label and bar state of the item it showed before.
                convertView.setMinimumWidth(cellWidth);

                View vHorizontalLineOne = convertView.findViewById(R.id.vHorizontalLineOne);
                vHorizontalLineOne.setMinimumWidth(cellWidth);

                TextView tvHours = (TextView) convertView.findViewById(R.id.tvHours);
                tvHours.setMinimumWidth(cellWidth);
                tvHours.setTypeface(gothamFont);
                tvHours.setText(String.valueOf(Util.getTwelveHourFormat(cell.getHour())));
                CircularProgressBar circularProgressBar = (CircularProgressBar) convertView.findViewById(R.id.circularProgressBar);

                float gpm = cell.getGpMinutes();
                // Cap at 30 minutes so the ring fills fully at half an hour of good posture or
                // more.
                if(gpm>=30) {
                    gpm = 30;
                    circularProgressBar.setProgressBarWidth(20f);
                }
                if (cell.getHour() <= currentHour) {
                    float progress = gpm * 100 / 30;
                    circularProgressBar.setProgressBarWidth(10f);
                    circularProgressBar.setColor(ContextCompat.getColor(context, R.color.colorCPBDashboard));
                    circularProgressBar.setProgressWithAnimation(progress, 0);
                }
                else{
                    circularProgressBar.setProgressBarWidth(1f);
                    circularProgressBar.setColor(ContextCompat.getColor(context, R.color.colorBodyTextGrey));
                    // a reused cell may still show the arc of the past hour it was drawn for
                    circularProgressBar.setProgress(0);
                }
            } else if (gpLayoutType == TYPE_PADDING_LEFT) {
                // Padding views carry no per-item data, so reuse only has to restore their width.
                convertView.setMinimumWidth(screenWidth / 2);
            } else {
                convertView.setMinimumWidth(screenWidth / 6);
            }
        }
        return convertView;
    }


    /**
     * 'getInflatedLayoutForType' is a helper function that inflates the layout of the given type.
     *
     * @param type is an int representing the type of layout to inflate
     * @return The inflated layout
     */
    private View getInflatedLayoutForType(int type) {
        // Anything other than the normal and left-padding types gets the right padding layout,
        // matching the fall-through in getView.
        if (type == TYPE_NORMAL) {
            return LayoutInflater.from(getContext()).inflate(R.layout.dashboard_timeline_posture_min_item, null);
        } else if (type == TYPE_PADDING_LEFT) {
            return LayoutInflater.from(getContext()).inflate(R.layout.dashboard_timeline_padding_left, null);
        } else {
            return LayoutInflater.from(getContext()).inflate(R.layout.dashboard_timeline_padding_right, null);
        }
    }

    /**
     * 'getViewTypeCount' returns the total number of layout types that can be created by this adapter
     *
     * @return int representing the total number layout types
     */
    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values that getItemViewType can return, or the
        // recycler may hand back a view of the wrong layout.
        return 3;
    }

    /**
     * 'getItemViewType' returns the layout type of the passed item
     *
     * @param position of the item in the list
     * @return int representing the type of the desired layout.
     */
    @Override
    public int getItemViewType(int position) {
        // The type comes directly from the cell's stored layoutType, so the list data alone
        // decides which layout each position gets.
        return getItem(position).getLayoutType();
    }

    public int getPos(){
        return pos;
    }

    public int getNumOfCellsToFillScreenWidth() {
        return numOfCellsToFillScreenWidth;
    }

    public void setNumOfCellsToFillScreenWidth(int numOfCellsToFillScreenWidth) {
        this.numOfCellsToFillScreenWidth = numOfCellsToFillScreenWidth;
        // Integer division drops any remainder; a screen 1080 wide with 7 cells gives 154-pixel
        // cells, and passing 0 throws ArithmeticException.
        this.cellWidth = (this.screenWidth / numOfCellsToFillScreenWidth);
    }
}
