/*
 * Shows an onboarding page with a title, four numbered text rows and a Next button in custom
 * fonts, and tells the host activity when Next is tapped. The host must implement the nested
 * listener interface; the fragment holds a reference to the host only between onAttach and
 * onDetach.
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

public class WhatsInTheBoxFragment extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    public static WhatsInTheBoxFragment newInstance() {
        return new WhatsInTheBoxFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_whats_in_the_box, container, false);
        initializeView(v);
        return v;
    }

    /**
     * Only sets typefaces: the Gotham font for the title and button, and the Roboto font for each
     * of the four number and text pairs. The texts themselves come from the layout.
     */
    private void initializeView(View v) {
        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        TextView whatsInTheBoxTitle = (TextView) v.findViewById(R.id.WhatsInTheBoxTitle);
        whatsInTheBoxTitle.setTypeface(gothamFont);

        Button nextButton = (Button) v.findViewById(R.id.NextButton);
        nextButton.setTypeface(gothamFont);
        nextButton.setOnClickListener(this);

        TextView numTV1 = (TextView) v.findViewById(R.id.num_tv1);
        numTV1.setTypeface(robotoFont);
        TextView tv1 = (TextView) v.findViewById(R.id.tv1);
        tv1.setTypeface(robotoFont);

        TextView numTV2 = (TextView) v.findViewById(R.id.num_tv2);
        numTV2.setTypeface(robotoFont);
        TextView tv2 = (TextView) v.findViewById(R.id.tv2);
        tv2.setTypeface(robotoFont);

        TextView numTV3 = (TextView) v.findViewById(R.id.num_tv3);
        numTV3.setTypeface(robotoFont);
        TextView tv3 = (TextView) v.findViewById(R.id.tv3);
        tv3.setTypeface(robotoFont);

        TextView numTV4 = (TextView) v.findViewById(R.id.num_tv4);
        numTV4.setTypeface(robotoFont);
        TextView tv4 = (TextView) v.findViewById(R.id.tv4);
        tv4.setTypeface(robotoFont);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast when the host does not implement the listener, which guarantees mListener is
        // set while the fragment is attached.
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
    public void onClick(View v) {
        // Passes only the class name, which the host can use to tell which page finished; this
        // page collects no data.
        mListener.onFragmentInteraction(WhatsInTheBoxFragment.class.getName());
    }

    /**
     * Callback the host activity must implement; unlike the weight page, it carries no value.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String fragmentName);
    }
}
