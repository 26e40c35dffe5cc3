// Bug-reporting SDK stand-in: the screen shown after a bug is sent; a tap on it closes the host.
package com.instabug.library.bugreporting.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.instabug.library.R;

public class PostSubmitFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView thanks = new TextView(getContext());
        thanks.setText(R.string.instabug_str_thank_you);
        thanks.setGravity(Gravity.CENTER);
        thanks.setOnClickListener(v -> getActivity().finish());
        return thanks;
    }
}
