package com.zenvarix.lumolift.screen.onboarding;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.Common;

/**
 * Onboarding page shown after sign-up: greets the user by first name with a fade-in, then tells
 * the host to move on to the profile pages.
 */
public class WelcomeAnimationFragment extends Fragment {

    /**
     * The fade lasts 2000 ms, or 2 s. The host is only told to move on when it ends, so the
     * greeting stays at least this long.
     */
    private static final long FADE_IN_MILLIS = 2000;

    /**
     * Non-null only between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * A null value here means the view does not exist yet, and runAlphaAnimation tests this to
     * decide whether to defer.
     */
    private View rootView;
    private TextView welcomeTitle;

    /**
     * Set when runAlphaAnimation is called before the view exists; the animation then runs once
     * the view is created.
     */
    private boolean animationRequested;

    public static WelcomeAnimationFragment newInstance() {
        return new WelcomeAnimationFragment();
    }

    public WelcomeAnimationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_welcome_animation, container, false);

        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        welcomeTitle = (TextView) rootView.findViewById(R.id.WelcomeTitle);
        welcomeTitle.setTypeface(gothamFont);

        TextView welcomeBody = (TextView) rootView.findViewById(R.id.WelcomeBody);
        welcomeBody.setTypeface(robotoFont);

        // Hidden until the fade-in runs.
        rootView.setVisibility(View.INVISIBLE);

        // The flag is cleared before running, so a deferred request runs exactly once.
        if (animationRequested) {
            animationRequested = false;
            runAlphaAnimation();
        }

        return rootView;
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
     * Fades the greeting in and, when the fade ends, tells the host this page is done. Called by
     * the host when the page is selected, possibly before the view exists.
     */
    public void runAlphaAnimation() {
        // Only one pending request is remembered. Several calls made before the view exists still
        // give a single fade.
        if (rootView == null) {
            animationRequested = true;
            return;
        }

        // getActivity() is null once the fragment is detached, and then the title is shown without
        // a name.
        String firstName = getActivity() != null
                ? Common.getStringFromPreference(getActivity(), "FIRST_NAME") : null;
        // A missing or empty name gives the bare title. With a name such as "Ann", the title reads
        // welcome_title followed by ", Ann!".
        if (firstName != null && !firstName.isEmpty()) {
            welcomeTitle.setText(getString(R.string.welcome_title) + ", " + firstName + "!");
        } else {
            welcomeTitle.setText(getString(R.string.welcome_title));
        }

        // The alpha goes from fully transparent to fully opaque.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(FADE_IN_MILLIS);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The host may have detached during the 2 s fade.
                if (mListener != null) {
                    mListener.onFragmentInteraction(WelcomeAnimationFragment.class.getName());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The view must be made visible first, because onCreateView leaves it INVISIBLE and the
        // animation does not change visibility. Every call restarts the fade and reports to the
        // host again when it ends.
        rootView.setVisibility(View.VISIBLE);
        rootView.startAnimation(fadeIn);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String source);
    }
}
