/*
 * Shows an onboarding page where the user picks a body weight in pounds or kilograms with two
 * NumberPickers, then reports that weight to the host activity in kilograms. onCreateView builds
 * label arrays for 90–330 lbs and 40–150 kg. The weight picker's value is an index into whichever
 * array matches the unit picker, and switching units swaps the array and converts the shown weight
 * to the nearest entry. The Next button saves the unit index, the weight index and the shown text,
 * then calls the host with the weight in kg. When the page becomes visible again while resumed, or
 * on back, showSelectedData re-applies that saved choice, or the 156 lbs default if nothing has
 * been saved.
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

import java.util.Arrays;
import java.util.List;

public class WeightFragment extends Fragment implements View.OnClickListener {

    private NumberPicker mUnitPicker;
    private NumberPicker mWeightPicker;

    private TextView mWeightTV;
    private TextView mUnitTV;

    /**
     * Label arrays for the weight picker, built in onCreateView; a picker value of i shows element
     * i of the array for the current unit.
     */
    private String[] weight_in_lbs;
    private String[] weight_in_kgs;

    /**
     * Snapshot taken only in onClick; weightStr stays null until Next is first tapped, and
     * showSelectedData uses that null to choose the default.
     */
    private String weightStr;
    private int unitPickerSelectedValue;
    private int weightPickerSelectedValue;
    /**
     * True only from onResume until the next onPause, onStop or onDestroy, so showSelectedData
     * never touches the pickers before onCreateView has set them.
     */
    private boolean isFragmentRunning;

    private OnFragmentInteractionListener mListener;

    public static WeightFragment newInstance() {
        return new WeightFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_weight, container, false);

        // Fonts are loaded from assets each time the view is created.
        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        mUnitPicker = (NumberPicker) v.findViewById(R.id.UnitPicker);
        mWeightPicker = (NumberPicker) v.findViewById(R.id.WeightPicker);
        mWeightTV = (TextView) v.findViewById(R.id.WeightTextView);
        mUnitTV = (TextView) v.findViewById(R.id.WeightUnitTextView);

        mWeightTV.setTypeface(robotoFont);
        mUnitTV.setTypeface(robotoFont);

        Button nextButton = (Button) v.findViewById(R.id.NextButton);
        nextButton.setTypeface(gothamFont);
        nextButton.setOnClickListener(this);

        TextView weightTitle = (TextView) v.findViewById(R.id.WeightTitle);
        weightTitle.setTypeface(gothamFont);

        TextView weightBody = (TextView) v.findViewById(R.id.WeightBody);
        weightBody.setTypeface(robotoFont);

        // Unit picker value 0 means lbs and 1 means kg everywhere in this class.
        String[] units = new String[] {
                getString(R.string.str_lbs),
                getString(R.string.str_kg)
        };

        mUnitPicker.setMinValue(0);
        mUnitPicker.setMaxValue(units.length - 1);
        mUnitPicker.setWrapSelectorWheel(false);
        mUnitPicker.setDisplayedValues(units);

        int minimum_weight_in_lbs = 90;
        int maximum_weight_in_lbs = 330;
        int counter = 0;

        // 330 - 90 + 1 = 241 entries, where index i holds the label for 90 + i lbs.
        weight_in_lbs = new String[maximum_weight_in_lbs - minimum_weight_in_lbs + 1];
        for (int i = minimum_weight_in_lbs; i <= maximum_weight_in_lbs; i++) {
            weight_in_lbs[counter++] = Integer.toString(i);
        }

        int minimum_weight_in_kgs = 40;
        int maximum_weight_in_kgs = 150;
        counter = 0;

        // 111 entries, where index i holds the label for 40 + i kg.
        weight_in_kgs = new String[maximum_weight_in_kgs - minimum_weight_in_kgs + 1];
        for (int i = minimum_weight_in_kgs; i <= maximum_weight_in_kgs; i++) {
            weight_in_kgs[counter++] = Integer.toString(i);
        }

        mWeightPicker.setMinValue(0);
        mWeightPicker.setMaxValue(weight_in_lbs.length - 1);
        mWeightPicker.setWrapSelectorWheel(false);
        mWeightPicker.setDisplayedValues(weight_in_lbs);
        // Index 66 is the label "156", the default weight in lbs.
        mWeightPicker.setValue(66);
        mWeightTV.setText(weight_in_lbs[66]);

        mUnitTV.setText(getString(R.string.str_lbs));
        mUnitPicker.setValue(0);

        // Maps the new index through the array of the current unit, so index 66 shows 156 lbs or
        // 106 kg.
        mWeightPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mUnitPicker.getValue() == 0) {
                    mWeightTV.setText(weight_in_lbs[newVal]);
                    mUnitTV.setText(getString(R.string.str_lbs));
                }
                else {
                    mWeightTV.setText(weight_in_kgs[newVal]);
                    mUnitTV.setText(getString(R.string.str_kg));
                }
            }
        });

        // The unit picker has two values and does not wrap, so only 0 to 1 and 1 to 0 changes
        // occur.
        mUnitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (oldVal == 0 && newVal == 1) {
                    // Clearing the displayed values before changing the range keeps the picker
                    // from showing an array shorter than its range while the range grows or
                    // shrinks.
                    mWeightPicker.setDisplayedValues(null);
                    mWeightPicker.setMinValue(0);
                    mWeightPicker.setMaxValue(weight_in_kgs.length - 1);
                    mWeightPicker.setWrapSelectorWheel(false);
                    mWeightPicker.setDisplayedValues(weight_in_kgs);

                    // The text view still holds the weight in the old unit, which is the input for
                    // the conversion.
                    String currWeight = mWeightTV.getText().toString();
                    // Example: 156 lbs * 0.4536 = 70.76, which rounds to 71 kg.
                    double weightInKgs = Double.parseDouble(currWeight) * 0.4536;
                    int weightForDisplay = (int) Math.round(weightInKgs);

                    List<String> weight_in_kgs_list = Arrays.asList(weight_in_kgs);

                    // If the rounded kg value had no entry, the picker would keep whatever index
                    // the new range left it and the labels would not change.
                    if (weight_in_kgs_list.contains(Integer.toString(weightForDisplay))) {
                        int index = weight_in_kgs_list.indexOf(Integer.toString(weightForDisplay));
                        mWeightPicker.setValue(index);
                        mWeightTV.setText(weight_in_kgs[index]);
                        mUnitTV.setText(getString(R.string.str_kg));
                    }
                }
                else if (oldVal == 1 && newVal == 0) {
                    mWeightPicker.setDisplayedValues(null);
                    mWeightPicker.setMinValue(0);
                    mWeightPicker.setMaxValue(weight_in_lbs.length - 1);
                    mWeightPicker.setWrapSelectorWheel(false);
                    mWeightPicker.setDisplayedValues(weight_in_lbs);

                    String currWeight = mWeightTV.getText().toString();
                    // For example, 70 kg * 2.2045 = 154.3, which rounds to 154 lbs.
                    double weightInLbs = Double.parseDouble(currWeight) * 2.2045;
                    int weightForDisplay = (int) Math.round(weightInLbs);
                    // 40 kg and 150 kg fall just outside 90..330 lbs, so they take the nearest end.
                    weightForDisplay = Math.max(minimum_weight_in_lbs, Math.min(maximum_weight_in_lbs, weightForDisplay));

                    List<String> weight_in_lbs_list = Arrays.asList(weight_in_lbs);

                    // After the clamp the value is a whole number from 90 to 330, so it is always
                    // present in the array.
                    if (weight_in_lbs_list.contains(Integer.toString(weightForDisplay))) {
                        int index = weight_in_lbs_list.indexOf(Integer.toString(weightForDisplay));
                        mWeightPicker.setValue(index);
                        mWeightTV.setText(weight_in_lbs[index]);
                        mUnitTV.setText(getString(R.string.str_lbs));
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws if the host does not implement the listener, so mListener is non-null from here
        // until onDetach, which onClick relies on.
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
     * Only becoming visible triggers a restore; hiding the page changes nothing, and a call while
     * not resumed does nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            showSelectedData();
        }
    }

    /**
     * Re-applies the saved or default selection, as becoming visible does; it has effect only
     * while the fragment is resumed.
     */
    public void onBackPressed() {
        showSelectedData();
    }

    private void showSelectedData() {
        if (isFragmentRunning) {
            if (weightStr != null) {
                mWeightTV.setText(weightStr);

                // weightPickerSelectedValue is an index, so it is set only after the range and
                // array for the saved unit are in place.
                mUnitPicker.setValue(unitPickerSelectedValue);
                // The range is set with the displayed values, as on a unit switch, since the last
                // switch may have left the other unit's range.
                mWeightPicker.setDisplayedValues(null);
                if (unitPickerSelectedValue == 0) {
                    mWeightPicker.setMaxValue(weight_in_lbs.length - 1);
                    mWeightPicker.setDisplayedValues(weight_in_lbs);
                    mUnitTV.setText(getString(R.string.str_lbs));
                } else {
                    mWeightPicker.setMaxValue(weight_in_kgs.length - 1);
                    mWeightPicker.setDisplayedValues(weight_in_kgs);
                    mUnitTV.setText(getString(R.string.str_kg));
                }

                mWeightPicker.setValue(weightPickerSelectedValue);
            } else {
                // Nothing saved yet, so the pickers reset to the lbs default of 156, in the lbs range.
                mUnitPicker.setValue(0);
                mWeightPicker.setDisplayedValues(null);
                mWeightPicker.setMaxValue(weight_in_lbs.length - 1);
                mWeightPicker.setDisplayedValues(weight_in_lbs);
                mWeightPicker.setValue(66);
                mWeightTV.setText(weight_in_lbs[66]);
                mUnitTV.setText(getString(R.string.str_lbs));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The picker values and the shown text are saved together so showSelectedData can rebuild
        // the same state.
        unitPickerSelectedValue = mUnitPicker.getValue();
        weightPickerSelectedValue = mWeightPicker.getValue();
        weightStr = mWeightTV.getText().toString();

        double weightInKgs;

        if (unitPickerSelectedValue == 0) {
            // The lbs value is converted without rounding, for example 156 * 0.4536 = 70.7616 kg;
            // a kg value is passed as shown.
            weightInKgs = Double.parseDouble(weightStr) * 0.4536;
        } else {
            weightInKgs = Double.parseDouble(weightStr);
        }

        // The class name tells the host which onboarding page finished.
        mListener.onFragmentInteraction(WeightFragment.class.getName(), weightInKgs);
    }

    /**
     * The host activity must implement this to receive the chosen weight, always in kilograms.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String fragmentName, double weightInKgs);
    }
}
