/*
 * Feeds a ListView with the rows built by DisclaimerUtils.getStateFields, one row per entry
 * showing a key and a value. The list is fetched once in the constructor, so the rows reflect the
 * report state at that moment and later changes are not picked up. Clickable entries show only
 * their key, underlined, with an empty value.
 */
package com.instabug.library.bugreporting.disclaimer;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.instabug.library.R;

import java.util.ArrayList;

public class DisclaimerAdapter extends BaseAdapter {

    private Context context;
    /**
     * Snapshot taken at construction; getCount and getEntry index straight into it, so a position
     * outside 0 to size-1 throws.
     */
    private ArrayList<Disclaimer> entries;

    public DisclaimerAdapter(Context context) {
        this.context = context;
        entries = DisclaimerUtils.getStateFields();
    }

    public int getCount() {
        return entries.size();
    }

    public Disclaimer getEntry(int position) {
        return entries.get(position);
    }

    public Object getItem(int position) {
        return getEntry(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        Disclaimer entry;

        entry = getEntry(position);

        // Inflating and looking up the two text views happens only for a new row; a recycled row
        // reuses the ViewHolder stored in its tag, avoiding repeated findViewById calls.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.instabug_lyt_item_disclaimer, parent, false);
            viewHolder.keyView = (TextView) view.findViewById(R.id.tvKey);
            viewHolder.valueView = (TextView) view.findViewById(R.id.tvValue);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        CharSequence key;
        String value;

        key = entry.getKey();
        // Clickable rows hide the value and underline the whole key, spanning 0 to its length;
        // other rows show the value through String.valueOf.
        if (entry.isClickable()) {
            SpannableString spannableString = new SpannableString(key);
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            key = spannableString;
            value = "";
        }
        else {
            value = String.valueOf(entry.getValue());
        }


        viewHolder.keyView.setText(key);
        viewHolder.valueView.setText(value);

        return view;
    }

    private static class ViewHolder {

        TextView keyView;
        TextView valueView;
    }

}
