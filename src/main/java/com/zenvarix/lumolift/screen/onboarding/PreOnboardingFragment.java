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
 * First onboarding page, shown at app start: a looping background video with "Sign up" and
 * "Log in". The host is told which one was chosen.
 */
public class PreOnboardingFragment extends Fragment implements View.OnClickListener {

    /**
     * Non-null only between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Assigned in onCreateView, so it stays null until then; onPause and onResume check for that.
     */
    private VideoView videoView;

    public static PreOnboardingFragment newInstance() {
        return new PreOnboardingFragment();
    }

    public PreOnboardingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pre_onboarding, container, false);

        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        TextView title = (TextView) v.findViewById(R.id.PreOnboardingTitle);
        title.setTypeface(gothamFont);

        Button signUpButton = (Button) v.findViewById(R.id.SignUpButton);
        signUpButton.setTypeface(gothamFont);
        signUpButton.setOnClickListener(this);

        Button loginButton = (Button) v.findViewById(R.id.LoginButton);
        loginButton.setTypeface(gothamFont);
        loginButton.setOnClickListener(this);

        videoView = (VideoView) v.findViewById(R.id.videoView);
        // No playback controls over the background video.
        videoView.setMediaController(null);
        Uri video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/"
                + R.raw.login_background_video);
        videoView.setVideoURI(video);
        // Looping can only be set on the MediaPlayer, which is handed over once the video is
        // prepared. start() below may run before that point.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        videoView.start();

        return v;
    }

    /**
     * A host that does not implement the listener fails here, at attach, rather than at the first
     * click.
     */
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
     * The video pauses with the fragment, and onResume starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.start();
        }
    }

    /**
     * Clicks that arrive after onDetach are dropped.
     */
    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }
        // Log in sends hasAccount true and Sign up sends false. Any other view id is ignored.
        switch (v.getId()) {
            case R.id.LoginButton:
                mListener.onFragmentInteraction(PreOnboardingFragment.class.getName(), true);
                break;
            case R.id.SignUpButton:
                mListener.onFragmentInteraction(PreOnboardingFragment.class.getName(), false);
                break;
        }
    }

    /**
     * The background video, so the host can hide it when leaving the page and restart it on the
     * way back; null before the view is created.
     */
    public VideoView getVideoView() {
        return videoView;
    }

    public interface OnFragmentInteractionListener {
        /**
         * @param source     PreOnboardingFragment's class name
         * @param hasAccount true for "Log in", false for "Sign up"
         */
        void onFragmentInteraction(String source, boolean hasAccount);
    }
}
