/*
 * Onboarding step where the user taps a female or male icon. The choice is stored in
 * selectedGender and shown by swapping the icon images, and the Next button passes it to the host
 * activity through OnFragmentInteractionListener. Next does nothing until an icon has been tapped.
 * onBackPressed re-applies the images for the stored choice.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.Common;

public class GenderFragment extends Fragment implements View.OnClickListener
{
    /**
     * Null until the first icon tap; a null value blocks the Next button.
     */
    private Common.UserGender selectedGender;
    
    private ImageView femaleGenderIcon;
    private ImageView maleGenderIcon;
    
	private OnFragmentInteractionListener mListener;

	public GenderFragment()
	{
	}

	public static GenderFragment newInstance()
	{
		return new GenderFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_gender, container, false);

		/* Create the Typeface from the given TTF asset */
		Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

		femaleGenderIcon = (ImageView) v.findViewById(R.id.femaleIcon);
		// The fragment itself handles clicks for both icons and the Next button, and onClick tells
		// them apart by view id.
		femaleGenderIcon.setOnClickListener(this);

		maleGenderIcon = (ImageView) v.findViewById(R.id.maleIcon);
		maleGenderIcon.setOnClickListener(this);

		TextView femaleText = (TextView) v.findViewById(R.id.FemaleIconLabel);
		femaleText.setTypeface(robotoFont);

		TextView maleText = (TextView) v.findViewById(R.id.MaleIconLabel);
		maleText.setTypeface(robotoFont);

		TextView genderText = (TextView) v.findViewById(R.id.GenderBodyTV);
		genderText.setTypeface(robotoFont);

		Button nextButton = (Button) v.findViewById(R.id.NextButton);
		nextButton.setTypeface(gothamFont);
		nextButton.setOnClickListener(this);

		TextView genderTitle = (TextView) v.findViewById(R.id.GenderTitleTV);
		genderTitle.setTypeface(gothamFont);

		return v;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host activity must implement the listener, or attaching throws.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
	}

	/**
	 * Restores the icon images to match selectedGender. With no choice made, neither branch runs
	 * and the icons keep their current images. It uses the icon fields, so onCreateView must have
	 * run.
	 */
	public void onBackPressed()
	{
		if (selectedGender == Common.UserGender.female)
        {
			maleGenderIcon.setImageResource(R.drawable.icon_male_unselected);
            femaleGenderIcon.setImageResource(R.drawable.icon_female_selected);
        }
        else if (selectedGender == Common.UserGender.male)
        {
        	femaleGenderIcon.setImageResource(R.drawable.icon_female_unselected);
            maleGenderIcon.setImageResource(R.drawable.icon_male_selected);
        }
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onClick(View v)
	{
		// Each icon tap sets both images, so exactly one icon shows as selected. Tapping the same
		// icon again leaves that state unchanged.
		switch(v.getId())
		{
			case R.id.femaleIcon :
				maleGenderIcon.setImageResource(R.drawable.icon_male_unselected);
				femaleGenderIcon.setImageResource(R.drawable.icon_female_selected);
				selectedGender = Common.UserGender.female;
				break;
			case R.id.maleIcon :
				femaleGenderIcon.setImageResource(R.drawable.icon_female_unselected);
				maleGenderIcon.setImageResource(R.drawable.icon_male_selected);
				selectedGender = Common.UserGender.male;
				break;
			case R.id.NextButton :
				// Next with no choice is ignored rather than sending null to the host.
				if (selectedGender != null)
					mListener.onFragmentInteraction(selectedGender);
				break;
		}
	}

	public interface OnFragmentInteractionListener
	{
		public void onFragmentInteraction(Common.UserGender selectedGender);
	}
}
