/*
 * Lets the user pick a feedback delay from a wheel of labels read from a string array resource,
 * shows the chosen delay in words, and reports the choice to the host. initializeView builds the
 * picker over label indices and preselects index 3. On each change it turns the index into seconds
 * through pickerValueToSeconds to refresh the caption. The Try-it-out button sends the fragment's
 * class name and the raw picker index, not seconds, to the listener that onAttach takes from the
 * host context and onDetach clears.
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
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenvarix.lumolift.R;

/**
 * {@link SetFeedbackDelayFragment} displays text and number picker that allows entry of the parameters needed for vibration feedback specification
 */
public class SetFeedbackDelayFragment extends Fragment {

	private OnFragmentInteractionListener mListener;

    private NumberPicker npDelay;
    /**
     * Labels shown by the picker, one per selectable index; filled in initializeView before the
     * picker range is set from its length.
     */
    String[] delayLabels;
    /**
     * Use this newInstance factory method to create a new instance of
     * this fragment.
     *
     */
    public static SetFeedbackDelayFragment newInstance() {
        return new SetFeedbackDelayFragment();
    }

    public SetFeedbackDelayFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_set_feedback_delay, container, false);

        initializeView(v);
        return v;
    }

    private void initializeView(View v) {
        Typeface robotoFont=Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont=Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        // Must be read before setMaxValue below, because the highest index comes from this array's
        // length.
        delayLabels = getResources().getStringArray(R.array.delay);

        Button btnTryItOut = (Button) v.findViewById(R.id.btntryItOut);
        btnTryItOut.setTypeface(gothamFont);

        TextView textView1 = (TextView) v.findViewById(R.id.textView1);
        textView1.setTypeface(gothamFont);

        TextView tv1 = (TextView) v.findViewById(R.id.tv1);
        tv1.setTypeface(robotoFont);

        TextView tv2 = (TextView) v.findViewById(R.id.tv2);
        tv2.setTypeface(gothamFont);

        TextView tv3 = (TextView) v.findViewById(R.id.tv3);
        tv3.setTypeface(robotoFont);

        npDelay = (NumberPicker) v.findViewById(R.id.npDelay);
        // Picker values are indices into delayLabels, from 0 to length - 1.
        npDelay.setMinValue(0);
        // With eight labels, for example, the range is 0 to 7, which matches the cases
        // pickerValueToSeconds handles; any other index falls back to its 15-second default.
        npDelay.setMaxValue(delayLabels.length - 1);
        npDelay.setDisplayedValues(delayLabels);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so a
        // value is chosen by scrolling rather than by typing.
        npDelay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // With wrapping off, the wheel stops at the last index instead of rolling round to 0.
        npDelay.setWrapSelectorWheel(false);



        // Default selection is 15 seconds
        npDelay.setValue(3);

        // Registered after the initial setValue, so the caption is not refreshed for the default
        // selection until the user moves the wheel.
        npDelay.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Examples: index 6 gives 60 and shows "1" with the singular minute string, index
                // 7 gives 120 and shows "2" with the plural minutes string, and index 5 gives 45
                // and shows "45" with the seconds string.
                if (pickerValueToSeconds(newVal) == 60) {
                    tv2.setText("1 " + getResources().getString(R.string.str_minute));

                } else if (pickerValueToSeconds(newVal) == 120) {
                    tv2.setText("2 " + getResources().getString(R.string.str_minutes));

                }else {
                    tv2.setText(pickerValueToSeconds(newVal) + " " + getResources().getString(R.string.str_seconds));
                }
            }
        });

        btnTryItOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host receives the picker index, so index 3 arrives as 3, not as the 15
                // seconds the caption shows.
                mListener.onFragmentInteraction(SetFeedbackDelayFragment.class.getName(), npDelay.getValue());
            }
        });

    }

    /**
     * Converts a picker value to seconds
     *
     * @param value Picker option value
     *
     * @return Corresponding delay in seconds
     */
    private int pickerValueToSeconds(final int value) {
        // Starts at 15 so that any index outside 0 to 7 yields 15 seconds, the same delay as index
        // 3.
        int delayInSecs = 15;

        switch (value) {
            case 0: {
                delayInSecs = 3;
                break;
            }
            case 1: {
                delayInSecs = 5;
                break;
            }
            case 2: {
                delayInSecs = 10;
                break;
            }
            case 3: {
                delayInSecs = 15;
                break;
            }
            case 4: {
                delayInSecs = 30;
                break;
            }
            case 5: {
                delayInSecs = 45;
                break;
            }
            case 6: {
                delayInSecs = 60;
                break;
            }
            case 7: {
                delayInSecs = 120;
                break;
            }
        }

        return delayInSecs;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws at attach time when the host does not implement the interface, instead of failing
        // later at the button press.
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
        // Released so no reference to the departed activity remains.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an onFragmentInteraction in this fragment to be communicated to
     * the activity and potentially other fragments contained in that activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String source, int delay);
    }

}
