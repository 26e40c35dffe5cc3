package com.zenvarix.lumolift.screen.onboarding;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.zenvarix.lumokit.cloud.LKCloudMgr;
import com.zenvarix.lumokit.cloud.LKLoginResponse;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.custom.CustomAlertDialogBuilder;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * {@link LoginFragment} that allows user to login with registered email and password.
 * Uses Lumo Cloud API to authenticate the email and password.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach. The click handlers call it without a null check, so
     * they assume the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    private LinearLayout llLogin;
    private EditText mEmailText, mPasswordText;
    private CheckBox mShowPassword;
    private VideoView videoView;
    private TextView tvForgotPasswd;

    /**
     * Captured on each login tap so the asynchronous response handler reports the same credentials
     * that were sent.
     */
    private String loginUserName, loginPassword;

    // Onboarding progress of the user, passed along with the login result
    private String onboardingStatus;

    /**
     * Kept from onAttach because the cloud callback and the dialogs use it rather than
     * getActivity().
     */
    private Context mContext;

    // Much of the network related communication is handled by LKCloudMgr
    private static LKCloudMgr mCloudManager;

    /**
     * Root view from onCreateView.
     */
    private View rootView;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    public LoginFragment() {
 }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // Font assets are loaded from the activity's assets, so this needs the fragment to be
        // attached when the view is created.
        Typeface robotoFont=Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont=Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        Button loginButton= (Button)rootView.findViewById(R.id.loginBtn);
        loginButton.setOnClickListener(this);
        loginButton.setTypeface(gothamFont);

        mShowPassword = (CheckBox) rootView.findViewById(R.id.cbShowPwd);
        mShowPassword.setTypeface(robotoFont);

        mEmailText = (EditText) rootView.findViewById(R.id.emailText);
        mEmailText.setTypeface(robotoFont);
        mPasswordText = (EditText) rootView.findViewById(R.id.passwordText);
        mPasswordText.setTypeface(robotoFont);

        videoView = (VideoView)rootView.findViewById(R.id.videoView);

        tvForgotPasswd = (TextView) rootView.findViewById(R.id.tvForgotPasswd);
        tvForgotPasswd.setTypeface(robotoFont);

        llLogin = (LinearLayout) rootView.findViewById(R.id.llLogin);
        // This layout doubles as the loading overlay. It starts hidden and is shown only while a
        // login request is outstanding.
        llLogin.setVisibility(View.INVISIBLE);


        // Listeners and the video URI must be set up before start(), so the video is already bound
        // when playback begins.
        setupListeners();
        videoView.start();

        return rootView;
    }

    void setupListeners() {
        // A null controller keeps playback controls from appearing over the background video.
        videoView.setMediaController(null);
        // The URI points at a raw resource in this package, addressed by its R id.
        Uri video = Uri.parse("android.resource://" + getActivity().getPackageName()
                + "/" + R.raw.login_background_video);
        videoView.setVideoURI(video);

        videoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is turned on each time the player is prepared, so the background clip
                // repeats for as long as the screen is shown.
                mp.setLooping(true);
            }
        });
        // Masks the password at first, matching the unchecked state of the show-password box.
        mPasswordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        CheckBox.OnCheckedChangeListener checkListener = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // Both branches reset the whole input type, because setInputType replaces the
                // class and variation together. The checkbox label always names the action that
                // the next tap will perform.
                if (mShowPassword.isChecked()) {
                    mPasswordText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            mShowPassword.setText(getString(R.string.str_hide_password));

          } else {

                    mPasswordText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mShowPassword.setText(getString(R.string.str_show_password));
                }

                // Without this, after changing the input type the cursor is moved to position 0
                mPasswordText.setSelection(mPasswordText.length());

            }
        };
        mShowPassword.setOnCheckedChangeListener(checkListener);

        tvForgotPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever is in the email field, possibly empty, so the next screen can
                // prefill it.
                mListener.onResetPassword(mEmailText.getText().toString());
            }
        });

        // This helps us disable background touch actions while showing the loading spinner.
        llLogin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming every touch on the overlay stops taps from reaching the form
                // underneath while it is visible.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Values are read before the switch on the view id. Only the login button starts a
        // request.
        loginUserName = mEmailText.getText().toString();
        loginPassword = mPasswordText.getText().toString();
        // Defaults to "started". It is replaced only when a complete cloud profile carries its own
        // status.
        onboardingStatus = Common.OnboardingStatus.started.toString();

        switch (v.getId()) {
            case R.id.loginBtn: {
                // Each validator shows its own error dialog. A failed check keeps the overlay
                // hidden, and no request is sent.
                if (!isEmailValid(loginUserName)) {
                    llLogin.setVisibility(View.INVISIBLE);

                } else  if(!isPasswordValid(loginPassword)) {
                    llLogin.setVisibility(View.INVISIBLE);
                } else {
                    llLogin.setVisibility(View.VISIBLE);

                    // If the activity supplied no cloud manager, the tap shows the overlay but
                    // sends nothing.
                    if (mCloudManager != null) {
                        Timber.d("Logging in user " + loginUserName);

                        mCloudManager.loginUser(loginUserName, loginPassword, new LKCloudMgr.LKLoginResponseHandler() {
                            @Override
                            public void handle(LKLoginResponse loginResponse) {

                                // This handler may run off the UI thread; showDialog posts to the
                                // UI thread for that reason.
                                if (loginResponse.getStatus() == LKLoginResponse.Status.OK) {
                                    List<LKLoginResponse.Record> recordList = loginResponse.getRecords();
                                    // A successful login with no records is treated as a first
                                    // login, so the profile screens follow.
                                    if (recordList == null || recordList.size() == 0) {

                                        //first login
                                        llLogin.setVisibility(View.GONE);
                                        llLogin.setVisibility(View.INVISIBLE);
                                        if (mListener != null) {
                                            mListener.onLogin(LoginFragment.class.getName(), true, loginUserName, loginPassword, onboardingStatus);
                                        }
                                    } else {
                                        // Only the first record is used.
                                        LKLoginResponse.Record record = loginResponse.getRecords().get(0);

                                        // An empty birth date or gender counts as incomplete. A
                                        // null one does not, but a missing height or weight does.
                                        // Incomplete profiles are routed like a first login.
                                        if ((record.getBdate() != null && (record.getBdate().isEmpty() || record.getBdate().equals(""))) ||
                                                (record.getGender() != null && (record.getGender().isEmpty() || record.getGender().equals("")))||
                                                (record.getHeight() == null || record.getWeight() == null)) {

                                            if (mListener != null) {
                                                mListener.onLogin(LoginFragment.class.getName(), true, loginUserName, loginPassword, onboardingStatus);
                                            }
                                        } else {

                                            //save info from LumoCloud
                                            Common.saveStringToSharedPreferences(mContext, "FIRST_NAME", record.getFname());
                                            Common.saveStringToSharedPreferences(mContext, "LAST_NAME", record.getLname());
                                            Common.saveStringToSharedPreferences(mContext, "GENDER", record.getGender());
                                            // The cloud keeps the height in centimetres, as the SDK reads it.
                                            Common.saveDoubleToSharedPreferences(mContext, "HEIGHT_IN_CMS", record.getHeight().doubleValue());
                                            Common.saveDoubleToSharedPreferences(mContext, "WEIGHT_IN_KGS", record.getWeight().doubleValue());

                                            //save birth date from LumoCloud
                                            Common.saveStringToSharedPreferences(mContext, "BDATE", record.getBdate());

                                            // Take the onboarding status from the record if it has one
                                            JsonObject jsonData = record.getJson_data();
                                            // The record's JSON data must be non-null here. A
                                            // missing key leaves the default "started" status.
                                            if (jsonData.has("onboardingStatus")) {
                                                onboardingStatus = jsonData.get("onboardingStatus").getAsString();
                                            }

                                            if (mListener != null) {
                                                // firstLogin is false only on this path, where the
                                                // whole profile has been saved locally.
                                                mListener.onLogin(LoginFragment.class.getName(), false, loginUserName, loginPassword, onboardingStatus);
                                            }

                                        }
                                    }


                                } else if (loginResponse.getStatus() == LKLoginResponse.Status.BAD_LOGIN) {
                                    // Every failure status hides the overlay so the form accepts
                                    // input again, then shows a one-button error dialog, unless
                                    // the user has left the screen and the fragment is detached.
                                    llLogin.setVisibility(View.INVISIBLE);

                                    if (getActivity() != null) showDialog(mContext, getString(R.string.str_AlertError), getString(R.string.str_Invalid_login), getString(R.string.str_OK));

                                    Timber.e("Login failed with status code  " + LKLoginResponse.Status.BAD_LOGIN);
                                } else if (loginResponse.getStatus() == LKLoginResponse.Status.NETWORK_ERROR) {
                                    llLogin.setVisibility(View.INVISIBLE);

                                    if (getActivity() != null) showDialog(mContext, getString(R.string.str_AlertError), getString(R.string.str_Network_error), getString(R.string.str_OK));

                                    Timber.e("Login failed with status code  " + LKLoginResponse.Status.NETWORK_ERROR);
                                } else {
                                    llLogin.setVisibility(View.INVISIBLE);

                                    if (getActivity() != null) showDialog(mContext, getString(R.string.str_AlertError), getString(R.string.str_Generic_error), getString(R.string.str_OK));

                                    Timber.e("Login failed");
                                }
                            }

                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(videoView != null){ videoView.pause(); }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(videoView != null){ videoView.start(); }
    }

    /**
     * Posts to the UI thread so it is callable from the network response handler. It needs an
     * attached activity when called.
     */
    private void showDialog(final Context context, final String dialogTitle, final String dialogMessage, final String dialogPositiveButton) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = CustomAlertDialogBuilder.createDialogWithOneButton(context, dialogTitle, dialogMessage, dialogPositiveButton);

                // Relies on the custom dialog layout containing a button with the dialogButtonOK
                // id.
                Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);

                dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Email Address validation
     * @param email View text in email address text field
     * @return true if all the validation conditions are satisfied, else false
     *
     */
    public boolean isEmailValid(String email) {

        boolean isValid = false;

        // A blank field gets its own message before the pattern check.
        if (email.length() == 0) {
            showDialog(mContext, getString(R.string.str_AlertError), getString(R.string.str_The_email_field_is_blank), getString(R.string.str_OK));
        }else if (!verifyEmailPattern(email)) {
            showDialog(mContext, getString(R.string.str_AlertError), getString(R.string.str_Please_enter_a_valid_email_address), getString(R.string.str_OK));
        }else {
            isValid = true;
        }

        return isValid;
    }
    /**
     * Matches the given string email pattern
     *
     * @param email String value of the text field
     * @return true if the string has exactly one '@', no spaces and matches the email pattern
     */
    private boolean verifyEmailPattern(final String email) {

        boolean isValid = false;

        if (email.length() - email.replaceAll("@", "").length() == 1 && !email.contains(" ")) {
            Pattern p = Pattern.compile(".+@.+\\..+");
            Matcher m = p.matcher(email);
            isValid = m.matches();

        }

        return isValid;
    }

    /**
     * Only emptiness is checked here. Any non-empty password goes to the server.
     */
    private boolean isPasswordValid(String password) {
        boolean isValid = true;
        if (password.length() == 0) {
            isValid = false;
            showDialog(mContext, getString(R.string.str_AlertError), getString(R.string.str_The_password_field_is_blank), getString(R.string.str_OK));
        }
        return isValid;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host activity must implement the listener. Otherwise attaching fails immediately.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // The cloud manager is stored in a static field, so it is shared across instances and kept
        // from the last attach to an OnboardingActivity.
        if(context instanceof OnboardingActivity) {
            OnboardingActivity parentActivity = (OnboardingActivity) context;
            mCloudManager = parentActivity.getCloudManager();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detach, a late login callback skips onLogin because of the null checks there, and
        // its error dialogs because getActivity() is null.
        mListener = null;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    /**
     * Exposes the overlay layout so the host can control the loading state.
     */
    public LinearLayout getLinearLayoutForSpinner() { return llLogin; }

    public interface OnFragmentInteractionListener {
        /**
         * Notify the calling activity that the login finished and it needs to transition
         * to the next state.  If firstLogin is true the user is expected to fill in the fields.
         *
         * @param source        Fragment class name - primarily used by the activity to validate/test transitions
         * @param firstLogin    True if the user's profile data still has to be entered
         * @param userEmail     The user's email address
         * @param userPassword  The user's password
         * @param onboardingStatus The user's onboarding status.
         */
        void onLogin(String source, boolean firstLogin, String userEmail, String userPassword, String onboardingStatus);

        void onResetPassword(String email);

    }
}
