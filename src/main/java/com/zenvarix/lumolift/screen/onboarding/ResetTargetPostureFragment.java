/*
 * Shows a fixed instruction screen with a header, three text views and a button, all styled with
 * two fonts loaded from the app's assets. The hosting context must implement the nested listener
 * interface, which onAttach checks. A press on the button reports this fragment's class name to
 * that listener so the host can move to its next step. The listener reference is held only between
 * onAttach and onDetach.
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

public class ResetTargetPostureFragment extends Fragment {

    private TextView tv1, tv2, tv3;
    private Button btnSetTargetPosture;

    private OnFragmentInteractionListener mListener;

    public ResetTargetPostureFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ResetTargetPosture
     */
    public static ResetTargetPostureFragment newInstance() {
        return new ResetTargetPostureFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_reset_target_posture, container, false);

        initializeView(v);
        return v;
    }

    /**
     * Runs from onCreateView, after attach, so getActivity() can supply the assets; both typefaces
     * are created again each time the view is inflated.
     */
    private void initializeView(View v) {
        Typeface robotoFont=Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont=Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        TextView tvHeader = (TextView) v.findViewById(R.id.tvHeader);
        tvHeader.setTypeface(gothamFont);

        tv1 = (TextView) v.findViewById(R.id.tv1);
        tv1.setTypeface(gothamFont);

        tv2 = (TextView) v.findViewById(R.id.tv2);
        tv2.setTypeface(robotoFont);

        tv3 = (TextView) v.findViewById(R.id.tv3);
        tv3.setTypeface(robotoFont);


        btnSetTargetPosture = (Button) v.findViewById(R.id.btnSetTargetPosture);
        btnSetTargetPosture.setTypeface(gothamFont);

        btnSetTargetPosture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sender is identified by its class name rather than a view id, so a host that
                // serves several fragments can tell which step finished.
                mListener.onFragmentInteraction(ResetTargetPostureFragment.class.getName());
            }
        });

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here turns a host without the interface into a crash at attach time, rather
        // than a missing listener at the first button press.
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
        // Cleared so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String source);
    }
}
