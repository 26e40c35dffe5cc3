// Bug-reporting SDK stand-in: base of the SDK's screens. Inflates a toolbar (back button, title,
// primary action button) with the screen's content layout below it, then calls initViews and
// getTitle in that order. The back button runs onSecondaryAction and then goes back.
package com.instabug.library.core.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.instabug.library.R;

public abstract class ToolbarFragment extends Fragment {
    protected ImageButton primaryActionButton;
    protected ImageButton secondaryActionButton;
    private View rootView;

    protected abstract int getLayoutResId();

    protected abstract void initViews(View rootView, Bundle savedInstanceState);

    protected abstract String getTitle();

    protected abstract void onPrimaryAction();

    protected abstract void onSecondaryAction();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.instabug_lyt_toolbar, container, false);
        inflater.inflate(getLayoutResId(), (ViewGroup) rootView.findViewById(R.id.instabug_content), true);
        primaryActionButton = (ImageButton) rootView.findViewById(R.id.instabug_btn_toolbar_right);
        secondaryActionButton = (ImageButton) rootView.findViewById(R.id.instabug_btn_toolbar_left);
        primaryActionButton.setOnClickListener(v -> onPrimaryAction());
        secondaryActionButton.setOnClickListener(v -> {
            onSecondaryAction();
            getActivity().onBackPressed();
        });
        initViews(rootView, savedInstanceState);
        ((TextView) rootView.findViewById(R.id.instabug_fragment_title)).setText(getTitle());
        return rootView;
    }

    /** Looks the id up in this screen's views (toolbar and content). */
    protected View findViewById(int id) {
        return rootView.findViewById(id);
    }
}
