/*
 * Lists the current report's state fields through a DisclaimerAdapter and forwards taps on
 * clickable rows to the hosting activity. The activity must implement Callbacks, which is checked
 * when the fragment attaches. The listener is held only between onAttach and onDetach. Taps on
 * non-clickable rows are ignored.
 */
package com.instabug.library.bugreporting.disclaimer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.instabug.library.R;
import com.instabug.library.core.ui.ToolbarFragment;
import com.instabug.library.util.KeyboardUtils;

public class DisclaimerListFragment extends ToolbarFragment {

    private Callbacks listener;


    public static DisclaimerListFragment newInstance() {
        return new DisclaimerListFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.instabug_lyt_disclaimer;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        KeyboardUtils.hide(getActivity());

        final DisclaimerAdapter adapter = new DisclaimerAdapter(getContext());
        ListView listView = (ListView) findViewById(R.id.instabug_disclaimer_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is final so the anonymous listener can reach it, and the clicked
                // position maps directly to the adapter's list.
                Disclaimer disclaimer = adapter.getEntry(position);
                if (disclaimer.isClickable()) {
                    notifyDisclaimerSelected(disclaimer);
                }
            }
        });
    }

    @Override
    protected String getTitle() {
        // TODO: localize me
        return "Report data";
    }

    @Override
    protected void onPrimaryAction() {

    }

    @Override
    protected void onSecondaryAction() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity, so a host that does
            // not implement Callbacks fails as soon as it attaches.
            listener = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DisclaimerListFragment.Callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment no longer holds or calls the activity;
        // notifyDisclaimerSelected checks for null because of this.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an interaction in this
     * fragment to be communicated to the activity.
     */
    public interface Callbacks {

        public void onDisclaimerSelected(Disclaimer disclaimer);
    }

    /*
     * Notify the attached listener of the selected disclaimer.
     */
    private void notifyDisclaimerSelected(Disclaimer disclaimer) {
        if (listener != null)
            listener.onDisclaimerSelected(disclaimer);
    }

}
