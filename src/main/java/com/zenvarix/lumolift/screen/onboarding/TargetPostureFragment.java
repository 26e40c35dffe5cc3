/*
 * Shows the target-posture step of onboarding: a looping instruction video, a title, a help link,
 * and a "how to" panel that slides up over a grey background with a second video.
 * isFragmentRunning tracks the resumed state; it is set in onResume and cleared in onPause, onStop
 * and onDestroy. The host calls startCountDownForHint to get a hint dialog after five seconds, and
 * dismissHint to cancel the pending hint and close any shown one. Both do nothing while the flag
 * is false. The host also toggles the title and reaches both videos through the getters.
 */
package com.zenvarix.lumolift.screen.onboarding;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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
import com.zenvarix.lumolift.custom.CustomAlertDialogBuilder;

public class TargetPostureFragment extends Fragment {

    private ImageButton btn_close;
    public VideoView videoView1;
    private VideoView videoView2;
    private TextView title_tv;
    private ScrollView how_to_set_posture_view;
    private RelativeLayout greyBackground;
    /**
     * True only between onResume and onPause, which gates hint scheduling, showing and dismissal.
     */
    private boolean isFragmentRunning;
    /**
     * The single pending hint timer; starting a new countdown cancels the previous one.
     */
    private CountDownTimer countDown;
    /**
     * Most recently shown hint dialog; onDestroy dismisses it if it is still on screen.
     */
    private Dialog hintDialog;
    private Context mContext;

    public TargetPostureFragment() {

    }

    public static TargetPostureFragment newInstance() {
        return new TargetPostureFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With no container, no view is inflated and none of the view fields are assigned.
        if (container == null) {
            return null;
        }

        View v = inflater.inflate(R.layout.fragment_target_posture, container, false);

        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        title_tv = (TextView) v.findViewById(R.id.title_tv);
        title_tv.setTypeface(gothamFont);

        TextView text_tv1 = (TextView) v.findViewById(R.id.text_tv1);
        text_tv1.setTypeface(robotoFont);

        TextView text_tv2 = (TextView) v.findViewById(R.id.text_tv2);
        text_tv2.setTypeface(robotoFont);

        TextView num_tv1 = (TextView) v.findViewById(R.id.num_tv1);
        num_tv1.setTypeface(robotoFont);
        TextView num_tv2 = (TextView) v.findViewById(R.id.num_tv2);
        num_tv2.setTypeface(robotoFont);

        TextView help_tv1 = (TextView) v.findViewById(R.id.text_show_me);
        help_tv1.setTypeface(robotoFont);
        help_tv1.setClickable(true);
        help_tv1.setMovementMethod(LinkMovementMethod.getInstance());
        // The help string is rendered as HTML, and LinkMovementMethod makes its links tappable.
        help_tv1.setText(Html.fromHtml(getString(R.string.str_set_target_posture_help_1)));

        Button btn_help = (Button) v.findViewById(R.id.btn_help);
        btn_help.setTypeface(robotoFont);
        btn_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                howToSetPosture();
            }
        });

        btn_close = (ImageButton) v.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        videoView1 = (VideoView) v.findViewById(R.id.video_view);

        videoView1.setMediaController(null);
        Uri video1 = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.set_target_posture_video);

        videoView1.setVideoURI(video1);

        // Looping is set on the MediaPlayer once the video is prepared, so the instruction video
        // repeats.
        videoView1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });

        // Only the main video starts here; videoView2 starts when the how-to panel opens.
        videoView1.start();

        videoView2 = (VideoView) v.findViewById(R.id.videoView2);

        how_to_set_posture_view = (ScrollView) v.findViewById(R.id.how_to_set_posture_view);

        greyBackground = (RelativeLayout) v.findViewById(R.id.grey_background);

        TextView howToOverlayTitle = (TextView) v.findViewById(R.id.how_to_set_posture_title);
        howToOverlayTitle.setTypeface(robotoFont);

        TextView t1 = (TextView) v.findViewById(R.id.how_to_set_posture__txt1);
        t1.setTypeface(robotoFont);

        TextView t2 = (TextView) v.findViewById(R.id.how_to_set_posture__txt2);
        t2.setTypeface(robotoFont);

        TextView t3 = (TextView) v.findViewById(R.id.how_to_set_posture__txt3);
        t3.setTypeface(robotoFont);

        TextView t4 = (TextView) v.findViewById(R.id.how_to_set_posture__txt4);
        t4.setTypeface(robotoFont);

        TextView t5 = (TextView) v.findViewById(R.id.how_to_set_posture__txt5);
        t5.setTypeface(robotoFont);

        TextView t6 = (TextView) v.findViewById(R.id.how_to_set_posture__txt6);
        t6.setTypeface(robotoFont);

        TextView t7 = (TextView) v.findViewById(R.id.how_to_set_posture__txt7);
        t7.setTypeface(robotoFont);

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        isFragmentRunning = false;
    }

    @Override
    public void onDestroy() {
        isFragmentRunning = false;
        // dismissHint does nothing once paused, so a hint still showing is closed here.
        if (hintDialog != null) hintDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentRunning = true;
    }

    public VideoView getVideoView1() {

        return videoView1;
    }

    public VideoView getVideoView2() {

        return videoView2;
    }

    public void startCountDownForHint() {

        // A paused or stopped fragment schedules nothing.
        if (!isFragmentRunning) {
            return;
        }

        if (countDown != null) {
            countDown.cancel();
        }

        // Total and interval are both 5000 ms, so onTick does no useful work and only onFinish
        // matters: the hint appears 5 seconds after the last call. A second call at 3 seconds
        // cancels the first timer and moves the hint to 8 seconds.
        countDown = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

                // The fragment may have paused during the five seconds, so the flag is checked
                // again before showing anything.
                if (!isFragmentRunning) {
                    return;
                }

                // Built with the context stored in onAttach.
                hintDialog = CustomAlertDialogBuilder.createDialogWithOneButton(mContext, getString(R.string.str_hint), getString(R.string.str_try_pressing_once), getString(R.string.str_OK));

                Button dialogButtonOK = (Button)hintDialog.findViewById(R.id.dialogButtonOK);
                // if OK button is clicked, close the custom dialog
                dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close dialog
                        hintDialog.dismiss();
                    }
                });
                hintDialog.show();
            }
        }.start();
    }

    public void dismissHint() {

        // While paused, a pending timer is left running, but its onFinish checks the flag and
        // shows nothing.
        if (!isFragmentRunning) {
            return;
        }

        if (countDown != null) {
            countDown.cancel();
        }

        if (hintDialog != null) {
            hintDialog.dismiss();
        }
    }

    public void showTitleText(boolean show) {

        if (show) {
            title_tv.setVisibility(View.VISIBLE);
        } else {
            title_tv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Shows the panel and grey background, then slides the panel up from one screen height below
     * its place. On a 1920-pixel-high display, translationY animates from 1920 to 0.
     */
    public void howToSetPosture() {
        how_to_set_posture_view.setVisibility(View.VISIBLE);
        greyBackground.setVisibility(View.VISIBLE);

        btn_close.setClickable(true);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        ObjectAnimator mover = ObjectAnimator.ofFloat(how_to_set_posture_view, "translationY", height, 0);
        mover.start();
        videoView2.start();
        // videoView2 keeps its background for the first 500 ms after playback starts; the
        // background is then cleared to transparent so the video shows.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView2.setBackgroundColor(Color.TRANSPARENT);
            }
        },500);
    }

    public void close() {
        how_to_set_posture_view.setVisibility(View.INVISIBLE);
        greyBackground.setVisibility(View.INVISIBLE);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        // Given a single value, the animator runs from the current translation down to the screen
        // height. The panel is already invisible, so this only moves it back to its starting point
        // for the next slide-up.
        ObjectAnimator mover = ObjectAnimator.ofFloat(how_to_set_posture_view, "translationY", height);
        mover.start();
        // Pausing keeps the playback position, so reopening the panel continues the second video
        // from where it stopped.
        videoView2.pause();
    }

}
