package com.zenvarix.lumolift.screen.onboarding;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.UILog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 *
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BirthdayFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 *
 */
public class BirthdayFragment extends Fragment implements View.OnClickListener, DatePicker.OnDateChangedListener {

    private DatePicker mDatePicker;

    /**
     * Holds the picked birth date; set on each picker change and again when Next is pressed, and
     * handed to the host activity as a Date.
     */
    private Date mBirthDate;

    private OnFragmentInteractionListener mListener;

    private TextView mBdayDay;

    private TextView mBdayMonth;

    private TextView mBdayYear;

    public BirthdayFragment() {
        // Required empty public constructor
    }

    /**
     *
     * This method is used to initialize a new instance of BirthdayFragment
     * @return A new instance of fragment BirthdayFragment.
     */
    public static BirthdayFragment newInstance() {
        return new BirthdayFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_birthday, container, false);

        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        // Starting values for the picker and labels, not today's date; the month is zero-based, so
        // 0 is January and the default shown is 1 January 1980.
        int defaultYear = 1980;
        int defaultMonth = 0;
        int defaultDay = 1;

        // initialize mDatePicker instance
        mDatePicker = (DatePicker) v.findViewById(R.id.BdayPicker);

        Calendar calendar = Calendar.getInstance();
        // Upper bound is 31 December of the year fourteen years before now, so anyone turning
        // fourteen during this year can still pick a date.
        calendar.add(Calendar.YEAR, -14);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        mDatePicker.setMaxDate(calendar.getTimeInMillis());

        calendar = Calendar.getInstance();
        // Lower bound is 1 January of the year 130 years back; both bounds use the device clock
        // and default time zone at view creation.
        calendar.add(Calendar.YEAR, -130);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        mDatePicker.setMinDate(calendar.getTimeInMillis());

        // Initialize Month, Date and Year Textview Instances
        mBdayMonth = (TextView) v.findViewById(R.id.MonthTextView);
        mBdayMonth.setTypeface(robotoFont);
        // The month label starts from a string resource rather than the month name that
        // onDateChanged would give for defaultMonth.
        mBdayMonth.setText(getString(R.string.str_month_default));

        mBdayDay = (TextView) v.findViewById(R.id.DateTextView);
        mBdayDay.setTypeface(robotoFont);
        mBdayDay.setText(String.valueOf(defaultDay));

        mBdayYear = (TextView) v.findViewById(R.id.YearTextView);
        mBdayYear.setTypeface(robotoFont);
        mBdayYear.setText(String.valueOf(defaultYear));

        // initialise mDatePicker Instance
        mDatePicker.init(defaultYear,defaultMonth, defaultDay, this);

        // Initialize Next button Instance
        Button nextButton = (Button) v.findViewById(R.id.NextButton);
        nextButton.setTypeface(gothamFont);
        nextButton.setOnClickListener(this);

        // Set font for Textviews
        TextView bdayBody = (TextView) v.findViewById(R.id.BdayBody);
        bdayBody.setTypeface(robotoFont);
        TextView bdayTitle = (TextView) v.findViewById(R.id.bdayTitle);
        bdayTitle.setTypeface(gothamFont);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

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

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.NextButton) {
            int year = mDatePicker.getYear();
            // DatePicker months are zero-based, while the "MM" pattern expects 1-12; for example a
            // picked March is 2 here and becomes 3.
            int month = mDatePicker.getMonth() + 1;
            int day = mDatePicker.getDayOfMonth();

            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                // Single-digit parts are not zero-padded, e.g. "1980-3-5"; SimpleDateFormat still
                // parses these in the default lenient mode.
                mBirthDate = sdf.parse(new StringBuilder()
                        .append(year).append("-")
                        .append(month).append("-")
                        .append(day).toString());
            } catch (ParseException e) {
                // When parsing fails, mBirthDate keeps its earlier value, which is null if no date
                // was ever parsed, and that value is still sent to the listener.
                UILog.error("UI", e.getMessage());
            }

            mListener.onFragmentInteraction(mBirthDate);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Date birthDate);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The array is indexed by the zero-based monthOfYear, so it must list exactly twelve
        // entries in January-to-December order.
        String[] monthNames = {getString(R.string.Str_JAN),
                getString(R.string.str_Feb),
                getString(R.string.str_Mar),
                getString(R.string.str_Apr),
                getString(R.string.str_May),
                getString(R.string.str_Jun),
                getString(R.string.str_Jul),
                getString(R.string.str_Aug),
                getString(R.string.str_Sep),
                getString(R.string.str_Oct),
                getString(R.string.str_Nov),
                getString(R.string.str_Dec)};

        mBdayMonth.setText(monthNames[monthOfYear]);

        mBdayDay.setText(String.valueOf(dayOfMonth));

        mBdayYear.setText(String.valueOf(year));

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            // monthOfYear is zero-based, the date format expects 1-12
            mBirthDate = sdf.parse(new StringBuilder()
                    .append(year).append("-")
                    .append(monthOfYear + 1).append("-")
                    .append(dayOfMonth).toString());
        } catch (ParseException e) {
            UILog.error("UI", e.getMessage());
        }


    }


}
