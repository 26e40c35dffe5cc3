/*
 * Runs the device-connection screen, which moves through three stages set by the public methods:
 * init for searching, startConnecting for connecting and linked for connected. Each stage swaps
 * the looping video, the button text and the progress bar and helper text visibility. onAttach
 * casts the host to a concrete activity type based on which_activity in the SensorMgrDelegate
 * singleton, and every view change is posted through runOnUiThread on that activity.
 * isFragmentRunning is set by onResume and cleared by the pause, stop and destroy callbacks, and
 * it gates linked, which notifies the listener with this class's name after a 2.5 second delay on
 * a background thread. isButtonStateConnecting and isDeviceConnected let callers ask which stage
 * the screen is in.
 */
package com.zenvarix.lumolift.screen.onboarding;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.SensorMgrDelegate;
import com.zenvarix.lumolift.common.UILog;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.DeviceConnectActivity;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ConnectYourLumoLiftFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ConnectYourLumoLiftFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class ConnectYourLumoLiftFragment extends Fragment {

    /**
     * Set only when which_activity is ONBOARDING or DEVICECONNECT; while it is null, init,
     * startConnecting, linked, onPause and onResume change no views.
     */
    private Activity currentActivity;

    private OnFragmentInteractionListener mListener;

    private SensorMgrDelegate sensorMgrDelegate;

    private ProgressBar progressBar;

    private TextView textView2;

    private TextView textView3;

    /**
     * True from onResume until the next onPause, onStop or onDestroy; linked does nothing while it
     * is false.
     */
    private boolean isFragmentRunning;

    /**
     * Cleared by init and startConnecting, and set by linked only when the fragment is running.
     */
    private boolean deviceConnected;

    private VideoView video_view;

    private Button btnConnecting;

    public ConnectYourLumoLiftFragment() {
        // Required empty public constructor
    }

    /**
     *
     * This method is used to initialize a new instance of ConnectYourLumoLiftFragment Class
     * @return A new instance of fragment ConnectYourLumoLiftFragment.
     */
    public static ConnectYourLumoLiftFragment newInstance() {
        return new ConnectYourLumoLiftFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_connect_your_lumo_lift, container, false);

        // The stage methods use the fields looked up here, so they depend on onCreateView having
        // run first.
        initializeView(v);

        return v;
    }

    private void initializeView(View v) {
        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        TextView title = (TextView)v.findViewById(R.id.textView1);
        title.setTypeface(gothamFont);

        textView2 = (TextView)v.findViewById(R.id.textView2);
        textView2.setTypeface(robotoFont);

        textView3 = (TextView)v.findViewById(R.id.textView3);
        textView3.setTypeface(robotoFont);

        btnConnecting = (Button)v.findViewById(R.id.btnConnecting);
        // Set default typface to button
        btnConnecting.setTypeface(gothamFont);
        // Fixes the button text at 22 density-independent pixels, overriding whatever size the
        // layout sets.
        btnConnecting.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);

        video_view = (VideoView)v.findViewById(R.id.video_view);
        progressBar = (ProgressBar)v.findViewById(R.id.progressBar);

    }

    /**
     * Resets to the searching stage: it clears the connected flag, starts playback, shows the
     * progress bar, shows the searching text and loads the searching video on a loop.
     */
    public void init() {
        deviceConnected = false;
        if (currentActivity != null) {
            // Posting the changes to the UI thread keeps view access on the main thread, whichever
            // thread calls init.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Start the video view
                    video_view.start();
                    // Set default progress bar visibility to visible
                    progressBar.setVisibility(View.VISIBLE);
                    // set default button text to button
                    btnConnecting.setText(getString(R.string.str_searching_your_lift));
                    // set default video link to videoview
                    video_view.setMediaController(null);
                    Uri video = Uri.parse("android.resource://"
                            + getActivity().getPackageName() + "/"
                            + R.raw.searc_your_lumo_lift);

                    video_view.setVideoURI(video);

                    // Looping can only be set on the MediaPlayer once it is prepared, because that
                    // is when the player is passed in.
                    video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(true);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The singleton's which_activity is read below to choose the cast for currentActivity.
        sensorMgrDelegate = SensorMgrDelegate.getInstance();

        // check if context instanceof fragmentinteractionListener is correct
        // and setup the listener to interact with onboarding activity,
        // or interact with device connect activity for further actions
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // If which_activity names neither activity, currentActivity keeps its previous value,
        // which is null on the first attach.
        if (sensorMgrDelegate.which_activity == SensorMgrDelegate.WHICH_ACTIVITY.ONBOARDING) {
            currentActivity = (OnboardingActivity)context;
        } else if (sensorMgrDelegate.which_activity == SensorMgrDelegate.WHICH_ACTIVITY.DEVICECONNECT) {
            currentActivity = (DeviceConnectActivity)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag here makes any later call to linked a no-op until the fragment
        // resumes.
        isFragmentRunning = false;

        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // video_view is null until onCreateView has run, so the check guards against a
                    // pause that comes before the view exists.
                    if (video_view != null) {
                        video_view.pause();
                    }
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isFragmentRunning = false;
    }

    @Override
    public void onDestroy() {
        isFragmentRunning = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the flag again lets linked act once the fragment is back in the foreground.
        isFragmentRunning = true;

        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (video_view != null) {
                        video_view.start();
                    }
                }
            });
        }
    }

    /**
     * Switches to the connecting stage: it hides the progress bar and both helper texts, centres
     * the button text and loads the connecting video on a loop. The new button text is what
     * isButtonStateConnecting then matches.
     */
    public void startConnecting() {
        deviceConnected = false;

        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnConnecting.setText(getString(R.string.str_connecting_your_lift));
                    progressBar.setVisibility(View.INVISIBLE);
                    btnConnecting.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    textView2.setVisibility(View.INVISIBLE);
                    textView3.setVisibility(View.INVISIBLE);

                    video_view.setMediaController(null);
                    Uri video = Uri.parse("android.resource://"
                            + getActivity().getPackageName() + "/"
                            + R.raw.connecting_your_lift_video);
                    video_view.setVideoURI(video);

                    video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(true);
                        }
                    });
                }
            });
        }
    }

    /**
     * Switches to the connected stage and then notifies the listener. The whole call is dropped
     * while the fragment is paused, so deviceConnected stays false in that case.
     */
    public void linked() {
        if (isFragmentRunning) {
            deviceConnected = true;
            if (currentActivity != null) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is checked again on the UI thread because the fragment may
                        // pause between posting the Runnable and the Runnable running.
                        if (isFragmentRunning) {
                            btnConnecting.setText(getString(R.string.str_connected_your_lift));
                            progressBar.setVisibility(View.INVISIBLE);
                            video_view.setMediaController(null);
                            Uri video = Uri.parse("android.resource://"
                                    + getActivity().getPackageName() + "/"
                                    + R.raw.connected_your_lift_video);
                            video_view.setVideoURI(video);

                            video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    // Unlike the searching and connecting clips, the connected
                                    // video plays once and stops.
                                    mp.setLooping(false);
                                }
                            });
                        }
                    }
                });
            }

            // Notify the listener after a short delay so the connected state is shown first
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // wait requires holding the monitor of the object it is called on, here
                        // the thread itself, so the synchronized block allows a plain 2500 ms
                        // pause.
                        synchronized (this) {
                            wait(2500);

                            // mListener is cleared in onDetach, so a detach during the delay skips
                            // the notification. It is read once, as the main thread may clear it.
                            OnFragmentInteractionListener listener = mListener;
                            if (listener != null) {
                                // The callback runs on this background thread, not the UI thread,
                                // so the listener must post any UI work itself.
                                listener.onFragmentInteraction(ConnectYourLumoLiftFragment.class.getName());
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early; the notification is skipped and only
                        // the message is logged.
                        UILog.error("UI", e.getMessage());
                    }
                }
            };

            thread.start();
        }
    }

    /**
     * Works out the stage from the button text. For example, after startConnecting the text equals
     * str_connecting_your_lift and this returns true; after init it shows the searching text and
     * returns false. It also returns false before onCreateView.
     */
    public boolean isButtonStateConnecting() {
        return btnConnecting != null && (btnConnecting.getText().toString().equals(getString(R.string.str_connecting_your_lift)) || btnConnecting.getText().toString().equals(getString(R.string.str_connected_your_lift)));
    }

    /**
     * True only after linked ran while the fragment was resumed, and false again after the next
     * init or startConnecting.
     */
    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String className);
    }
}
