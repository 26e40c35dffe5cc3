/*
 * Confirms a chosen delay: it styles the header, three text lines and the Next button, writes a
 * delay value into tv2 through showDelay, and reports a Next press to the host activity by passing
 * this class's name. isFragmentRunning tracks whether the fragment is resumed, and showDelay only
 * changes text while it is true. The host must implement the listener interface, or onAttach
 * throws.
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
 * A simple {@link Fragment} subclass.
 * Use the {@link DelaySetConfirmationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class DelaySetConfirmationFragment extends Fragment {

    private Button btnNext;
    private OnFragmentInteractionListener mListener;

    /**
     * True between onResume and the next onPause, onStop or onDestroy; showDelay reads it.
     */
    private boolean isFragmentRunning;

    /**
     * Only tv2 has its text changed here, by showDelay; tv1 and tv3 just get a typeface.
     */
    private TextView tv1, tv2, tv3;
    public DelaySetConfirmationFragment() {
        // Required empty public constructor
    }

    /**
     * This method is used to initialize a new instance of DelaySetConfirmationFragment Class
     * @return A new instance of fragment DelaySetConfirmationFragment.
     */
    public static DelaySetConfirmationFragment newInstance() {
        return new DelaySetConfirmationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_delay_set_confirmation, container, false);
        initializeView(v);
        return v;
    }

    private void initializeView(View v) {
        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        btnNext = (Button)v.findViewById(R.id.btnNext);
        btnNext.setTypeface(gothamFont);

        TextView tvHeader = (TextView)v.findViewById(R.id.tvHeader);
        tvHeader.setTypeface(gothamFont);

        tv1 = (TextView)v.findViewById(R.id.tv1);
        tv1.setTypeface(robotoFont);

        tv2 = (TextView)v.findViewById(R.id.tv2);
        tv2.setTypeface(gothamFont);

        tv3 = (TextView)v.findViewById(R.id.tv3);
        tv3.setTypeface(robotoFont);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The class name identifies this fragment to the activity's shared
                // onFragmentInteraction handler.
                mListener.onFragmentInteraction(DelaySetConfirmationFragment.class.getName());
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        isFragmentRunning = false;
    }

    @Override
    public void onDestroy() {
        isFragmentRunning = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentRunning = true;
    }

    /**
     * Takes a delay in seconds and ignores the call while the fragment is not resumed, leaving the
     * earlier text in place. Three values have special wording: 15 becomes "15
     * seconds(recommended)", 60 becomes "1 minute" and 120 becomes "2 minutes", with the words
     * coming from string resources. Any other value, such as 45, becomes "45 seconds".
     */
    public void showDelay(int delay) {
        if (isFragmentRunning) {
            if(delay == 15) {
                // The recommended label follows the seconds word directly, with no space before
                // the opening parenthesis.
                tv2.setText(delay + " " + getResources().getString(R.string.str_seconds) + "(" + getResources().getString(R.string.str_recommended) + ")");
            } else if(delay == 60) {
                tv2.setText("1 " + getResources().getString(R.string.str_minute));
            } else if(delay == 120) {
                tv2.setText("2 " + getResources().getString(R.string.str_minutes));
            } else {
                // Every value other than 15, 60 and 120, including 0 and negative numbers, is
                // printed as is with the seconds label.
                tv2.setText(delay + " " + getResources().getString(R.string.str_seconds));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attach fail with a RuntimeException
        // naming the context.
        if (context instanceof DelaySetConfirmationFragment.OnFragmentInteractionListener) {
            mListener = (DelaySetConfirmationFragment.OnFragmentInteractionListener) context;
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
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String className);
    }
}
