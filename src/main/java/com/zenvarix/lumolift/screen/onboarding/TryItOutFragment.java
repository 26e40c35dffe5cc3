/*
 * Walks the user through trying out a chosen slouch delay on a connected posture sensor. The host
 * passes the delay in through setDelay. Once the page is resumed and shown, setMenuVisibility
 * registers a posture delegate, and its updates run on the UI thread: each forward or back reading
 * counts secondsRemaining down and shows it in red, while a good reading before the count ends
 * restarts it. A slouch at zero buzzes the sensor and starts a five-second hint timer. Sitting up
 * again then offers two choices: send the delay to the sensor and report it, or reset and ask the
 * host for another delay.
 */
package com.zenvarix.lumolift.screen.onboarding;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.UILog;
import com.zenvarix.lumolift.custom.CustomAlertDialogBuilder;

import java.util.ArrayList;

public class TryItOutFragment extends Fragment
{
    // Indices into imageResId
    private final int SLOUCH_FORWARD_IMAGE_ID = 1;
    private final int SLOUCH_BACK_IMAGE_ID = 2;
    /**
     * Rebuilt by init on every view creation, in the order good, forward, back, to match the index
     * constants.
     */
    private int[] imageResId;
    /**
     * Set once a slouch reaches zero; from then on a good reading ends the trial instead of
     * restarting the countdown.
     */
    private boolean doneWithSlouchTest;
    /**
     * True only between onResume and the next onPause, onStop or onDestroy; it gates handler
     * registration, the "choose" reset and the hint dialog.
     */
    private boolean isFragmentRunning;
    /**
     * Zero until setDelay is called; with zero, the first slouch reading completes the trial
     * because a good reading also resets secondsRemaining to zero.
     */
    private int delayInSeconds;
    /**
     * Counts slouch readings left; a good reading before completion puts it back to
     * delayInSeconds.
     */
    private int secondsRemaining;
    private ImageView ivSlouch;
    private TextView tv1;
    private TextView tvFooter;
    private Button btnSetThisAsMyDelay;
    private TextView tvChoose;

    private Dialog hintDialog;
    private CountDownTimer countDown;

    /**
     * Same object as the attached context, cast in onAttach; its runOnUiThread moves posture
     * callbacks onto the UI thread.
     */
    private OnboardingActivity parentActivity;

    /**
     * Kept for building the hint dialog when the countdown finishes.
     */
    private Context mContext;

    private OnFragmentInteractionListener mListener;

    public static TryItOutFragment newInstance() {
        return new TryItOutFragment();
    }

    public TryItOutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_try_it_out, container, false);

        // init must run first because initializeView passes the reset secondsRemaining to
        // setTimerInSecs; recreating the view therefore also clears trial progress.
        init();
        initializeView(v);

        return v;
    }

    private void init(){
        secondsRemaining = 0;
        doneWithSlouchTest = false;

        imageResId = new int[]{R.drawable.posturegood, R.drawable.postureforward, R.drawable.postureback};
    }

    // Called every time the view is created
    private void initializeView(View v) {
        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        btnSetThisAsMyDelay = (Button) v.findViewById(R.id.btnSetThisAsMyDelay);
        btnSetThisAsMyDelay.setTypeface(gothamFont);

        TextView tvHeader = (TextView) v.findViewById(R.id.tvHeader);
        tvHeader.setTypeface(gothamFont);

        tv1 = (TextView) v.findViewById(R.id.tv1);
        tv1.setTypeface(robotoFont);

        ivSlouch = (ImageView) v.findViewById(R.id.ivSlouch);

        tvFooter = (TextView) v.findViewById(R.id.tvFooter);
        tvFooter.setTypeface(gothamFont);

        tvChoose = (TextView) v.findViewById(R.id.tvChoose);
        tvChoose.setTypeface(robotoFont);

        // With secondsRemaining just zeroed this changes nothing, since setTimerInSecs ignores
        // zero, so the footer keeps its layout text.
        setTimerInSecs(secondsRemaining, false);

        btnSetThisAsMyDelay.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                try
                {
                    // The delay goes to the sensor as a single string parameter only if a sensor
                    // is connected; a failure is only logged, and the listener below is told
                    // either way.
                    if (LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor() != null)
                    {
                        ArrayList<String> commandParams = new ArrayList<String>(1);
                        commandParams.add(String.valueOf(delayInSeconds));
                        LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor().
                                sendCommand(LKSensor.LKSensorMessageType.AL_LEN, commandParams);
                    }
                }
                catch (Exception e)
                {
                    UILog.error("UI", e.getMessage());
                }

                // mListener is cleared in onDetach, so a late click never reaches a detached host.
                if (mListener != null) {
                    mListener.onFragmentInteraction(TryItOutFragment.class.getName(), delayInSeconds);
                }
            }});

        tvChoose.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The reset only takes effect while the fragment is resumed, but the host is asked
                // for a different delay in every case.
                initForChoosingDifferentDelay();
                if ((mListener != null)) {
                    mListener.onChooseDifferentDelay();
                }
            }

        });
    }

    /**
     * Pause, stop and destroy all clear the running flag, which stops setMenuVisibility from
     * registering the handler and keeps the hint dialog from appearing.
     */
    public void onStop() {
        super.onStop();
        isFragmentRunning = false;
    }

    public void onDestroy() {
        isFragmentRunning = false;
        // The posture handler holds this page and its activity; it goes with them.
        unregisterPostureHandler();
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        isFragmentRunning = false;
    }

    /**
     * Only resume sets the flag, so a setMenuVisibility(true) that arrives before this registers
     * nothing.
     */
    public void onResume(){
        super.onResume();
        isFragmentRunning = true;
    }

    // Called every time the user presses "Choose a different delay"
    public void initForChoosingDifferentDelay() {
        // Hides both end-of-trial choices, zeroes the count and drops the handler; a later
        // setMenuVisibility(true) while resumed registers a fresh one.
        if(isFragmentRunning) {
            btnSetThisAsMyDelay.setVisibility(View.INVISIBLE);
            tvChoose.setVisibility(View.INVISIBLE);
            secondsRemaining = 0;
            doneWithSlouchTest = false;
            unregisterPostureHandler();
        }
    }

    /**
     * Example: setDelay(30) leaves 30 in the count; after 30 slouch readings it reaches 0, and the
     * 31st completes the trial. The handler is dropped here, so the new delay is only tried once
     * tryYourDelay runs again.
     */
    public void setDelay(int delay) {
        delayInSeconds = delay;
        secondsRemaining = delayInSeconds;
        unregisterPostureHandler();
    }

    /**
     * Each call builds a new delegate and hands it to the connected sensor; with no sensor
     * connected nothing is registered and nothing is logged.
     */
    private void tryYourDelay() {
        // Register for real-time posture updates
        LKSensor.LKRealTimePostureDetectionDelegate postureHandler = new LKSensor.LKRealTimePostureDetectionDelegate()
        {
            @Override
            public void onPostureStateUpdate(final LKSensor.LKRealTimePostureState postureDetection)
            {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(postureDetection == LKSensor.LKRealTimePostureState.GOOD) {
                            ivSlouch.setImageDrawable(ContextCompat.getDrawable(parentActivity.getApplicationContext(),imageResId[0]));
                            // After a completed slouch, a good reading cancels the hint and shows
                            // the result. Before completion it restarts the full count, so the
                            // slouch must be held without a break: with a delay of 10, sitting up
                            // after 4 readings puts the count back to 10.
                            if (doneWithSlouchTest) // good after going bad
                            {
                                dismissHint();
                                tvFooter.setText(getString(R.string.str_delay_felt_right));
                                tvFooter.setTextColor(Color.BLACK);
                                btnSetThisAsMyDelay.setVisibility(View.VISIBLE);
                                tvChoose.setVisibility(View.VISIBLE);
                            }
                            else // good without going bad
                            {
                                secondsRemaining = delayInSeconds;
                                tv1.setText(getString(R.string.str_slouch_to_try));
                                setTimerInSecs(secondsRemaining, false);
                            }
                        }else if(postureDetection == LKSensor.LKRealTimePostureState.FORWARD){
                            // Forward and back readings differ only in the image shown: at zero
                            // they complete the trial, otherwise they count down one step.
                            if (secondsRemaining == 0)
                                slouchTestComplete();
                            else
                                keepSlouching(SLOUCH_FORWARD_IMAGE_ID);
                        }else if(postureDetection == LKSensor.LKRealTimePostureState.BACK){
                            if (secondsRemaining == 0)
                                slouchTestComplete();
                            else
                                keepSlouching(SLOUCH_BACK_IMAGE_ID);
                        }

                    }
                });
            }
        };
        try
        {
            if(LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor() != null)
                LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor().setRealTimePostureDetectionDelegate(postureHandler);
        }
        catch (LKSensorException e)
        {
            UILog.error("UI", e.getMessage());
        }
    }

    private void unregisterPostureHandler()
    {
        try
        {
            LKSensor sensor = LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor();
            if (sensor != null) {
                sensor.setRealTimePostureDetectionDelegate(null);
            }
        }
        catch (LKSensorException e)
        {
            UILog.error("UI", e.getMessage());
        }
    }

    private void slouchTestComplete() {
        // Only the first completion of a trial changes the footer text, buzzes and starts the hint
        // timer; later slouch readings at zero just reapply the colour and hide the prompt.
        if (!doneWithSlouchTest) {
            tvFooter.setText(getString(R.string.str_get_back));
            buzz();
            startCountDownForHint();
        }
        doneWithSlouchTest = true;
        tvFooter.setTextColor(Color.BLACK);
        tv1.setVisibility(View.INVISIBLE);
    }

    private void keepSlouching(int id){
        // id is 1 or 2 here, selecting the forward or back image.
        Drawable image = ContextCompat.getDrawable(parentActivity.getApplicationContext(), imageResId[id]);
        ivSlouch.setImageDrawable(image);

        tv1.setText(getString(R.string.str_keep_slouching));

        // When the count goes from 1 to 0, setTimerInSecs draws nothing, so the footer keeps
        // "00:01" in red until the next slouch reading completes the trial.
        secondsRemaining--;
        setTimerInSecs(secondsRemaining, true);
    }

    // 3 formats:
    //   display minutes and seconds        (i.e. 1:30) (if sec > 60)
    //   display only seconds               (i.e. 00:58)
    //   display only minutes + ":00"      (i.e. 1:00) (if sec == 60)
    private void setTimerInSecs(int sec, boolean inCountDown) {
        // Zero leaves both colour and text as they were. Examples: 90 gives "1:30", 65 gives
        // "1:05" through the padding branch, 60 gives "1:00", 58 gives "00:58" and 7 gives
        // "00:07"; minutes are never padded.
        if (sec != 0)
        {
            if (inCountDown)
                tvFooter.setTextColor(Color.RED);
            else
                tvFooter.setTextColor(Color.BLACK);

            if (sec > 60) {
                if (sec % 60 < 10) {
                    tvFooter.setText(sec / 60 + ":0" + sec % 60);
                }
                else {
                    tvFooter.setText(sec / 60 + ":" + sec % 60);
                }
            } else if (sec == 60) {
                tvFooter.setText(sec / 60 + ":00");
            } else if (sec < 10) {
                tvFooter.setText("00:0" + sec);
            } else {
                tvFooter.setText("00:" + sec);
            }
        }
    }

    /**
     * Buzzes the connected sensor, if any; failures are only logged.
     */
    private void buzz() {
        try
        {
            if(LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor() != null)
                LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor().buzz();
        }
        catch (LKSensorException e)
        {
            UILog.error("UI", e.getMessage());
        }

    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        // Registers the posture handler only when the page is shown while resumed; hiding the page
        // does not unregister it.
        if (visible && isFragmentRunning) {
            tryYourDelay();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host must implement the listener, or a RuntimeException is thrown; the cast below
        // also requires it to be an OnboardingActivity.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        parentActivity = (OnboardingActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void startCountDownForHint() {
        // Cancelling first keeps only one timer pending, so completing again pushes the hint back
        // a full five seconds instead of stacking dialogs.
        if(countDown != null) {
            countDown.cancel();
        }
        // Tick interval equals the total, so the single interval of 5000 ms matters only through
        // onFinish.
        countDown = new CountDownTimer(5000, 5000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // The dialog is shown only if the page is still resumed, and it is stored so that
                // dismissHint can close it.
                if(isFragmentRunning) {
                    hintDialog = CustomAlertDialogBuilder.createDialogWithOneButton(mContext, getString(R.string.str_hint), getString(R.string.str_try_getting_back), getString(R.string.str_OK));

                    Button dialogButtonOK = (Button) hintDialog.findViewById(R.id.dialogButtonOK);
                    dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hintDialog.dismiss();
                        }

                    });
                    hintDialog.show();
                }
            }
        }.start();
    }

    /**
     * Either the timer or the dialog may never have been created, hence the null checks.
     */
    public void dismissHint() {
        if(countDown != null) {
            countDown.cancel();
        }
        if (hintDialog != null)
            hintDialog.dismiss();
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String fragmentName, int delay);

        void onChooseDifferentDelay();
    }

}
