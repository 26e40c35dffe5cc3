/*
 * Onboarding screen that plays an explanatory video above a button. Pressing the button tells the
 * host activity, through OnFragmentInteractionListener, that this step is done, passing this
 * class's name. Playback starts as soon as the view is built, and getVideoView gives the host the
 * player.
 */
package com.zenvarix.lumolift.screen.onboarding;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenvarix.lumolift.R;

public class HowLiftWorksFragment extends Fragment implements View.OnClickListener
{
	private VideoView videoView;
	private Button btnSetTargetPosture;
	
	private HowLiftWorksFragment.OnFragmentInteractionListener mListener;

	public HowLiftWorksFragment()
	{
	}

	public static HowLiftWorksFragment newInstance()
	{
		return new HowLiftWorksFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_how_lift_works, container, false);
		initializeView(v);
		return v;
	}

	/**
	 * Applies typefaces, attaches the button listener and starts the bundled raw video with its
	 * controls removed. No prepared listener sets looping here, unlike the firmware update screen.
	 */
	private void initializeView(View v)
	{
		Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setTypeface(gothamFont);

		TextView tv1 = (TextView) v.findViewById(R.id.tv1);
		tv1.setTypeface(robotoFont);

		TextView tv2 = (TextView) v.findViewById(R.id.tv2);
		tv2.setTypeface(robotoFont);

		btnSetTargetPosture = (Button) v.findViewById(R.id.btnSetTargetPosture);
		btnSetTargetPosture.setTypeface(gothamFont);
		btnSetTargetPosture.setOnClickListener(this);
		
		videoView = (VideoView) v.findViewById(R.id.videoView);
		videoView.setMediaController(null);

		// We put the video file in the raw folder. This is the path to that folder
		Uri video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.how_lift_works_video);
		videoView.setVideoURI(video);
		videoView.start();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host activity must implement this listener, or attaching throws a RuntimeException.
		if (context instanceof HowLiftWorksFragment.OnFragmentInteractionListener) {
			mListener = (HowLiftWorksFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}
	
	/**
	 * Only the button has this listener, so the view id is not checked. mListener is null after
	 * onDetach.
	 */
	@Override
	public void onClick(View v)
	{
		mListener.onFragmentInteraction(HowLiftWorksFragment.class.getName());
	}
	
	/**
	 * Null until onCreateView has run.
	 */
	public VideoView getVideoView() {
		return videoView;
	}

	public interface OnFragmentInteractionListener
	{
		public void onFragmentInteraction(String fragment);
	}
}
