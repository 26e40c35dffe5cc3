/*
 * Stateless helpers for the dashboard: the current hour from the device clock, AM/PM labels and
 * twelve-hour conversion, the screen width in pixels, and fetching the view for a list position.
 */
package com.zenvarix.lumolift.screen.dashboard;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.zenvarix.lumolift.R;

import java.util.Calendar;

import org.lucasr.twowayview.TwoWayView;

public class Util {
    public static int getCurrentHour(){
        Calendar now = Calendar.getInstance();
        // Returns 0 to 23 in the device's default time zone.
        return now.get(Calendar.HOUR_OF_DAY);
    }

    public static String isAMorPM(Context ctx, int hr){
        String amOrPm;
        // Hours 12 to 23 count as PM and 0 to 11 as AM, so noon is PM and midnight is AM.
        if(hr>=12) {
            //PM
            amOrPm = ctx.getResources().getString(R.string.str_pm);
        }else {
            amOrPm = ctx.getResources().getString(R.string.str_am);
        }
        return amOrPm;
    }

    public static int getTwelveHourFormat(int hr){
        int twelveHr;

        // The remainder of 0 covers both midnight and noon, which are shown as 12; for example 13
        // becomes 1 and 0 becomes 12.
        twelveHr = hr%12;
        if (twelveHr == 0) {
            twelveHr = 12;
        }
        return twelveHr;
    }

    public static int getCurrentScreenWidth(WindowManager windowManager){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        // This is the width of the default display in pixels as reported by the window manager.
        return displaymetrics.widthPixels;
    }

    public View getViewByPosition(int pos, TwoWayView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        // Visible positions span the first one plus the number of attached children minus one;
        // with the first at 5 and 4 children, positions 5 to 8 are on screen.
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            // For an off-screen position a fresh view is built through the adapter with no view to
            // reuse; it is not attached to the list, and with TimelineCustomAdapter this also
            // updates its last requested position.
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            // Children are indexed from the first visible item, so position 7 with the first
            // visible at 5 is child 2.
            return listView.getChildAt(childIndex);
        }
    }
}
