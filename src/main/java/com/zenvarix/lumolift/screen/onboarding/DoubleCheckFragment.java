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
 * Activities that contain this fragment must implement the
 * {@link DoubleCheckFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */

public class DoubleCheckFragment extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    private Button btnShowMeHowToWear;
    public DoubleCheckFragment() {
        // Required empty public constructor
    }

    /**
     * This method is used to initialize a new instance of DoubleCheckFragment Class
     * @return A new instance of fragment DoubleCheckFragment.
     */
    public static DoubleCheckFragment newInstance() {
        return new DoubleCheckFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_double_check, container, false);
        initializeView(v);
        return v;
    }

    /**
     * The title uses the Gotham face and body texts Roboto; the loaded faces are not cached, so
     * each view creation reads the assets again.
     */
    private void initializeView(View v) {
        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        TextView title = (TextView)v.findViewById(R.id.title);
        title.setTypeface(gothamFont);

        TextView tv2 = (TextView)v.findViewById(R.id.tv2);
        tv2.setTypeface(robotoFont);

        TextView tv3 = (TextView)v.findViewById(R.id.tv3);
        tv3.setTypeface(robotoFont);

        TextView tv4 = (TextView)v.findViewById(R.id.tv4);
        tv4.setTypeface(robotoFont);

        TextView tv5 = (TextView)v.findViewById(R.id.tv5);
        tv5.setTypeface(robotoFont);

        TextView tv6 = (TextView)v.findViewById(R.id.tv6);
        tv6.setTypeface(robotoFont);

        btnShowMeHowToWear = (Button)v.findViewById(R.id.btnShowMeHowToWear);
        btnShowMeHowToWear.setTypeface(gothamFont);
        btnShowMeHowToWear.setOnClickListener(this);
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

    /**
     * Every click reports this fragment's class name whatever the view, since only the wear button
     * registers this listener.
     */
    @Override
    public void onClick(View v) {
        // The class name tells the shared host activity which onboarding step finished; mListener
        // is null after onDetach.
        mListener.onFragmentInteraction(DoubleCheckFragment.class.getName());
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
