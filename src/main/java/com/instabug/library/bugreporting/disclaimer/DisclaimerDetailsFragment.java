/*
 * Shows the full value of one Disclaimer under a toolbar titled with its key. The Disclaimer
 * travels through the fragment arguments under "disclaimer", so instances should come from
 * newInstance. getTitle dereferences the field that initViews sets, so it relies on initViews
 * having run first.
 */
package com.instabug.library.bugreporting.disclaimer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.instabug.library.R;
import com.instabug.library.core.ui.ToolbarFragment;

public class DisclaimerDetailsFragment extends ToolbarFragment {

    Disclaimer disclaimer;


    public static DisclaimerDetailsFragment newInstance(Disclaimer disclaimer) {
        Bundle args = new Bundle();
        args.putSerializable("disclaimer", disclaimer);
        DisclaimerDetailsFragment disclaimerDetailsFragment = new DisclaimerDetailsFragment();
        disclaimerDetailsFragment.setArguments(args);
        return disclaimerDetailsFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.instabug_lyt_disclaimer_details;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        TextView detailsTextView = (TextView) findViewById(R.id.instabug_disclaimer_details);
        disclaimer = (Disclaimer) getArguments().getSerializable("disclaimer");

        if (disclaimer != null)
            detailsTextView.setText(String.valueOf(disclaimer.getValue()));
    }

    @Override
    protected String getTitle() {
        // Keys from DisclaimerUtils are already upper-cased with spaces, so this leaves them
        // unchanged, e.g. "USER STEPS" stays as is.
        return disclaimer.getKey().toUpperCase().replace('_', ' ');
    }

    @Override
    protected void onPrimaryAction() {

    }

    @Override
    protected void onSecondaryAction() {

    }
}
