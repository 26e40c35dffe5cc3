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
 * Onboarding step that collects body height with two NumberPickers, one for the unit (0 = feet
 * and inches, 1 = cm) and one for the value. The choice is reported to the host activity in
 * centimetres when Next is tapped.
 */
public class HeightFragment extends Fragment implements View.OnClickListener {

    private static final double CMS_PER_INCH = 2.54;

    private static final int MINIMUM_HEIGHT_IN_INCHES = 48;   // 4' 0"
    private static final int MAXIMUM_HEIGHT_IN_INCHES = 90;   // 7' 6"
    private static final int MINIMUM_HEIGHT_IN_CMS = 120;
    private static final int MAXIMUM_HEIGHT_IN_CMS = 230;

    /** Index of 5' 7", the default height. */
    private static final int DEFAULT_INCHES_INDEX = 67 - MINIMUM_HEIGHT_IN_INCHES;

    private NumberPicker mUnitPicker;
    private NumberPicker mHeightPicker;

    private TextView mHeightTV;
    private TextView mUnitTV;

    /**
     * Picker labels, indexed by picker position. Position 0 is the range minimum, so the label at
     * index i stands for minimum + i (inches or cm).
     */
    private String[] height_in_feet;
    private String[] height_in_cms;

    /**
     * Snapshot of the last value confirmed with Next; showSelectedData restores the pickers from
     * it. heightConfirmed stays false until the first click.
     */
    private boolean heightConfirmed;
    private int unitPickerSelectedValue;
    private int heightPickerSelectedValue;
    /**
     * True only between onResume and onPause, so showSelectedData never touches views that are not
     * on screen.
     */
    private boolean isFragmentRunning;

    private OnFragmentInteractionListener mListener;

    public static HeightFragment newInstance() {
        return new HeightFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_height, container, false);

        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        mUnitPicker = (NumberPicker) v.findViewById(R.id.UnitPicker);
        mHeightPicker = (NumberPicker) v.findViewById(R.id.HeightPicker);
        mHeightTV = (TextView) v.findViewById(R.id.HeightTextView);
        mUnitTV = (TextView) v.findViewById(R.id.HeightUnitTextView);

        mHeightTV.setTypeface(robotoFont);
        mUnitTV.setTypeface(robotoFont);

        Button nextButton = (Button) v.findViewById(R.id.NextButton);
        nextButton.setTypeface(gothamFont);
        nextButton.setOnClickListener(this);

        TextView heightTitle = (TextView) v.findViewById(R.id.HeightTitle);
        heightTitle.setTypeface(gothamFont);

        TextView heightBody = (TextView) v.findViewById(R.id.HeightBody);
        heightBody.setTypeface(robotoFont);

        String[] units = new String[] {
                getString(R.string.str_ft_in),
                getString(R.string.str_cm)
        };

        // Positions 0 and 1 are the unit codes that onClick and showSelectedData test.
        mUnitPicker.setMinValue(0);
        mUnitPicker.setMaxValue(units.length - 1);
        // No wrap, so scrolling stops at the ends.
        mUnitPicker.setWrapSelectorWheel(false);
        mUnitPicker.setDisplayedValues(units);

        // Inclusive range 48..90 inches, shown as feet and inches, e.g. 67 is 5' 7".
        height_in_feet = new String[MAXIMUM_HEIGHT_IN_INCHES - MINIMUM_HEIGHT_IN_INCHES + 1];
        for (int i = 0; i < height_in_feet.length; i++) {
            int inches = MINIMUM_HEIGHT_IN_INCHES + i;
            height_in_feet[i] = (inches / 12) + "' " + (inches % 12) + "\"";
        }

        // Inclusive range 120..230 cm.
        height_in_cms = new String[MAXIMUM_HEIGHT_IN_CMS - MINIMUM_HEIGHT_IN_CMS + 1];
        for (int i = 0; i < height_in_cms.length; i++) {
            height_in_cms[i] = Integer.toString(MINIMUM_HEIGHT_IN_CMS + i);
        }

        showFeetAndInches(DEFAULT_INCHES_INDEX);
        mUnitPicker.setValue(0);

        mHeightPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newVal indexes the array of whichever unit the unit picker shows.
                if (mUnitPicker.getValue() == 0) {
                    mHeightTV.setText(height_in_feet[newVal]);
                } else {
                    mHeightTV.setText(height_in_cms[newVal]);
                }
            }
        });

        mUnitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The shown height is converted to the other unit and clamped to its range.
                if (oldVal == 0 && newVal == 1) {
                    int inches = MINIMUM_HEIGHT_IN_INCHES + mHeightPicker.getValue();
                    // e.g. 67 in * 2.54 = 170.18, rounded to 170 cm, index 50.
                    int cms = (int) Math.round(inches * CMS_PER_INCH);
                    // 48..90 in converts to 122..229 cm, so this clamp only guards the range.
                    showCentimetres(clamp(cms - MINIMUM_HEIGHT_IN_CMS, height_in_cms.length));
                } else if (oldVal == 1 && newVal == 0) {
                    int cms = MINIMUM_HEIGHT_IN_CMS + mHeightPicker.getValue();
                    // e.g. 120 cm / 2.54 = 47.24, which rounds to 47, below the minimum; the clamp
                    // below gives index 0 (48 in).
                    int inches = (int) Math.round(cms / CMS_PER_INCH);
                    showFeetAndInches(clamp(inches - MINIMUM_HEIGHT_IN_INCHES, height_in_feet.length));
                }
            }
        });

        return v;
    }

    /**
     * Puts the value picker on the feet-and-inches labels at the given index. Displayed values
     * are cleared before the range changes, since NumberPicker needs them to cover min..max.
     */
    private void showFeetAndInches(int index) {
        mHeightPicker.setDisplayedValues(null);
        mHeightPicker.setMinValue(0);
        mHeightPicker.setMaxValue(height_in_feet.length - 1);
        mHeightPicker.setWrapSelectorWheel(false);
        mHeightPicker.setDisplayedValues(height_in_feet);
        // index must be 0..length - 1; callers pass a clamped, default or saved index.
        mHeightPicker.setValue(index);
        mHeightTV.setText(height_in_feet[index]);
        mUnitTV.setText(getString(R.string.str_ft_in));
    }

    private void showCentimetres(int index) {
        mHeightPicker.setDisplayedValues(null);
        mHeightPicker.setMinValue(0);
        mHeightPicker.setMaxValue(height_in_cms.length - 1);
        mHeightPicker.setWrapSelectorWheel(false);
        mHeightPicker.setDisplayedValues(height_in_cms);
        mHeightPicker.setValue(index);
        mHeightTV.setText(height_in_cms[index]);
        mUnitTV.setText(getString(R.string.str_cm));
    }

    private static int clamp(int index, int length) {
        // e.g. length 43: -1 gives 0 and 43 gives 42.
        return Math.max(0, Math.min(length - 1, index));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener. Failing fast here keeps onClick from
        // failing later.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also cleared here, so the flag is false whichever of the two runs.
        isFragmentRunning = false;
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
     * Called by the pager when this page becomes visible. It can run before onResume, and then
     * showSelectedData does nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            showSelectedData();
        }
    }

    /**
     * Public hook for the host activity to redraw the saved selection when the user navigates back
     * to this page.
     */
    public void onBackPressed() {
        showSelectedData();
    }

    private void showSelectedData() {
        if (isFragmentRunning) {
            if (heightConfirmed) {
                // The unit picker is set first; showFeetAndInches and showCentimetres do not
                // change it. The saved index belongs to the saved unit.
                mUnitPicker.setValue(unitPickerSelectedValue);
                if (unitPickerSelectedValue == 0) {
                    showFeetAndInches(heightPickerSelectedValue);
                } else {
                    showCentimetres(heightPickerSelectedValue);
                }
            } else {
                // Nothing saved yet, so the pickers reset to the default of 5' 7".
                mUnitPicker.setValue(0);
                showFeetAndInches(DEFAULT_INCHES_INDEX);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The state is saved before notifying, so returning to this page shows the same choice.
        unitPickerSelectedValue = mUnitPicker.getValue();
        heightPickerSelectedValue = mHeightPicker.getValue();
        heightConfirmed = true;

        double heightInCms;

        if (unitPickerSelectedValue == 0) {
            // e.g. index 19 is 67 in, reported as 170.18 cm unrounded; the cm path gives whole
            // numbers.
            heightInCms = (MINIMUM_HEIGHT_IN_INCHES + heightPickerSelectedValue) * CMS_PER_INCH;
        } else {
            heightInCms = MINIMUM_HEIGHT_IN_CMS + heightPickerSelectedValue;
        }

        // mListener is null after onDetach; the selection is still saved but not reported.
        if (mListener != null) {
            mListener.onFragmentInteraction(HeightFragment.class.getName(), heightInCms);
        }
    }

    public interface OnFragmentInteractionListener {
        /**
         * heightInCms can have a fraction when the height was picked in feet and inches.
         */
        void onFragmentInteraction(String fragmentName, double heightInCms);
    }
}
