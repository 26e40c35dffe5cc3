/*
 * Plays a looping video while a firmware update runs and moves the arc of the activity's
 * FwUpdateActivityView toward the sensor's transfer progress. startAnimation takes one of two
 * paths. If no firmware transfer task is started on the connected sensor's device, it sweeps the
 * arc to 360 degrees over two seconds and then reports completion. Otherwise it animates to the
 * current fraction and starts a one-thread timer that re-reads progress on the UI thread every
 * ANIMATION_INTERVAL seconds until the transfer stops. finishArcProgress switches to the finishing
 * spinner. isViewActive, set in onCreateView and cleared in onDestroyView, is checked before
 * posting each UI-thread runnable and again inside it.
 */
package com.zenvarix.lumolift.screen.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenvarix.devicelibrary.LBDevice;
import com.zenvarix.devicelibrary.LBFirmwareUpdateTransferTask;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumokit.util.LKUtil;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.SensorMgrDelegate;
import com.zenvarix.lumolift.common.UILog;
import com.zenvarix.lumolift.screen.firmwareupdate.FwUpdateActivityView;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FirmwareUpdateFragment extends Fragment
{
	/**
	 * Used as seconds twice: the gap between progress polls while transferring, and the length of
	 * each arc animation (1000 * 5 = 5000 ms), so one animation roughly spans the wait until the
	 * next reading.
	 */
	public static final int ANIMATION_INTERVAL = 5;
	
	private VideoView video_view;
	private TextView fwupdate_label_footer;
	private ProgressBar progressBar;
	private TextView progress_label;

	private OnFragmentInteractionListener mListener;
	
	/**
	 * Volatile because progressUpdater reads it on the timer thread as well as on the UI thread.
	 */
	private volatile boolean isViewActive = false;

	// animates visible progress arc to match actual progress.
	private ObjectAnimator progressAnimator = null;
	// timer will be used to periodically update the progress indicator, if required.
	private ScheduledThreadPoolExecutor progressArcTimer = null;
	/**
	 * A one-shot scheduled task, not a repeating one: updateProgress schedules it again after each
	 * poll while the transfer is still running.
	 */
	private Runnable progressUpdater = null;

	public FirmwareUpdateFragment()
	{		
	}

	public static FirmwareUpdateFragment newInstance()
	{
		return new FirmwareUpdateFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_firmware_update, container, false);
		init(v);
		setUpListeners();
		// Set only after init and setUpListeners, so callbacks that pass the check find the view
		// fields assigned.
		isViewActive = true;
		return v;
	}
	
	/**
	 * Assigns the four view fields that later methods use without null checks, and applies the two
	 * asset typefaces.
	 */
	void init(View v)
	{
		/* Create the Typeface from the given TTF asset */
		Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

		TextView title = (TextView) v.findViewById(R.id.fwupdate_title);
		title.setTypeface(gothamFont);

		// Label Header
		TextView fwupdate_label_header = (TextView) v.findViewById(R.id.fwupdate_label_header);
		fwupdate_label_header.setTypeface(robotoFont);

		// Video Player
		video_view = (VideoView) v.findViewById(R.id.video_view);

		// Label Footer
		fwupdate_label_footer = (TextView) v.findViewById(R.id.fwupdate_label_footer);
		fwupdate_label_footer.setTypeface(robotoFont);

		// Progress Bar
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

		// Progress Label
		progress_label = (TextView) v.findViewById(R.id.progress_label);
		progress_label.setTypeface(gothamFont);
	}

	void setUpListeners()
	{
		// Passing null removes the playback controls from the video.
		video_view.setMediaController(null);

		// We put the video file in the raw folder. This is the path to that folder
		Uri video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.fw_update_video);
		video_view.setVideoURI(video);
		
		video_view.setOnPreparedListener(
			new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					// Loop the video.
					mp.setLooping(true);
				}
			}
		);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// Cleared before the timer is shut down, so a runnable already posted to the UI thread
		// returns early instead of touching views.
		isViewActive = false;
		
		progressAnimator = null;
		// shutdown update timer if not yet down.
		if (progressArcTimer != null) {
			// shutdownNow cancels the pending progressUpdater. Nulling the fields lets a later
			// startAnimation build fresh ones.
			progressArcTimer.shutdownNow();
			progressArcTimer = null;
		}
		progressUpdater = null;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host activity must implement the listener; any other host fails at attach time.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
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

	@Override
	public void onPause()
	{
		super.onPause();
		
		// video_view stays null until onCreateView runs, so pause and start are guarded.
		if (video_view != null)
			video_view.pause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (video_view != null)
			video_view.start();
	}

	/**
	 * Returns true only when a sensor is connected and its device executor reports an
	 * LBFirmwareUpdateTransferTask as started. No sensor, or an LKSensorException, gives false,
	 * which startAnimation treats as "update finished".
	 */
	boolean isFirmwareUpdateTransferring()
	{
		boolean isFwUpdateTransferring = false;
		try {
			LKSensor sensor = LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor();
			if (sensor != null) {
				LBDevice device = sensor.getDevice();
				isFwUpdateTransferring =
						device.getExecutor().isStarted(LBFirmwareUpdateTransferTask.class);
			}
		} catch (LKSensorException e) {
			// NO-OP
		}
		
		return isFwUpdateTransferring;
	}

	public void startAnimation()
	{
		if (!isViewActive)
			return;
		
		video_view.start();

		final SensorMgrDelegate delegate = SensorMgrDelegate.getInstance();
		

		// Views and animators are handled on the UI thread. isViewActive is checked again because
		// the view can be destroyed between posting and running.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!isViewActive)
					return;
				synchronized(FirmwareUpdateFragment.this)
				{
					final FwUpdateActivityView view = (FwUpdateActivityView) getActivity().findViewById(R.id.update_activity_view);
					
					// "ArcProgress" maps to the view's setArcProgress/getArcProgress. With a
					// single value the animator takes the start from the getter, so the arc
					// continues from where it is.
					progressAnimator = ObjectAnimator.ofFloat(view, "ArcProgress", 0f);
					// Not transferring: full sweep, then onFirmwareUpdateComplete from the end
					// listener. Animator also calls onAnimationEnd when it is cancelled.
					if (!isFirmwareUpdateTransferring()) {
						progressAnimator.setFloatValues(360f);
						progressAnimator.addListener(new AnimatorListenerAdapter() {
							public void onAnimationEnd(Animator animation) {
								onFirmwareUpdateComplete();
							}
						});
					}
					else {
						double progress = delegate.getFwUpdateProgress();
						// Progress is a fraction, e.g. 0.25 gives 90 degrees.
						progressAnimator.setFloatValues((float)(360.0 * progress));
						// The first poll comes after 2 seconds, the same length as the initial
						// animation set below.
						progressArcTimer = new ScheduledThreadPoolExecutor(1);
						progressUpdater = new Runnable() {
							public void run() {
								if (!isViewActive)
									return;
								// The timer thread only hops to the UI thread. The view work runs
								// there under the fragment's monitor, like startAnimation.
								getActivity().runOnUiThread(new Runnable() {
									public void run()
									{
										if (!isViewActive)
											return;
										synchronized(FirmwareUpdateFragment.this) {
											updateProgress(delegate, view);
										}
									}
								});
							}
						};
						progressArcTimer.schedule(progressUpdater, 2, TimeUnit.SECONDS);
					}
					progressAnimator.setDuration(2000);  // 2sec animation duration
					progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
					progressAnimator.start();
				}				
			}

		});
	}

	/**
	 * Example: progress 0.437 gives the label "43%" (the cast truncates) and an arc target of
	 * about 157.3 degrees, animated from the arc's current angle over 5000 ms. When
	 * finishArcProgress has nulled progressAnimator, only the label changes and nothing is
	 * rescheduled, so polling stops.
	 */
	private void updateProgress(SensorMgrDelegate delegate, FwUpdateActivityView view)
	{
		double progress = delegate.getFwUpdateProgress();
		StringBuilder textToDisplay = new StringBuilder(String.valueOf ((int)(100.0 * progress)));
		textToDisplay.append("%");
		progress_label.setText(textToDisplay.toString());
		
		if (progressAnimator != null) {
			// Cancelling leaves the arc at its current angle, which getArcProgress then returns as
			// the new start, so the arc never jumps back.
			progressAnimator.cancel();
			
			float arcProgressStart = view.getArcProgress();
			float arcProgressEnd = (float)(360.0 * progress);
			UILog.debug("UI", LKUtil.format("startAnimation():updating animation  start=%f end=%f", arcProgressStart, arcProgressEnd));
	
			progressAnimator = ObjectAnimator.ofFloat(view, "ArcProgress", arcProgressStart, arcProgressEnd);
			progressAnimator.setDuration(1000 * ANIMATION_INTERVAL);
			progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			progressAnimator.start();
			
			if (isFirmwareUpdateTransferring()) {
				progressArcTimer.schedule(progressUpdater, ANIMATION_INTERVAL, TimeUnit.SECONDS);
			}
			else {
				// The transfer is over: the timer is stopped and both fields cleared, ending the
				// poll loop.
				progressArcTimer.shutdown();
				progressArcTimer = null;
				progressUpdater = null;
			}
		}
	}

	/**
	 * Freezes the arc where it is, then shows the spinner and the finishing footer text. Nulling
	 * progressAnimator also stops any later updateProgress from rescheduling.
	 */
	public void finishArcProgress()
	{
		if (!isViewActive)
			return;
	
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!isViewActive)
					return;
				synchronized(FirmwareUpdateFragment.this)
				{
					FwUpdateActivityView view = (FwUpdateActivityView) getActivity().findViewById(R.id.update_activity_view);
		
					// clean up our animation-related stuff.
					if (progressAnimator != null) {
						progressAnimator.cancel();
						progressAnimator = null;
					}
					// Clears any view Animation, which is separate from the property animator
					// cancelled above.
					view.clearAnimation();
		
					// show the spinner and the finishing label
					progressBar.setVisibility(View.VISIBLE); //Spinner animation
					fwupdate_label_footer.setText(getActivity().getString(R.string.str_adding_finishing_touches));
				}
			}

		});
	}

	/**
	 * Posts work to the UI thread that sends BSE_START to the connected sensor and redraws the
	 * view. Any exception, including one from a missing sensor, is only logged.
	 */
	public void onFirmwareUpdateComplete()
	{
		if (!isViewActive)
			return;

		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!isViewActive)
					return;
				FwUpdateActivityView view = (FwUpdateActivityView) getActivity().findViewById(R.id.update_activity_view);
				
				try {
					LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor().sendCommand(LKSensor.LKSensorMessageType.BSE_START, null);
				} catch (Exception e) {
					UILog.error("UI", "Unexpected error ", e.getMessage());
				}
				
				view.invalidate();
			}

		});

		// Runs on the calling thread right away, possibly before the posted runnable. mListener is
		// null after onDetach.
		mListener.onFragmentInteraction(FirmwareUpdateFragment.class.getName());
	}
	
	/**
	 * Null until onCreateView has run.
	 */
	public VideoView getVideoView() {
		return video_view;
	}

	/**
	 * The host receives this fragment's class name to identify which step finished.
	 */
	public interface OnFragmentInteractionListener
	{
		public void onFragmentInteraction(String fragment);
	}
}
