/*
 * Collects a first name, last name, email, password and terms acceptance, checks them, and creates
 * a cloud account only when the email is not yet registered. onAttach must run first: it takes the
 * host activity as listener and, from OnboardingActivity, the shared cloud manager. onCreateView
 * binds the views and starts the looping background video. A sign-up click runs the validators in
 * a fixed order, and each one shows its own error dialog on failure. A login attempt with the same
 * credentials then decides between reporting an existing account and calling registerUser, whose
 * success hands all four values to the host.
 */
package com.zenvarix.lumolift.screen.onboarding;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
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

import com.zenvarix.lumokit.cloud.LKCloudMgr;
import com.zenvarix.lumokit.cloud.LKLoginResponse;
import com.zenvarix.lumokit.cloud.LKOwnSensorResponse;
import com.zenvarix.lumokit.cloud.LKRegistrationResponse;
import com.zenvarix.lumokit.core.LKCommonConstants;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.custom.CustomAlertDialogBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * This fragment is used for Signup.
 * Activities that use this fragment must implement
 * the {@link SignupFragment.OnFragmentInteractionListener} interface

 */
public class SignupFragment extends Fragment implements View.OnClickListener{

    /**
     * Host activity, set in onAttach and cleared in onDetach; the registration callback checks it
     * for null because the reply can arrive after detach.
     */
    private OnFragmentInteractionListener mListener;

    private EditText firstName;
    private EditText lastName;
    public EditText emailText;
    public EditText passwordText;
    private VideoView videoView;
    private CheckBox termsCheckBox;
    private TextView text1, text2;
    /**
     * Overlay that is made visible while the cloud requests run. Its touch listener consumes every
     * touch, so the form behind it cannot be used until it is hidden again.
     */
    private LinearLayout llSignUp;
    private Button signUpButton;
    /**
     * Static, so every instance shares the manager last taken from an OnboardingActivity. It stays
     * null if no OnboardingActivity host was ever attached, and onClick then sends no request.
     */
    private static LKCloudMgr mCloudManager;
    /**
     * Attached context kept for building dialogs, including from cloud callbacks that run after
     * detach.
     */
    private Context context;
    private CheckBox showPassword;

    public SignupFragment() {
        // Required empty public constructor
    }

    public static SignupFragment newInstance() {
        return new SignupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_signup, container, false);

        // init must run before setupListeners, because setupListeners uses the view fields that
        // init assigns.
        init(v);

        setupListeners();

        videoView.start();

        return v;
    }

    void init(View v) {

        Typeface robotoFont = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getActivity().getAssets(), "GothamCondSSm-Book.otf");

        firstName = (EditText) v.findViewById(R.id.firstNameText);
        firstName.setTypeface(robotoFont);

        lastName = (EditText) v.findViewById(R.id.lastNameText);
        lastName.setTypeface(robotoFont);

        emailText = (EditText) v.findViewById(R.id.emailText);
        emailText.setTypeface(robotoFont);

        passwordText = (EditText) v.findViewById(R.id.passwordText);
        passwordText.setTypeface(robotoFont);

        termsCheckBox = (CheckBox) v.findViewById(R.id.checkBox);
        termsCheckBox.setTypeface(robotoFont);

        text1 = (TextView) v.findViewById(R.id.text1);
        text1.setTypeface(robotoFont);
        text1.setClickable(true);
        text1.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml together with LinkMovementMethod makes any links in the string resource
        // tappable inside the text.
        text1.setText(Html.fromHtml(getString(R.string.str_terms_of_service_checkbox)));

        text2 = (TextView) v.findViewById(R.id.text2);
        text2.setTypeface(robotoFont);
        text2.setClickable(true);
        text2.setMovementMethod(LinkMovementMethod.getInstance());
        text2.setText(Html.fromHtml(getString(R.string.str_privacy_policy_checkbox)));

        showPassword = (CheckBox) v.findViewById(R.id.cbShowPwd);
        showPassword.setTypeface(robotoFont);

        signUpButton = (Button) v.findViewById(R.id.signUpButton);
        signUpButton.setTypeface(gothamFont);

        videoView = (VideoView) v.findViewById(R.id.videoView);

        llSignUp = (LinearLayout) v.findViewById(R.id.llSignUp);
    }

    void setupListeners () {

        signUpButton.setOnClickListener(this);

        // A null controller means no playback controls appear over the background video.
        videoView.setMediaController(null);
        // Plays a packaged resource through the android.resource scheme, addressed by its R id.
        Uri video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.login_background_video);

        videoView.setVideoURI(video);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping can only be set on the MediaPlayer, which exists once the video is
                // prepared, so the loop is configured here rather than on the VideoView.
                mp.setLooping(true);
            }
        });

        // Starts the field masked, which matches the unchecked show-password box.
        passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // Reads the box state directly rather than using the isChecked argument; both give
                // the same value. The input type switches between the visible-password and the
                // password variation, and the box label switches with it.
                if (showPassword.isChecked()) {
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPassword.setText(getString(R.string.str_hide_password)); //change the text of the checkbox as well
                } else {
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPassword.setText(getString(R.string.str_show_password));
                }

                passwordText.setSelection(passwordText.length()); //move the cursor to the end of the text
            }
        };

        showPassword.setOnCheckedChangeListener(checkListener);

        llSignUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; //consume all touches so they don't reach the view behind it
            }
        });

    }

    /**
     * Implemented by the host activity, which receives the entered names, email and password after
     * a successful registration.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String firstName, String lastName, String onBoardingLoginEmail, String onBoardingPwd);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A host that does not implement the listener fails at attach time, before any view
        // exists.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // Only an OnboardingActivity supplies a cloud manager; other hosts leave the static field
        // unchanged.
        if (context instanceof OnboardingActivity) {
            OnboardingActivity parentActivity = (OnboardingActivity)context;
            mCloudManager = parentActivity.getCloudManager();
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

        // The null check covers a view that was never created; the video is paused here and
        // restarted on resume.
        if (videoView != null) videoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (videoView != null) videoView.start();
    }


    @Override
    public void onClick(View v) {

        final String fName = firstName.getText().toString();
        final String lName = lastName.getText().toString();
        final String loginEmail = emailText.getText().toString();
        final String loginPassword = passwordText.getText().toString();
        boolean tosChecked = termsCheckBox.isChecked();

        // The checks run in this order and stop at the first failure, so the user sees exactly one
        // error dialog per click. For example, an empty last name with a bad email shows only the
        // last-name dialog. Every failure keeps the overlay hidden.
        if(!isFirstNameGiven(fName)) {
            llSignUp.setVisibility(View.INVISIBLE);
        } else if(!isLastNameGiven(lName)) {
            llSignUp.setVisibility(View.INVISIBLE);
        } else if (!isEmailValid(loginEmail)){
            llSignUp.setVisibility(View.INVISIBLE);
        } else if (!isPasswordValid(loginPassword)) {
            llSignUp.setVisibility(View.INVISIBLE);
        } else if (!isTermsAndPrivacyChecked(tosChecked)){
            llSignUp.setVisibility(View.INVISIBLE);
        } else {

            // All checks passed, so the overlay is shown and blocks input while the requests are
            // in flight.
            llSignUp.setVisibility(View.VISIBLE);

            if (mCloudManager != null) {
                Timber.d("Signing up user " + loginEmail);

                // A login attempt is used to find out whether the account exists: if the
                // credentials log in, the email is already registered. Any other login status goes
                // on to registration.
                mCloudManager.loginUser(loginEmail, loginPassword, new LKCloudMgr.LKLoginResponseHandler() {
                    @Override
                    public void handle(LKLoginResponse loginResponse) {
                        // OK means the credentials log in, so an account already exists and
                        // sign-up stops with an error dialog.
                        if(loginResponse.getStatus() == LKLoginResponse.Status.OK){

                            llSignUp.setVisibility(View.INVISIBLE);
                            // No dialog once the user has left the screen: the fragment is then
                            // detached and has no activity.
                            if (getActivity() != null) showDialog(context, getString(R.string.str_AlertError), getString(R.string.str_account_already_exists), getString(R.string.str_OK));
                            Timber.e("Sign up failed, user already exists");
                        } else {

                            // Registers under the "lumolift" name and the LUMO_LIFT application
                            // id. The result arrives in the handler below.
                            mCloudManager.registerUser(loginEmail, loginPassword, "lumolift", new LKCloudMgr.LKRegisterUserResponseHandler() {
                                @Override
                                public void handle(LKRegistrationResponse response) {
                                    // Registration status is compared against
                                    // LKOwnSensorResponse.StatusCode values. Every non-OK branch
                                    // hides the overlay and reports the error in a dialog, unless the
                                    // user has left the screen (detached: no activity, no listener).
                                    if (response.getStatusCode() == LKOwnSensorResponse.StatusCode.OK) {
                                        llSignUp.setVisibility(View.GONE);
                                        llSignUp.setVisibility(View.INVISIBLE);
                                        // Success reports the four values to the host. The null
                                        // check skips this if the fragment has been detached.
                                        if (mListener != null) mListener.onFragmentInteraction(fName, lName, loginEmail, loginPassword);
                                        Timber.d("Sign up successful");
                                    } else if (response.getStatusCode() == LKOwnSensorResponse.StatusCode.SENSOR_ONWED_BY_OTHER_ERROR) {
                                        llSignUp.setVisibility(View.INVISIBLE);
                                        if (getActivity() != null) showDialog(context, getString(R.string.str_AlertError), getString(R.string.str_Sensor_owned_by_other), getString(R.string.str_OK));
                                        Timber.e("Sign up failed with status code " + LKOwnSensorResponse.StatusCode.SENSOR_ONWED_BY_OTHER_ERROR);
                                    } else if (response.getStatusCode() == LKOwnSensorResponse.StatusCode.WRONG_PASSWORD_ERROR) {
                                        llSignUp.setVisibility(View.INVISIBLE);
                                        if (getActivity() != null) showDialog(context, getString(R.string.str_AlertError), getString(R.string.str_account_already_exists), getString(R.string.str_OK));
                                        Timber.e("Sign up failed with status code " + LKOwnSensorResponse.StatusCode.WRONG_PASSWORD_ERROR);
                                    } else if (response.getStatusCode() == LKOwnSensorResponse.StatusCode.NETWORK_ERROR) {
                                        llSignUp.setVisibility(View.INVISIBLE);
                                        if (getActivity() != null) showDialog(context, getString(R.string.str_AlertError), getString(R.string.str_Network_error), getString(R.string.str_OK));
                                        Timber.e("Sign up failed with status code " + LKOwnSensorResponse.StatusCode.NETWORK_ERROR);
                                    } else {
                                        llSignUp.setVisibility(View.INVISIBLE);
                                        if (getActivity() != null) showDialog(context, getString(R.string.str_AlertError), getString(R.string.str_Generic_error), getString(R.string.str_OK));
                                        Timber.e("Sign up failed");
                                    }
                                }
                            }, LKCommonConstants.ApplicationId.LUMO_LIFT);

                        }

                    }
                });

            }
        }
    }

    /**
     * Posts the dialog onto the UI thread, so validators and network callbacks can both call it.
     * It calls getActivity() right away, which is why the cloud callbacks test for an attached
     * activity first.
     */
    private void showDialog(final Context context, final String dialogTitle, final String dialogMessage, final String dialogPositiveButton) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                final Dialog dialog = CustomAlertDialogBuilder.createDialogWithOneButton(context, dialogTitle, dialogMessage, dialogPositiveButton);

                // The custom layout provides a dialogButtonOK view; tapping it only dismisses the
                // dialog.
                Button dialogButtonOK = (Button)dialog.findViewById(R.id.dialogButtonOK);
                // if OK button is clicked, close the custom dialog
                dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close dialog
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * An empty email gets the blank-field dialog, a pattern failure gets the invalid-address
     * dialog, and only a passing email returns true.
     */
    public boolean isEmailValid(String email) {
        boolean isGoodEmail = false;

        if(email.length() == 0) {
            showDialog(context, getString(R.string.str_AlertError), getString(R.string.str_The_email_field_is_blank), getString(R.string.str_OK));
        } else if(!verifyEmailPattern(email)) {
            showDialog(context, getString(R.string.str_AlertError), getString(R.string.str_Please_enter_a_valid_email_address), getString(R.string.str_OK));
        }else{
            isGoodEmail = true;
        }
        return  isGoodEmail;
    }

    public VideoView getVideoView() {

        return videoView;
    }

    private boolean verifyEmailPattern (String text) {

        // check for single @ and no spaces

        if (text.length()- text.replaceAll("@", "").length() != 1 || text.contains(" ")) {
            return false;
        }

        // check for patterns xxxxxx@xxxxx.xxxx

        Pattern p = Pattern.compile(".+@.+\\..+");
        Matcher m = p.matcher(text);
        return m.matches();
    }

    /**
     * Empty and short passwords get separate dialogs. The minimum is 8 characters, so "abcdefg"
     * (7) is rejected and "abcdefgh" (8) is accepted.
     */
    private boolean isPasswordValid(String password) {

        boolean isValidPwd = false;

        if(password.length() == 0) {
            showDialog(context, getString(R.string.str_AlertError), getString(R.string.str_The_password_field_is_blank), getString(R.string.str_OK));
        } else if(password.length() < 8) {
            showDialog(context, getString(R.string.str_AlertError), getString(R.string.str_Password_length_issue), getString(R.string.str_OK));
        }else{
            isValidPwd = true;
        }
        return  isValidPwd;
    }

    /**
     * Returns false, after showing a dialog, when the name is empty. Returns true otherwise.
     */
    private boolean isFirstNameGiven(String firstName) {
        boolean isGiven = true;

        if(firstName.length() == 0) {
            showDialog(context, getString(R.string.str_AlertError), getString(R.string.str_first_name_empty), getString(R.string.str_OK));
            isGiven = false;
        }
        return isGiven;
    }

    /**
     * Has the same contract as isFirstNameGiven, applied to the last name.
     */
    private boolean isLastNameGiven(String lastName) {
        boolean isGiven = true;

        if(lastName.length() == 0) {
            showDialog(context, getString(R.string.str_AlertError), getString(R.string.str_last_name_empty), getString(R.string.str_OK));
            isGiven = false;
        }
        return isGiven;
    }

    /**
     * An unchecked terms box shows a dialog with its own title, not the generic error title used
     * by the other checks.
     */
    private boolean isTermsAndPrivacyChecked(boolean tosChecked) {
        boolean checked = true;

        if(tosChecked == false) {
            showDialog(context, getString(R.string.str_tos_error_title), getString(R.string.str_tos), getString(R.string.str_OK));
            checked = false;
        }
        return checked;
    }
}
