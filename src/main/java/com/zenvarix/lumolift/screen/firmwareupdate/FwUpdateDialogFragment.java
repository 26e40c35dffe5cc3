package com.zenvarix.lumolift.screen.firmwareupdate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.SensorMgrDelegate;
import com.zenvarix.lumolift.common.UILog;

public class FwUpdateDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private enum DialogState {
        IN_PROGRESS,
        DONE,
        INACTIVE
    }
    private View form = null;
    private Button okButton;
    private Button cancelButton;

    /**
     * Volatile because animator callbacks and onSuccess callers read it from other threads.
     * Besides the enum values it can be null, meaning shown but not started.
     */
    private volatile DialogState state = DialogState.INACTIVE;
    private ObjectAnimator animator;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        form = getActivity().getLayoutInflater().inflate(R.layout.fragment_fw_update_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setView(form)
                .setPositiveButton(getString(R.string.str_OK), this)
                .setTitle(getString(R.string.str_New_Software_Update))
                .setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(state == DialogState.INACTIVE) {
                            // do nothing, cancel this alert
                        }
                    }
                }).create();
    }

    /**
     * Replaces the OK button's click handling so that pressing it starts the update
     * instead of closing the dialog right away.
     */
    @Override
    public void onStart() {
        super.onStart();
        // null marks a shown dialog whose update has not started yet; a dialog started again
        // after a stop keeps its update's state
        if(state == DialogState.INACTIVE) {
            state = null;
        }

        AlertDialog dialog = (AlertDialog)getDialog();
        if(dialog != null) {
            okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Overriding the button listener after the dialog is shown keeps AlertDialog from
            // dismissing automatically when OK is pressed.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FwUpdateDialogFragment.this.onClickOk();
                }
            });
            cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every pending runnable and animator callback checks for INACTIVE and stops, so no view
        // is touched after the dialog is gone. A stopped dialog keeps its state, so an update
        // goes on, and its success is shown, while the app is in the background.
        state = DialogState.INACTIVE;
    }

    /**
     * Required by OnClickListener; the OK button's handling is replaced in onStart().
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        UILog.debug("UI", "onClick()");
    }

    /**
     * First press commits the transferred firmware and runs the staged progress until the sensor
     * is back (onSuccess); once state is DONE the same button dismisses the dialog.
     */
    public void onClickOk() {
        if(state == DialogState.DONE) {
            this.dismiss();
        } else {
            SensorMgrDelegate.getInstance().commitFirmwareUpdate();
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the dialog may have been closed in the meantime
                    if(state == DialogState.INACTIVE) {
                        return;
                    }

                    cancelButton.setVisibility(View.GONE);

                    final FwUpdateProgressBar progressBar = (FwUpdateProgressBar) form.findViewById(R.id.progress_bar);
                    final TextView label = (TextView) form.findViewById(R.id.dialog_detail);
                    label.setText(getString(R.string.str_Installing_new_software));

                    state = DialogState.IN_PROGRESS;
                    okButton.setVisibility(View.INVISIBLE);

                    // Stage one fills 0 to 0.4 over 10 s; the bar's setProgress is found by
                    // reflection from the property name "Progress".
                    animator = ObjectAnimator.ofFloat(progressBar, "Progress", 0.0f, 0.4f);
                    animator.setDuration(10000);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (state != DialogState.IN_PROGRESS) {
                                return;
                            }

                            // Posted back to the UI thread, and state is checked again because it
                            // may change before the runnable runs.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(state != DialogState.IN_PROGRESS) {
                                        return;
                                    }

                                    label.setText(getString(R.string.str_Restaring_your_sensor));

                                    // Stage two fills 0.4 to 0.99 over 25 s, stopping short of 1.0
                                    // so the success colour only appears through onSuccess.
                                    animator = ObjectAnimator.ofFloat(progressBar, "Progress", 0.4f, 0.99f);
                                    animator.setDuration(25000);
                                    animator.setInterpolator(new LinearInterpolator());
                                    animator.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);

                                            if(state != DialogState.IN_PROGRESS) {
                                                return;
                                            }
                                            // Reaching the end of stage two without an onSuccess
                                            // call is logged as a timeout but still shown as
                                            // success.
                                            UILog.error("UI", "restart after firmware update timed out");
                                            FwUpdateDialogFragment.this.onSuccess();
                                        }
                                    });
                                    animator.start();
                                }
                            });
                        }
                    });
                    animator.start();
                }
            });
        }
    }

    /**
     * May be called from any thread; ignored unless an update is in progress, so repeated or early
     * calls do nothing.
     */
    public synchronized void onSuccess() {
        if(state != DialogState.IN_PROGRESS) {
            return;
        }

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // closed meanwhile, or already DONE through an earlier call: calls from other
                // threads may both be waiting here
                if(state != DialogState.IN_PROGRESS) {
                    return;
                }

                final FwUpdateProgressBar progressBar = (FwUpdateProgressBar) form.findViewById(R.id.progress_bar);

                // DONE before the running stage is cancelled, so that its state checks keep it
                // from going on to the next stage or calling onSuccess again.
                state = DialogState.DONE;
                if(animator != null) {
                    animator.cancel();
                }
                // Animates from the current value, so the bar never jumps backwards, to 1.0 over 2
                // s.
                animator = ObjectAnimator.ofFloat(progressBar, "Progress", progressBar.getProgress(), 1.0f);
                animator.setDuration(2000);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if(state != DialogState.INACTIVE) {
                            // OK stays hidden until the bar is full, then reappears labelled DONE
                            // to dismiss.
                            okButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
                animator.start();

                final TextView label = (TextView) form.findViewById(R.id.dialog_detail);
                label.setText(getString(R.string.str_Success_and_complete));
                okButton.setText(getString(R.string.str_DONE));
            }
        });
    }
}
