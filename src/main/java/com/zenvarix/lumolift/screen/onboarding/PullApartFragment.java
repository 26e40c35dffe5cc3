/*
 * Inflates the clasp instruction layout, applies two typefaces loaded from assets, and reports a
 * Next click to the host activity, which must implement the nested listener interface. The host is
 * captured in onAttach and released in onDetach, so a click that arrives while detached is
 * dropped. The listener receives this fragment's class name, so a host that handles several
 * onboarding pages can tell which one finished.
 */
package com.zenvarix.lumolift.screen.onboarding;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvarix.lumolift.R;

/**
 * Instruction page: pull the clasp off the sensor before wearing it, with a Next button.
 */
public class PullApartFragment extends Fragment implements View.OnClickListener {

    /**
     * Non-null only between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Takes no arguments, because the fragment keeps no state beyond its view and listener.
     */
    public static PullApartFragment newInstance() {
        return new PullApartFragment();
    }

    public PullApartFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pull_apart, container, false);

        // getActivity() is usable here because onCreateView runs only after onAttach; both
        // typefaces are reloaded from assets each time the view is created.
        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        TextView title = (TextView) v.findViewById(R.id.PullApartTitle);
        title.setTypeface(gothamFont);

        TextView tv1 = (TextView) v.findViewById(R.id.tv1);
        tv1.setTypeface(robotoFont);

        TextView tv2 = (TextView) v.findViewById(R.id.tv2);
        tv2.setTypeface(robotoFont);

        Button btnNext = (Button) v.findViewById(R.id.NextButton);
        btnNext.setTypeface(gothamFont);
        btnNext.setOnClickListener(this);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here makes a host that lacks the interface crash when the fragment attaches,
        // instead of silently ignoring Next later.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The only click source is the Next button.
     */
    @Override
    public void onClick(View v) {
        // Covers a click that arrives after onDetach has cleared the listener.
        if (mListener != null) {
            mListener.onFragmentInteraction(PullApartFragment.class.getName());
        }
    }

    /**
     * Callback to the host activity; its only argument is the fragment's class name.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String source);
    }
}
