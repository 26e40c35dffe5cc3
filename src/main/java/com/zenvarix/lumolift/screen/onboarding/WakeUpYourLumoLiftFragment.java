package com.zenvarix.lumolift.screen.onboarding;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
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

/**
 * Asks the user to wake the sensor, with a looping video, before the scan for it starts. Hosted
 * by the onboarding pager and by DeviceConnectActivity; Next tells the host to start the scan.
 */
public class WakeUpYourLumoLiftFragment extends Fragment implements View.OnClickListener {

    /**
     * Non-null only between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Null until onCreateView runs, which is why every use below checks it first.
     */
    private VideoView video_view;

    /**
     * Static, so a host can call it through a field that is still null.
     */
    public static WakeUpYourLumoLiftFragment newInstance() {
        return new WakeUpYourLumoLiftFragment();
    }

    public WakeUpYourLumoLiftFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wake_up_your_lumo_lift, container, false);

        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        TextView title = (TextView) v.findViewById(R.id.WakeUpTitle);
        title.setTypeface(gothamFont);

        TextView body = (TextView) v.findViewById(R.id.WakeUpBody);
        body.setTypeface(robotoFont);

        Button nextButton = (Button) v.findViewById(R.id.NextButton);
        nextButton.setTypeface(gothamFont);
        nextButton.setOnClickListener(this);

        video_view = (VideoView) v.findViewById(R.id.video_view);
        video_view.setMediaController(null);
        Uri video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/"
                + R.raw.searc_your_lumo_lift);
        video_view.setVideoURI(video);
        // The MediaPlayer is only reachable once the video is prepared, so looping is turned on
        // here.
        video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        video_view.start();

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

    /**
     * Paused with the fragment and restarted in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (video_view != null) {
            video_view.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (video_view != null) {
            video_view.start();
        }
    }

    /**
     * The hosts hide the video when they move on; it is shown and restarted whenever the page
     * becomes visible again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager can call this before the view exists, so the null check is needed.
        super.setUserVisibleHint(isVisibleToUser);

        // Only the visible case does anything. Hiding the video when the page goes away is left to
        // the hosts through getVideoView.
        if (isVisibleToUser && video_view != null) {
            video_view.setVisibility(View.VISIBLE);
            video_view.start();
        }
    }

    /**
     * The only click source is the Next button.
     */
    @Override
    public void onClick(View v) {
        // Nothing is reported after onDetach. The host takes this call as the signal to start the
        // scan.
        if (mListener != null) {
            mListener.onFragmentInteraction(WakeUpYourLumoLiftFragment.class.getName());
        }
    }

    /**
     * The wake-up video, so the host can hide it when moving on; null before the view is created.
     */
    public VideoView getVideoView() {
        return video_view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String source);
    }
}
