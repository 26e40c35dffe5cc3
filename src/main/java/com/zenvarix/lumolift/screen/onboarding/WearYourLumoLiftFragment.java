/*
 * Shows the onboarding page about wearing the device: a looping tutorial video, and a Next button
 * that reports to the host listener. A help button slides a how-to-wear overlay up from the bottom
 * of the screen, pauses the main video and plays three looping clips. The close button hides the
 * overlay, moves it below the screen and resumes the main video. startVideosInHowToWearView
 * chooses which videos play and does nothing unless the fragment is between onResume and the next
 * pause, stop or destroy. The host can also toggle the Next button and title and get the main
 * video.
 */
package com.zenvarix.lumolift.screen.onboarding;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenvarix.lumolift.R;

public class WearYourLumoLiftFragment extends Fragment implements View.OnClickListener {

    private Button btnNext;
    private ScrollView how_to_wear_view;         //View container that holds wear instruction video
    private RelativeLayout greyBackground;       //Grey background shown behind the how-to-wear view
    private ImageButton btn_close;     //Closes the how-to-wear view
    private TextView title;
    private VideoView videoView;
    /**
     * No video URI is set on this one here; it is started when the overlay opens, paused on close,
     * and its background cleared 500 ms after opening.
     */
    private VideoView videoView2;
    private VideoView vvPlacement;
    private VideoView vvOrientation;
    private VideoView vvDCC;

    /**
     * Set only in onResume and cleared by pause, stop and destroy; startVideosInHowToWearView does
     * nothing while it is false.
     */
    private boolean isFragmentRunning;

    private OnFragmentInteractionListener mListener;

    public static WearYourLumoLiftFragment newInstance() {
        return new WearYourLumoLiftFragment();
    }

    public WearYourLumoLiftFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wear_your_lumo_lift, container, false);

        initializeView(v);

        return v;
    }
    private void initializeView(View v) {
        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        // Title
        title = (TextView) v.findViewById(R.id.title_tv);
        title.setTypeface(gothamFont);

        TextView num_tv1 = (TextView) v.findViewById(R.id.num_tv1);
        num_tv1.setTypeface(robotoFont);

        TextView num_tv2 = (TextView) v.findViewById(R.id.num_tv2);
        num_tv2.setTypeface(robotoFont);

        TextView text_tv1 = (TextView) v.findViewById(R.id.text_tv1);
        text_tv1.setTypeface(robotoFont);

        TextView text_tv2 = (TextView) v.findViewById(R.id.text_tv2);
        text_tv2.setTypeface(robotoFont);

        TextView wear_tip_tv1 = (TextView) v.findViewById(R.id.wear_tip_tv_1);
        wear_tip_tv1.setTypeface(robotoFont);

        TextView wear_tip_tv_2 = (TextView) v.findViewById(R.id.wear_tip_tv_2);
        wear_tip_tv_2.setTypeface(robotoFont);


        // Next Button
        btnNext = (Button) v.findViewById(R.id.NextButton);
        btnNext.setTypeface(gothamFont);
        btnNext.setOnClickListener(this);

        /********************* Video View *********************/
        videoView = (VideoView) v.findViewById(R.id.video_view);
        videoView.setMediaController(null);
        Uri video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.tut_fitlumo);
        videoView.setVideoURI(video);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            mp.setLooping(true);
            }
        });
        // The main video starts as soon as the view is built.
        videoView.start();
        videoView2 = (VideoView) v.findViewById(R.id.videoView2);
        /************************************************************/

        /*********VideoViews in HowToWear View *******************/
        vvPlacement = (VideoView) v.findViewById(R.id.vvPlacement);
        vvPlacement.setMediaController(null);
        video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.fitlumo_1);
        vvPlacement.setVideoURI(video);
        vvPlacement.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });

        vvOrientation = (VideoView) v.findViewById(R.id.vvOrientation);
        vvOrientation.setMediaController(null);
        video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.fitlumo_2);
        vvOrientation.setVideoURI(video);
        vvOrientation.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });

        vvDCC = (VideoView) v.findViewById(R.id.vvDCC);
        vvDCC.setMediaController(null);
        video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.fitlumo_3);
        vvDCC.setVideoURI(video);
        vvDCC.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        // The three overlay clips are started here and then hidden at the end of this method;
        // howToWear shows them and starts them again.
        vvPlacement.start();
        vvOrientation.start();
        vvDCC.start();
        /************************************************************/

        /********************* HowToWear View *********************/
        how_to_wear_view = (ScrollView)v.findViewById(R.id.how_to_wear_view);

        greyBackground = (RelativeLayout)v.findViewById(R.id.grey_background);
        Button btn_help = (Button) v.findViewById(R.id.btn_help);
        btn_help.setTypeface(robotoFont);
        btn_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                howToWear();
            }
        });

        btn_close = (ImageButton) v.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        /************************************************************/

        //Hide the how-to-wear videos until the view is opened
        vvPlacement.setVisibility(View.INVISIBLE);
        vvOrientation.setVisibility(View.INVISIBLE);
        vvDCC.setVisibility(View.INVISIBLE);
    }

    /**
     * For the host, which decides when Next is offered; INVISIBLE keeps the button's space in the
     * layout.
     */
    public void showNextButton(boolean show){
        if(show)
            btnNext.setVisibility(View.VISIBLE);
        else
            btnNext.setVisibility(View.INVISIBLE);
    }

    public void showTitleText(boolean show){
        if(show)
            title.setVisibility(View.VISIBLE);
        else
            title.setVisibility(View.INVISIBLE);
    }

    /**
     * The overlay is made visible before startVideosInHowToWearView runs, because that method
     * checks the overlay's visibility to pick the clips over the main video; when not running,
     * only the visibility changes happen.
     */
    public void howToWear(){
        videoView.setVisibility(View.INVISIBLE);
        how_to_wear_view.setVisibility(View.VISIBLE);
        vvPlacement.setVisibility(View.VISIBLE);
        vvOrientation.setVisibility(View.VISIBLE);
        vvDCC.setVisibility(View.VISIBLE);
        startVideosInHowToWearView();
        greyBackground.setVisibility(View.VISIBLE);
        btn_close.setClickable(true);

        // Screen height in pixels; the overlay animates its translation from that offset to 0, so
        // it slides up from below the screen.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        ObjectAnimator mover = ObjectAnimator.ofFloat(how_to_wear_view, "translationY", height, 0);
        mover.start();
        videoView2.start();
        // After 500 ms the background is set to colour 0, fully transparent, so the video shows
        // through.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView2.setBackgroundColor(0);
            }
        }, 500);
    }

    /**
     * Reverses howToWear: the main video is shown and resumed, and the overlay, grey backdrop and
     * clips are hidden.
     */
    public void close(){
        videoView.setVisibility(View.VISIBLE);
        videoView.start();
        how_to_wear_view.setVisibility(View.INVISIBLE);
        greyBackground.setVisibility(View.INVISIBLE);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        // With one value, the animation runs from the current translation to the screen height,
        // leaving the overlay below the screen; howToWear always starts again from that height.
        ObjectAnimator mover = ObjectAnimator.ofFloat(how_to_wear_view, "translationY", height);
        mover.start();
        videoView2.pause();

        // The clips are paused as well as hidden, so they stop playing until the overlay is opened
        // again.
        vvPlacement.setVisibility(View.INVISIBLE);
        vvPlacement.pause();
        vvOrientation.setVisibility(View.INVISIBLE);
        vvOrientation.pause();
        vvDCC.setVisibility(View.INVISIBLE);
        vvDCC.pause();

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching fails with a RuntimeException.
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
     * Pause, stop and destroy all clear the running flag so that startVideosInHowToWearView stops
     * starting videos.
     */
    public void onStop() {
        super.onStop();
        isFragmentRunning = false;
    }

    public void onDestroy() {
        isFragmentRunning = false;
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        isFragmentRunning = false;
    }

    public void onResume(){
        super.onResume();
        isFragmentRunning = true;
    }

    /**
     * Only the Next button uses the fragment itself as its click listener, so each call reports
     * this page as done.
     */
    @Override
    public void onClick(View v) {
        mListener.onFragmentInteraction(WearYourLumoLiftFragment.class.getName());
    }


    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String fragmentName);
    }

    /**
     * Gives the host the main tutorial video, for example to pause or restart it.
     */
    public VideoView getVideoView(){
        return videoView;
    }

    /**
     * Picks what plays: with the overlay open it starts its three clips, scrolls the overlay back
     * to the top and pauses the main video; otherwise it resumes the main video. Before the view
     * exists both fields are null, so the call does nothing.
     */
    public void startVideosInHowToWearView(){
        if(isFragmentRunning) {
            if (how_to_wear_view != null && how_to_wear_view.getVisibility() == View.VISIBLE) {
                vvPlacement.setVisibility(View.VISIBLE);
                vvPlacement.start();
                vvOrientation.setVisibility(View.VISIBLE);
                vvOrientation.start();
                vvDCC.setVisibility(View.VISIBLE);
                vvDCC.start();
                how_to_wear_view.scrollTo(0, 0);
                videoView.pause();
            }else if(this.videoView != null){
                this.videoView.start();
            }
        }
    }
}
