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
 * {@link MeetYourLumoLiftFragment} displays an introductory screen with a Next button
 */
public class MeetYourLumoLiftFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Non-null only between onAttach and onDetach. onClick uses it unchecked.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * Use this factory method to create a new instance of
     * this fragment.
     *
	 */
	public static MeetYourLumoLiftFragment newInstance() {
		return new MeetYourLumoLiftFragment();
	}
	
	public MeetYourLumoLiftFragment() {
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
		View v = inflater.inflate(R.layout.fragment_meet_your_lumo_lift,
				container, false);
		
		// Fonts and listeners are applied once per view creation, since the view can be recreated.
		initializeView(v);
		return v;
	}
	
	private void initializeView(View v) {
		// Both fonts are loaded from assets each time the view is built, which needs an attached
		// activity.
		Typeface robotoFont=Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		Typeface gothamFont=Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

		TextView title = (TextView) v.findViewById(R.id.MeetYourLiftTitleTV);
		title.setTypeface(gothamFont);

		TextView num_tv1 = (TextView) v.findViewById(R.id.num_tv1);
		num_tv1.setTypeface(gothamFont);

		TextView num_tv2 = (TextView) v.findViewById(R.id.num_tv2);
		num_tv2.setTypeface(gothamFont);

		TextView tv1 = (TextView) v.findViewById(R.id.tv1);
        tv1.setTypeface(gothamFont);

        TextView tv2 = (TextView) v.findViewById(R.id.tv2);
        tv2.setTypeface(robotoFont);

		TextView tv3 = (TextView) v.findViewById(R.id.tv3);
		tv3.setTypeface(gothamFont);

		TextView tv4 = (TextView) v.findViewById(R.id.tv4);
		tv4.setTypeface(robotoFont);

		Button btnNext = (Button) v.findViewById(R.id.NextButton);
		btnNext.setTypeface(gothamFont);

		btnNext.setOnClickListener(this);


	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// The host must implement the listener, so a misconfigured activity fails on attach
		// instead of on the first tap.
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
	 * The only click source is the Next button. The source string lets the host tell which step
	 * finished.
	 */
	@Override
	public void onClick(View v) {
		mListener.onFragmentInteraction(MeetYourLumoLiftFragment.class
				.getName());
	}
	
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		
		void onFragmentInteraction(String source);
		
	}
}
