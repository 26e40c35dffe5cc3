/*
 * Runs a first-run flow as a pager of 22 fragments: sign-up or login, profile details, linking a
 * wearable sensor over Bluetooth, an optional firmware update, and posture and feedback-delay
 * setup, then hands off to LiftActivity. Each fragment reports back through one of the listener
 * callbacks, which save answers to shared preferences and move the non-swipeable pager by a fixed
 * offset. A static screen field holds the logical step, and the disconnect, Bluetooth and network
 * handlers read it to decide how to react. Sensor events arrive through the public on... methods
 * called by SensorMgrDelegate and drive sensor_state, several dialogs and two countdown timers.
 */
package com.zenvarix.lumolift.screen.onboarding;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarix.devicelibrary.LBFirmware;
import com.zenvarix.lumokit.cloud.LKCloudMgr;
import com.zenvarix.lumokit.cloud.LKResetPasswordResponse;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumokit.core.LKSensorMgr;
import com.zenvarix.lumokit.notifications.LKBroadcastEvent;
import com.zenvarix.lumokit.notifications.LKBroadcastReceiver;
import com.zenvarix.lumokit.notifications.LKNotificationMgr;
import com.zenvarix.lumokit.util.LKRunnableWithErrorLogging;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.AnalyticsHelper;
import com.zenvarix.lumolift.common.BTStateChangeBroadcastReceiver;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.common.NwStateChangeBroadcastReceiver;
import com.zenvarix.lumolift.common.SensorMgrDelegate;
import com.zenvarix.lumolift.common.UILog;
import com.zenvarix.lumolift.custom.CustomAlertDialogBuilder;
import com.zenvarix.lumolift.custom.CustomViewPager;
import com.zenvarix.lumolift.screen.home.LiftActivity;
import com.zenvarix.lumolift.screen.permissions.EnablePermissionsActivity;
import com.zenvarix.lumolift.screen.permissions.PermissionsSettingsActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements every fragment listener so that one activity owns all navigation. Pager index and
 * SCREEN.value always coincide, because initializePaging adds the fragments in the same order as
 * the enum constants, so code compares pager.getCurrentItem() with SCREEN values directly.
 */
public class OnboardingActivity extends AppCompatActivity implements PreOnboardingFragment.OnFragmentInteractionListener,
        LoginFragment.OnFragmentInteractionListener, SignupFragment.OnFragmentInteractionListener, WelcomeAnimationFragment.OnFragmentInteractionListener,
        GenderFragment.OnFragmentInteractionListener, BirthdayFragment.OnFragmentInteractionListener, HeightFragment.OnFragmentInteractionListener,
        WeightFragment.OnFragmentInteractionListener, WhatsInTheBoxFragment.OnFragmentInteractionListener, WakeUpYourLumoLiftFragment.OnFragmentInteractionListener,
        ConnectYourLumoLiftFragment.OnFragmentInteractionListener, FirmwareUpdateFragment.OnFragmentInteractionListener, MeetYourLumoLiftFragment.OnFragmentInteractionListener,
        PullApartFragment.OnFragmentInteractionListener, WearYourLumoLiftFragment.OnFragmentInteractionListener, DoubleCheckFragment.OnFragmentInteractionListener,
        HowLiftWorksFragment.OnFragmentInteractionListener, SetFeedbackDelayFragment.OnFragmentInteractionListener, TryItOutFragment.OnFragmentInteractionListener,
        DelaySetConfirmationFragment.OnFragmentInteractionListener, ResetTargetPostureFragment.OnFragmentInteractionListener

{

    /**
     * True from onResume until onStop. Every dialog that a callback, timer or receiver may try to
     * open checks it first, so nothing is shown while the activity is in the background. Marked
     * volatile so a write on one thread is seen by reads on any other.
     */
    private volatile boolean isActivityActive = false;
    private CustomViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Static, so it is shared across instances; each onCreate reassigns it from the LKLumoKitMgr
     * singleton.
     */
    private static LKCloudMgr cloudMgr;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Records why location permission was requested. True means a returning user whose onboarding
     * is already complete, so a grant finishes to LiftActivity. False means the in-flow request
     * from the box page, so a grant advances to the wake-up page.
     */
    private boolean requestPermissionsOnLoginAfterOBComplete = false;
    /**
     * Request code for EnablePermissionsActivity, matched in onActivityResult.
     */
    private final int REQUEST_CODE_ENABLE_PERMISSIONS = 10;

    private LoginFragment loginFragment;
    private WakeUpYourLumoLiftFragment wakeUpYourLumoLiftFragment;
    private HeightFragment heightFragment;
    private WeightFragment weightFragment;
    private PreOnboardingFragment startUpFragment;
    private GenderFragment genderFragment;
    private FirmwareUpdateFragment firmwareUpdateFragment;
    private PullApartFragment pullApartFragment;
    private ConnectYourLumoLiftFragment connectFragment;
    private TryItOutFragment tryItOutFragment;
    private WearYourLumoLiftFragment wearYourLumoLiftFragment;
    private SignupFragment signUpFragment;
    private TargetPostureFragment targetPostureFragment;
    private HowLiftWorksFragment howLiftWorksFragment;
    private DelaySetConfirmationFragment delaySetConfirmationFragment;
    /**
     * Link phase with the sensor. Connection callbacks write it, and the 30-second link timer, the
     * 60-second re-own timer and the 30-second post-update check all read it when they expire.
     */
    public SENSOR_STATE sensor_state;
    /**
     * INIT after a reset or failure, FOUND once the device is pressed, OWNED once ownership is
     * confirmed.
     */
    private PAGELINK_STATE pagelink_state;
    private Dialog resetBluetoothDialog, resettingBluetoothDialog;

    /**
     * Each constant's value is the pager index of its fragment, so code can jump with
     * setCurrentItem(SCREEN.X.value) and check relative moves by arithmetic. For example,
     * SCREEN_LOGIN (1) plus 7 lands on SCREEN_WHATS_IN_THE_BOX (8).
     */
    public enum SCREEN{
        SCREEN_START_UP(0),
        SCREEN_LOGIN(1),
        SCREEN_SIGN_UP(2),
        SCREEN_WELCOME_ANIMATION(3),
        SCREEN_GENDER(4),
        SCREEN_BDAY(5),
        SCREEN_HEIGHT(6),
        SCREEN_WEIGHT(7),
        SCREEN_WHATS_IN_THE_BOX(8),
        SCREEN_WAKE_UP_LIFT(9),
        SCREEN_CONNECT_LIFT(10),
        SCREEN_FW_UPDATE(11),
        SCREEN_MEET_YOUR_LUMO_LIFT(12),
        SCREEN_PULL_APART(13),
        SCREEN_WEAR_YOUR_LUMO_LIFT(14),
        SCREEN_DOUBLE_CHECK_LIFT(15),
        SCREEN_HOW_LIFT_WORKS(16),
        SCREEN_SET_TARGET_POSTURE(17),
        SCREEN_SET_FEEDBACK_DELAY(18),
        SCREEN_TRY_IT_OUT(19),
        SCREEN_DELAY_SET_CONFIRMATION(20),
        SCREEN_RESET_TARGET_POSTURE(21);

        public int value;

        SCREEN(int v){

            value = v;

        }
    }

    /**
     * Logical step of the flow. It is static and public, so it outlives this instance and other
     * classes can read it. It is set alongside each page change, but it does not always equal the
     * pager index: selecting the welcome page (3) already sets it to SCREEN_GENDER.
     */
    public static SCREEN screen;

    private enum PAGELINK_STATE{

        INIT,
        OWNED,
        FOUND

    }

    public enum  SENSOR_STATE{

        CONNECTED,
        DISCONNECTED,
        PRESSED,
        REOWNING,
        SCANNING,
        OWNED,
        LINK_AGAIN;

    }

    private LKLumoKitMgr lumoKitMgr;
    /**
     * Read by onSensorOwn: when true, the next ownership event only clears the flag and does not
     * mark the connect page as linked.
     */
    private boolean shouldWaitAutoReconnect = false;
    /**
     * Set when the sensor disconnects during a firmware update. The next onConnect clears it and
     * advances from the update page to the following one.
     */
    private boolean autoReconnectPostFwUpdate = false;
    /**
     * Single worker thread, used only for the delayed disconnect check after a firmware update.
     */
    private final ScheduledThreadPoolExecutor reconnectExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * Records whether the user came in through login, so Back on the wake-up page returns to login
     * (9 - 8 = 1) instead of the previous page.
     */
    private boolean onLogin = false;

    private Dialog resetProgressDialog;
    private ProgressBar resettingProgress;

    private BTReceiver bluetoothStateChangeReceiver;

    private NwStateChangeReceiver networkStateChangeReceiver;

    /**
     * isBLEReset becomes true once Bluetooth reports on, and from then on toggleBluetoothPopup
     * returns at once. userEnteredNewMetadata records that the profile pages were filled in this
     * session, which decides where Back from the box page goes.
     */
    private boolean isBLEReset = false, userEnteredNewMetadata = false;
    /**
     * Created in onDevicePress. It is cancelled on connect and on disconnect, so its link-failure
     * dialog appears only if neither happens within 30 seconds.
     */
    private CountDownTimer connectingCountDownTimer;
    SensorMgrDelegate sensorMgrDelegate;
    /**
     * Stops the calibration popup from showing twice while on the target posture page. It is reset
     * when the user backs off that page or closes the popup with the Back key.
     */
    private boolean calibrationPopupShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // Fetched first, because initModel and every later sensor or cloud call use lumoKitMgr and
        // cloudMgr.
        lumoKitMgr = LKLumoKitMgr.getInstance();
        cloudMgr = lumoKitMgr.getCloudMgr();

        // Paging is built before initModel, so the pager and fragments exist before the receivers
        // registered in initModel can touch them.
        initializePaging();
        initModel();

    }

    /**
     * Builds the 22 fragments in SCREEN order and keeps fields for those the activity must call
     * later. It wires them into a pager with swiping disabled, so only code moves between pages.
     */
    private void initializePaging(){
        this.pager = (CustomViewPager) findViewById(R.id.pager);
        List<Fragment> fragments = new Vector<>();

        startUpFragment = PreOnboardingFragment.newInstance();
        fragments.add(startUpFragment);
        loginFragment = LoginFragment.newInstance();
        fragments.add(loginFragment);
        signUpFragment = SignupFragment.newInstance();
        fragments.add(signUpFragment);
        WelcomeAnimationFragment welcomeAnimationFragment = WelcomeAnimationFragment.newInstance();
        fragments.add(welcomeAnimationFragment);
        genderFragment = GenderFragment.newInstance();
        fragments.add(genderFragment);
        BirthdayFragment bdayFragment = BirthdayFragment.newInstance();
        fragments.add(bdayFragment);
        heightFragment = HeightFragment.newInstance();
        fragments.add(heightFragment);
        weightFragment = WeightFragment.newInstance();
        fragments.add(weightFragment);
        WhatsInTheBoxFragment whatsInTheBoxFragment = WhatsInTheBoxFragment.newInstance();
        fragments.add(whatsInTheBoxFragment);
        wakeUpYourLumoLiftFragment = WakeUpYourLumoLiftFragment.newInstance();
        fragments.add(wakeUpYourLumoLiftFragment);
        connectFragment = ConnectYourLumoLiftFragment.newInstance();
        fragments.add(connectFragment);
        firmwareUpdateFragment = FirmwareUpdateFragment.newInstance();
        fragments.add(firmwareUpdateFragment);
        MeetYourLumoLiftFragment meetYourLumoLiftFragment = MeetYourLumoLiftFragment.newInstance();
        fragments.add(meetYourLumoLiftFragment);
        pullApartFragment = PullApartFragment.newInstance();
        fragments.add(pullApartFragment);
        wearYourLumoLiftFragment = WearYourLumoLiftFragment.newInstance();
        fragments.add(wearYourLumoLiftFragment);
        DoubleCheckFragment doubleCheckFragment = DoubleCheckFragment.newInstance();
        fragments.add(doubleCheckFragment);
        howLiftWorksFragment = HowLiftWorksFragment.newInstance();
        fragments.add(howLiftWorksFragment);
        targetPostureFragment = TargetPostureFragment.newInstance();
        fragments.add(targetPostureFragment);
        SetFeedbackDelayFragment setFeedbackDelayFragment = SetFeedbackDelayFragment.newInstance();
        fragments.add(setFeedbackDelayFragment);
        tryItOutFragment = TryItOutFragment.newInstance();
        fragments.add(tryItOutFragment);
        delaySetConfirmationFragment = DelaySetConfirmationFragment.newInstance();
        fragments.add(delaySetConfirmationFragment);
        ResetTargetPostureFragment resetTargetPostureFragment = ResetTargetPostureFragment.newInstance();
        fragments.add(resetTargetPostureFragment);

        // FragmentPagerAdapter keeps created fragments in the fragment manager, so the
        // instantiateItem call in the page listener returns the existing welcome fragment, not a
        // new one.
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        // With swiping off, every page change goes through a listener callback or onBackPressed,
        // which keeps screen in step with the pager.
        pager.setPagingEnabled(false);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // When page 3 becomes visible, this starts its fade animation and moves screen
                // ahead to SCREEN_GENDER. From then on the disconnect handler no longer treats the
                // session as being on the welcome page.
                if(position == SCREEN.SCREEN_WELCOME_ANIMATION.value) {

                    WelcomeAnimationFragment fragment = (WelcomeAnimationFragment) pagerAdapter.instantiateItem(pager, position);
                    fragment.runAlphaAnimation();
                    screen = SCREEN.SCREEN_GENDER;

                }

                super.onPageSelected(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // Registers the three daily-activity receivers once per onCreate.
        registerBroadcastReceivers();

    }

    /**
     * Decides whether onboarding is needed and sets the initial state. A stored email counts as
     * already onboarded when its "<email>_OB_COMPLETE" flag is true and its "<email>_LOGOUT" flag
     * is false. In that case the owner is restored and the activity hands off to LiftActivity;
     * otherwise any owned sensor is disowned so that linking starts fresh.
     */
    private void initModel(){

        boolean alreadyOnBoard = false;
        String email = Common.getStringFromPreference(getApplicationContext(), "EMAIL");
        if(email != null) {

            StringBuilder key = new StringBuilder(email).append("_").append("OB_COMPLETE");
            StringBuilder keyLoggedOut = new StringBuilder(email).append("_").append("LOGOUT");
            boolean onboardingDone = Common.getBooleanFromPreference(getApplicationContext(), key.toString());
            boolean loggedOut = Common.getBooleanFromPreference(getApplicationContext(), keyLoggedOut.toString());

            if (onboardingDone && loggedOut == false) {

                alreadyOnBoard = true;

                lumoKitMgr.getLoggedInUserAndSetOwner();

                // finish() only schedules closing and does not return from this method. The state
                // setup, delegate registration and receiver registration below still run for this
                // instance. The two overridePendingTransition calls set the exit and entry
                // animations.
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                AnalyticsHelper.refreshUser(getApplicationContext());
                startActivity(new Intent(OnboardingActivity.this, LiftActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);

            }

        }
        sensor_state = SENSOR_STATE.DISCONNECTED;
        pagelink_state = PAGELINK_STATE.INIT;
        screen = SCREEN.SCREEN_START_UP;

        // Sensor manager callbacks reach this activity through the shared SensorMgrDelegate
        // singleton, which is tagged with the onboarding screen.
        sensorMgrDelegate = SensorMgrDelegate.getInstance();
        sensorMgrDelegate.setOnboarding(this);
        sensorMgrDelegate.which_activity = SensorMgrDelegate.WHICH_ACTIVITY.ONBOARDING;

        try {

            LKSensorMgr sensorManager = LKLumoKitMgr.getInstance().getSensorMgr();
            sensorManager.setSensorManagerDelegate(SensorMgrDelegate.getInstance());
            // Only a fresh onboarding drops the current owner. An already onboarded user keeps the
            // sensor that getLoggedInUserAndSetOwner restored.
            if (!alreadyOnBoard) {
                sensorManager.disownSensor();
            }

        }
        catch (LKSensorException e) {

            Timber.e(e, "can't get sensor manager to set delegate");

        }

        // Both platform receivers are created once, registered here and unregistered in onDestroy.
        if(bluetoothStateChangeReceiver == null)bluetoothStateChangeReceiver = new BTReceiver();
        registerReceiver(bluetoothStateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // internet connectivity reachability
        if(networkStateChangeReceiver == null)networkStateChangeReceiver = new NwStateChangeReceiver();
        IntentFilter filter = new IntentFilter();
        // The platform's connectivity-change broadcast action, written as a literal string.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkStateChangeReceiver, filter);

    }

    /**
     * Sends BUZZSTR with the single argument "0" to the connected sensor, and does nothing when no
     * sensor is connected. Called when the ownership-mismatch dialog opens and when ownership is
     * confirmed.
     */
    private void disableBuzzerVibrations(){

        try {

            LKSensor sensor = lumoKitMgr.getSensorMgr().getConnectedSensor();
            if (sensor != null) {
                ArrayList<String> args = new ArrayList<>();
                args.add("0");
                sensor.sendCommand(LKSensor.LKSensorMessageType.BUZZSTR, args);
            }

        } catch (LKSensorException e) {

            UILog.error("UI", e.getMessage());

        }

    }

    /**
     * Gives the fragments access to the static cloud manager.
     */
    public LKCloudMgr getCloudManager(){

        return cloudMgr;

    }


    /**
     * Handles the start page's choice. With an account, it moves one page to login; without one,
     * it moves two pages to sign-up (0 + 2 = 2), skipping login. In both cases the start-page
     * video is hidden and onLogin records the path for later Back handling. Sources other than
     * PreOnboardingFragment are ignored.
     */
    @Override
    public void onFragmentInteraction(String source, boolean hasAccount){

        //start page top fragment interaction
        if(source.equals(PreOnboardingFragment.class.getName())){

                if(hasAccount){

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            screen = SCREEN.SCREEN_LOGIN;
                            onLogin = true;
                            pager.setCurrentItem(pager.getCurrentItem() + 1);
                            if(startUpFragment.getVideoView() != null) startUpFragment.getVideoView().setVisibility(View.INVISIBLE);

                        }
                    });

                }

                else{
                    
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            screen = SCREEN.SCREEN_SIGN_UP;
                            onLogin = false;
                            pager.setCurrentItem(pager.getCurrentItem() + 2);
                            if(startUpFragment.getVideoView() != null) startUpFragment.getVideoView().setVisibility(View.INVISIBLE);

                        }
                    });

                }



        }


    }

    /**
     * Sign-up result. Stores the names and credentials under FIRST_NAME, LAST_NAME, EMAIL and
     * PASSWORD, which the later metadata upload reads back, then advances from sign-up (2) to the
     * welcome animation (3).
     */
    @Override
    public void onFragmentInteraction(String firstName, String lastName, String email, String passwd){

        Common.saveStringToSharedPreferences(getApplicationContext(), "FIRST_NAME", firstName);
        Common.saveStringToSharedPreferences(getApplicationContext(), "LAST_NAME", lastName);
        Common.saveStringToSharedPreferences(getApplicationContext(), "EMAIL", email);
        Common.saveStringToSharedPreferences(getApplicationContext(), "PASSWORD", passwd);
        AnalyticsHelper.refreshUser(getApplicationContext());
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                OnboardingActivity.screen = SCREEN.SCREEN_WELCOME_ANIMATION;
                if(signUpFragment.getVideoView() != null) signUpFragment.getVideoView().setVisibility(View.INVISIBLE);
                pager.setCurrentItem(pager.getCurrentItem()+1);

            }
        });

    }

    /**
     * Login result from LoginFragment. It saves the credentials, clears the "<email>_LOGOUT" flag
     * and branches on the onboarding status. A completed status marks "<email>_OB_COMPLETE",
     * restores the owner and goes to LiftActivity, first requesting coarse location on M and later
     * if it is not yet granted. Otherwise onboarding resumes at gender (1 + 3 = 4) when profile
     * metadata is absent, else at the box page (1 + 7 = 8).
     */
    @Override
    public void onLogin(final String source, final boolean isMetadataAbsent, String email, String password, String onboardingStatus){

        if(source.equals(LoginFragment.class.getName()))
        {

            if(loginFragment != null && loginFragment.getLinearLayoutForSpinner() != null) {

                loginFragment.getLinearLayoutForSpinner().setVisibility(View.INVISIBLE);

            }

            Common.saveStringToSharedPreferences(getApplicationContext(), "EMAIL", email);
            Common.saveStringToSharedPreferences(getApplicationContext(), "PASSWORD", password);

            StringBuilder keyLoggedOut = new StringBuilder(email).append("_").append("LOGOUT");
            Common.saveBoolToSharedPreferences(getApplicationContext(), keyLoggedOut.toString(), false);

            // Compared case-insensitively with the enum's name; onboardingStatus must be non-null
            // here.
            if(onboardingStatus.equalsIgnoreCase(Common.OnboardingStatus.completed.toString())){

                StringBuilder obStatuskey = new StringBuilder(email).append("_").append("OB_COMPLETE");
                Common.saveBoolToSharedPreferences(getApplicationContext(), obStatuskey.toString(), true);

                lumoKitMgr.getLoggedInUserAndSetOwner();

                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){

                    if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Set before the request, so onRequestPermissionsResult finishes to
                        // LiftActivity on a grant instead of advancing the pager.
                        requestPermissionsOnLoginAfterOBComplete = true;
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                    
                    else if(checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){

                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                        startActivity(new Intent(OnboardingActivity.this, LiftActivity.class));
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }

                }

                else {
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    startActivity(new Intent(OnboardingActivity.this, LiftActivity.class));
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }

            }

            else{

                if(isMetadataAbsent){

                    screen = SCREEN.SCREEN_GENDER;
                    pager.setCurrentItem(pager.getCurrentItem() + 3);

                }

                else{

                    screen = SCREEN.SCREEN_WHATS_IN_THE_BOX;
                    pager.setCurrentItem(pager.getCurrentItem() + 7);

                }

            }

            AnalyticsHelper.refreshUser(getApplicationContext());

        }

    }


    /**
     * Callbacks from fragments that only need to move on; the source class name picks the branch.
     * Most branches set screen to the next step and post a one-page move to the UI thread.
     */
    @Override
    public void onFragmentInteraction(String source){

        if(source.equals(WhatsInTheBoxFragment.class.getName())) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // On M and later, the box page needs coarse location before scanning. Without
                    // it, the request is made, and onRequestPermissionsResult advances to the
                    // wake-up page on a grant.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){

                        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);

                        }

                        else if(checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){

                            screen = SCREEN.SCREEN_WAKE_UP_LIFT;
                            pager.setCurrentItem(pager.getCurrentItem() + 1);

                        }

                    }
                    else {

                        screen = SCREEN.SCREEN_WAKE_UP_LIFT;
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                    }


                }
            });

        }

        else if(source.equals(WelcomeAnimationFragment.class.getName())){

            // screen changes at once on the calling thread, while the page move from 3 to 4 is
            // posted to the UI thread.
            screen = SCREEN.SCREEN_GENDER;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    pager.setCurrentItem(pager.getCurrentItem() + 1);

                }
            });

        }

        else if(source.equals(FirmwareUpdateFragment.class.getName())){

            // Firmware update page (11) to the meet page (12).
            screen = SCREEN.SCREEN_MEET_YOUR_LUMO_LIFT;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    pager.setCurrentItem(pager.getCurrentItem() + 1);

                }
            });

        }

        else if(source.equals(MeetYourLumoLiftFragment.class.getName())){

            screen = SCREEN.SCREEN_PULL_APART;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    pager.setCurrentItem(pager.getCurrentItem() + 1);

                }
            });

        }

        else if(source.equals(DoubleCheckFragment.class.getName())){

            screen = SCREEN.SCREEN_HOW_LIFT_WORKS;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    pager.setCurrentItem(pager.getCurrentItem() + 1);

                }
            });

        }

        else if(source.equals(DelaySetConfirmationFragment.class.getName())){

            // Delay confirmation page (20) to the reset target posture page (21).
            screen = SCREEN.SCREEN_RESET_TARGET_POSTURE;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            });

        }

        else if(source.equals(HowLiftWorksFragment.class.getName())){

            // The target posture hint countdown starts before page 17 is shown, so it is already
            // running when the page appears.
            screen = SCREEN.SCREEN_SET_TARGET_POSTURE;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    targetPostureFragment.startCountDownForHint();
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            });

        }

        else if(source.equals(PullApartFragment.class.getName())){

            // The wear videos start before the move to page 14, so they play as it appears.
            screen = SCREEN.SCREEN_WEAR_YOUR_LUMO_LIFT;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(wearYourLumoLiftFragment != null) wearYourLumoLiftFragment.startVideosInHowToWearView();
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            });

        }

        else if(source.equals(WearYourLumoLiftFragment.class.getName())){

            screen = SCREEN.SCREEN_DOUBLE_CHECK_LIFT;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            });

        }

        else if(source.equals(WakeUpYourLumoLiftFragment.class.getName())) {

            // Both sign-in videos are hidden first. checkBLE runs on the calling thread and may
            // open an enable dialog; in that case nothing else happens until this callback fires
            // again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(loginFragment.getVideoView() != null) loginFragment.getVideoView().setVisibility(View.INVISIBLE);
                    if(signUpFragment.getVideoView() != null) signUpFragment.getVideoView().setVisibility(View.INVISIBLE);
                }
            });

            if (checkBLE()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // startScan sets SCANNING on success or offers a Bluetooth reset.
                        // connectFragment.init prepares the connect page before it is shown at
                        // index 10.
                        startScan();

                        screen = SCREEN.SCREEN_CONNECT_LIFT;
                        connectFragment.init();
                        pager.setCurrentItem(pager.getCurrentItem()+1);
                    }
                });

            }

        }

        else if(source.equals(ConnectYourLumoLiftFragment.class.getName())) {

            // When screen is SCREEN_WAKE_UP_LIFT, as onBackPressed sets it on leaving the connect
            // page, the sensor is disowned instead of moving forward.
            if(OnboardingActivity.screen == SCREEN.SCREEN_WAKE_UP_LIFT){

                try {


                    LKSensorMgr manager = lumoKitMgr.getSensorMgr();
                    manager.disownSensor();

                } catch (LKSensorException e) {

                    UILog.error("UI",e.getMessage());

                }

            }

            else{

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(wakeUpYourLumoLiftFragment.getVideoView() != null) wakeUpYourLumoLiftFragment.getVideoView().setVisibility(View.INVISIBLE);

                    }
                });

                // A final local can't be reassigned from inside the anonymous handler, but its
                // fields can, so this holder carries the handler's result out.
                final FirmwareUpdateInfo firmwareUpdateInfo = new FirmwareUpdateInfo();

                try {

                    LKSensor sensor = lumoKitMgr.getSensorMgr().getConnectedSensor();

                    // Firmware is checked only for a connected sensor. With none, available stays
                    // false and the flow skips the update page.
                    if (sensor != null && sensor.isConnected()) {

                        String baseFW = sensor.getBaseRevision();
                        String pluginFW = sensor.getPluginRevision();
                        lumoKitMgr.getLoggedInUserAndSetOwner();

                        cloudMgr.checkForNewFirmwareAndExecute(baseFW,
                                pluginFW,
                                sensor.getSensorId(),
                                new LKCloudMgr.LKNewFirmwareHandler() {
                                    public void firmwareUpdateAvailable(String sensorId, LBFirmware base, LBFirmware plugin) {

                                        firmwareUpdateInfo.available = true;
                                        firmwareUpdateInfo.sensorId = sensorId;
                                        firmwareUpdateInfo.base = base;
                                        firmwareUpdateInfo.plugin = plugin;

                                    }

                                    public void firmwareIsUpToDate(String sensorId) {

                                        firmwareUpdateInfo.available = false;

                                    }

                                    public void firmwareCheckFailed(String sensorId) {

                                        firmwareUpdateInfo.available = false;

                                    }
                                });

                    }

                }
                catch (LKSensorException e) {

                    UILog.error("UI",e.getMessage());

                }

                // When an update is available, the sensor manager is given the base and plugin
                // images and the pager moves to the update page (10 + 1 = 11). Otherwise it jumps
                // two pages to the meet page (10 + 2 = 12).
                if (firmwareUpdateInfo.available == true) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                LKSensorMgr sensorManager = lumoKitMgr.getSensorMgr();
                                sensorManager.firmwareUpdateAvailable(firmwareUpdateInfo.sensorId,
                                        firmwareUpdateInfo.base,
                                        firmwareUpdateInfo.plugin);

                            }
                            catch (LKSensorException e) {

                                UILog.error("UI",e.getMessage());

                            }

                            firmwareUpdateFragment.startAnimation();
                            pager.setCurrentItem(pager.getCurrentItem()+1);

                        }
                    });

                }

                else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            pager.setCurrentItem(pager.getCurrentItem() + 2);

                        }
                    });

                }

            }

        }

        else if(source.equals(ResetTargetPostureFragment.class.getName())){

            // Final step, taken only with a connected sensor. It stops real-time posture
            // callbacks, marks "<email>_OB_COMPLETE", pushes the chosen delay to the sensor, turns
            // posture feedback on, tracks completion and hands off to LiftActivity. With no
            // connected sensor nothing happens and the page stays.
            try {

                if (lumoKitMgr.getSensorMgr().getConnectedSensor() != null) {

                    lumoKitMgr.getSensorMgr().getConnectedSensor().setRealTimePostureDetectionDelegate(null);

                    String email = Common.getStringFromPreference(getApplicationContext(), "EMAIL");
                    StringBuilder key = new StringBuilder(email).append("_").append("OB_COMPLETE");
                    Common.saveBoolToSharedPreferences(getApplicationContext(), key.toString(), true);
                    setPostureFeedbackDelayOnSensor();
                    Common.saveBoolToSharedPreferences(getApplicationContext(), "PF_ON", true);
                    AnalyticsHelper.track(getApplicationContext(), "OB_OnboardingCompleted");
                    AnalyticsHelper.refreshUser(getApplicationContext());
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    startActivity(new Intent(OnboardingActivity.this, LiftActivity.class));
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);

                }

            }
            catch(LKSensorException e){

                UILog.error("UI", e.getMessage());

            }


        }


    }

    /**
     * Reads the PF_DELAY preference written by the delay page and sends it as the single ALERTLEN
     * argument; a 30-second choice sends ["30"]. With no sensor, no command is sent.
     */
    private void setPostureFeedbackDelayOnSensor(){

        try {

            LKSensor sensor = lumoKitMgr.getSensorMgr().getConnectedSensor();

            if (sensor != null) {

                ArrayList<String> params = new ArrayList<>(1);
                int delaySetInSeconds = Common.getIntegerFromPreference(getApplicationContext(), "PF_DELAY");
                params.add(String.valueOf(delaySetInSeconds));
                sensor.sendCommand(LKSensor.LKSensorMessageType.ALERTLEN, params);

            }


        }
        catch (LKSensorException e) {

            UILog.error("UI",e.getMessage());

        }

    }

    /**
     * Sends BSE_GET, accepts only a BSE_GET reply, with 10 as the timeout argument, and sets PF_ON
     * from the reply's "left" field: positive means on, zero or negative means off. A non-OK reply
     * leaves PF_ON unchanged, and a missing or non-numeric "left" is only logged.
     */
    private void getPostureFeedbackValueFromSensor(){

        final LKSensor.LKSensorMessageType[] replies = new LKSensor.LKSensorMessageType[1];
        replies[0] = LKSensor.LKSensorMessageType.BSE_GET;

        try {

            LKSensor sensor = LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor();

            if(sensor != null) {

                sensor.sendRequest(LKSensor.LKSensorMessageType.BSE_GET, null, replies, 10L, new LKSensor.LKSensorResponseHandler() {
                    @Override
                    public boolean handle(LKSensor.LKSensorResponseStatusCode code, JSONObject msg) {

                        if (code == LKSensor.LKSensorResponseStatusCode.OK) {

                            try {

                                long left = msg.getLong("left");

                                if (left > 0) {

                                    Common.saveBoolToSharedPreferences(getApplicationContext(), "PF_ON", true);

                                } else {

                                    Common.saveBoolToSharedPreferences(getApplicationContext(), "PF_ON", false);

                                }

                            } catch (JSONException e) {

                                UILog.error("UI", "json parse err");

                            }

                        }

                        return true;
                    }
                });

            }
        }
        catch (LKSensorException e) {

            UILog.error("UI",e.getMessage());

        }

    }

    /**
     * Steps back one page so a different delay can be chosen; screen is left as it was.
     */
    @Override
    public void onChooseDifferentDelay(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(pager.getCurrentItem()-1);
            }
        });

    }


    /**
     * Stores the gender enum's name under GENDER and moves from gender (4) to birthday (5).
     */
    @Override
    public void onFragmentInteraction(Common.UserGender gender){

        Common.saveStringToSharedPreferences(getApplicationContext(), "GENDER", gender.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                screen = SCREEN.SCREEN_BDAY;
                pager.setCurrentItem(pager.getCurrentItem() + 1);

            }
        });

    }

    @Override
    public void onFragmentInteraction(Date bdate){

        // A fixed US locale with a year-month-day pattern keeps the stored BDATE string the same
        // on every device, whatever its locale. The string is later passed to uploadOwnerMetadata.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String bdateText = formatter.format(bdate);
        Common.saveStringToSharedPreferences(getApplicationContext(), "BDATE", bdateText);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                screen = SCREEN.SCREEN_HEIGHT;
                pager.setCurrentItem(pager.getCurrentItem() + 1);

            }
        });

    }

    /**
     * The height and weight pages share this callback. Height is saved as HEIGHT_IN_CMS and moves
     * 6 to 7. Weight is saved as WEIGHT_IN_KGS, triggers the profile upload and moves 7 to 8.
     */
    @Override
    public void onFragmentInteraction(String source, double value){

        if(source.equals(HeightFragment.class.getName())){

            Common.saveDoubleToSharedPreferences(getApplicationContext(), "HEIGHT_IN_CMS", value);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    screen = SCREEN.SCREEN_WEIGHT;
                    pager.setCurrentItem(pager.getCurrentItem() + 1);

                }
            });

        }

        else if(source.equals(WeightFragment.class.getName())){

            Common.saveDoubleToSharedPreferences(getApplicationContext(), "WEIGHT_IN_KGS", value);
            // Set before the upload attempt, so when there is no connection now,
            // NwStateChangeReceiver.onConnected uploads once the network returns.
            Common.pendingMetadataUpload = true;
            if(Common.isInternetReachable(this)) {

                String email = Common.getStringFromPreference(getApplicationContext(), "EMAIL");
                StringBuilder key = new StringBuilder(email).append("_").append("OB_COMPLETE");
                // The status sent is "completed" only when this email's OB_COMPLETE flag is set,
                // otherwise "started". Every other field comes from the preferences saved on the
                // earlier pages.
                String onboardingStatus = Common.getBooleanFromPreference(getApplicationContext(), key.toString()) ? Common.OnboardingStatus.completed.toString() : Common.OnboardingStatus.started.toString();
                Common.uploadOwnerMetadata(Common.getStringFromPreference(getApplicationContext(), "EMAIL"),
                        Common.getStringFromPreference(getApplicationContext(), "PASSWORD"),
                        Common.getStringFromPreference(getApplicationContext(), "FIRST_NAME"),
                        Common.getStringFromPreference(getApplicationContext(), "LAST_NAME"),
                        Common.getStringFromPreference(getApplicationContext(), "GENDER"),
                        Common.getStringFromPreference(getApplicationContext(), "BDATE"),
                        Common.getDoubleFromPreference(getApplicationContext(), "HEIGHT_IN_CMS"),
                        Common.getDoubleFromPreference(getApplicationContext(), "WEIGHT_IN_KGS"),
                        onboardingStatus);

            }

            // Makes Back from the box page return to the weight page instead of jumping to login.
            userEnteredNewMetadata = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    screen = SCREEN.SCREEN_WHATS_IN_THE_BOX;
                    pager.setCurrentItem(pager.getCurrentItem() + 1);

                }
            });

        }

    }


    /**
     * SetFeedbackDelayFragment sends a picker index. It is converted to seconds, given to the
     * try-it-out page and saved as PF_DELAY before moving 18 to 19. TryItOutFragment's value goes
     * to the confirmation page before moving 19 to 20. These two page moves are made directly, not
     * through runOnUiThread.
     */
    @Override
    public void onFragmentInteraction(String source, int value){


        if(source.equals(SetFeedbackDelayFragment.class.getName())) {

            final int delay = pickerValueToSeconds(value);

            tryItOutFragment.setDelay(delay);

            Common.saveIntToSharedPreferences(getApplicationContext(), "PF_DELAY", delay);

            screen = SCREEN.SCREEN_TRY_IT_OUT;
            pager.setCurrentItem(pager.getCurrentItem() + 1);

        }
        else if(source.equals(TryItOutFragment.class.getName())){

            delaySetConfirmationFragment.showDelay(value);

            screen = SCREEN.SCREEN_DELAY_SET_CONFIRMATION;
            pager.setCurrentItem(pager.getCurrentItem() + 1);

        }



    }

    /**
     * Maps picker positions 0 to 7 onto 3, 5, 10, 15, 30, 45, 60 and 120 seconds; any other index
     * falls back to 15. For example, index 4 gives 30 and index 8 gives 15.
     */
    private int pickerValueToSeconds(int value){

        int delayInSecs = 15;
        switch(value){

            case 0:

                delayInSecs = 3;
                break;

            case 1:

                delayInSecs = 5;
                break;

            case 2:

                delayInSecs = 10;
                break;

            case 3:

                delayInSecs = 15;
                break;

            case 4:

                delayInSecs = 30;
                break;

            case 5:

                delayInSecs = 45;
                break;

            case 6:

                delayInSecs = 60;
                break;

            case 7:

                delayInSecs = 120;
                break;

        }

        return delayInSecs;

    }

    /**
     * Checks the input before contacting the server and shows one error dialog for the first
     * failed check: no network, an empty email, or an email the login fragment rejects. A yes/no
     * confirmation appears only when all checks pass and the activity is in the foreground. Yes
     * sends the reset request, and the handler reports the outcome as a toast.
     */
    @Override
    public void onResetPassword(final String email){

        if(!Common.isInternetReachable(OnboardingActivity.this)){

            final Dialog dialog = CustomAlertDialogBuilder.createDialogWithOneButton(OnboardingActivity.this, OnboardingActivity.this.getString(R.string.str_AlertError),
                    OnboardingActivity.this.getString(R.string.str_No_Network_Connection), OnboardingActivity.this.getString(R.string.str_OK));
            Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    dialog.dismiss();

                }
            });

            dialog.show();

        }

        else if (email.length() == 0){

            final Dialog dialog = CustomAlertDialogBuilder.createDialogWithOneButton(OnboardingActivity.this, OnboardingActivity.this.getString(R.string.str_AlertError),
                    OnboardingActivity.this.getString(R.string.str_The_email_field_is_blank), OnboardingActivity.this.getString(R.string.str_OK));
            Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    dialog.dismiss();

                }
            });

            dialog.show();



        }

        else if(!loginFragment.isEmailValid(email)){

            final Dialog dialog = CustomAlertDialogBuilder.createDialogWithOneButton(OnboardingActivity.this, OnboardingActivity.this.getString(R.string.str_AlertError),
                    OnboardingActivity.this.getString(R.string.str_Please_enter_a_valid_email_address), OnboardingActivity.this.getString(R.string.str_OK));
            Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    dialog.dismiss();

                }
            });

            dialog.show();

        }

        else if(isActivityActive == true){

            final Dialog dialog = CustomAlertDialogBuilder.createDialog(OnboardingActivity.this, OnboardingActivity.this.getString(R.string.str_Question),
                    OnboardingActivity.this.getString(R.string.str_recovery_email_question), OnboardingActivity.this.getString(R.string.str_YesButton), OnboardingActivity.this.getString(R.string.str_NoButton));
            Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    dialog.dismiss();

                }
            });
            Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            lumoKitMgr.getCloudMgr().resetPassword(email,
                                    new LKCloudMgr.LKResetPasswordResponseHandler() {
                                        public void handle(LKResetPasswordResponse resp) {

                                            if (resp.getStatus() == LKResetPasswordResponse.Status.OK) {

                                                hideSoftKeyboard();

                                                // On success, the "pwd" entry in the private
                                                // "profile" preferences is blanked. Network and
                                                // generic errors each show their own toast; any
                                                // other status shows nothing.
                                                SharedPreferences preferences = getSharedPreferences("profile", MODE_PRIVATE);
                                                preferences.edit().putString("pwd", "").apply();

                                                Common.showLongToastOnScreen(OnboardingActivity.this.getString(R.string.str_email_recovered_toast), OnboardingActivity.this);

                                            } else if (resp.getStatus() == LKResetPasswordResponse.Status.NETWORK_ERROR) {

                                                Common.showLongToastOnScreen(OnboardingActivity.this.getString(R.string.str_Network_error), OnboardingActivity.this);

                                            } else if (resp.getStatus() == LKResetPasswordResponse.Status.GENERIC_ERROR) {

                                                Common.showLongToastOnScreen(OnboardingActivity.this.getString(R.string.str_Generic_error), OnboardingActivity.this);

                                            }

                                        }
                                    });

                        }
                    });

                    dialog.dismiss();

                }
            });


            dialog.show();

        }


    }

    /**
     * Without a focused view there is no window token to pass, so the method does nothing.
     */
    private void hideSoftKeyboard() {

        View view = this.getCurrentFocus();

        if(view != null)
        {

            InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }

    }

    /**
     * Back never calls super.onBackPressed, so the platform default of closing the activity
     * doesn't run and each page decides where to go. Pages 0, 3, 4, 11 and 12 (start, welcome,
     * gender, firmware update, meet) match no branch, so Back does nothing there.
     */
    @Override
    public void onBackPressed(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int currentScreen = pager.getCurrentItem();

                // These six pages step back one page with no extra work.
                if(SCREEN.SCREEN_HEIGHT.value == currentScreen || SCREEN.SCREEN_PULL_APART.value == currentScreen ||
                        SCREEN.SCREEN_WEAR_YOUR_LUMO_LIFT.value == currentScreen || SCREEN.SCREEN_HOW_LIFT_WORKS.value == currentScreen
                        || SCREEN.SCREEN_DELAY_SET_CONFIRMATION.value == currentScreen || SCREEN.SCREEN_RESET_TARGET_POSTURE.value == currentScreen) {

                    pager.setCurrentItem(pager.getCurrentItem() - 1);

                }

                else if(SCREEN.SCREEN_DOUBLE_CHECK_LIFT.value == currentScreen){

                    // Restarts the wear videos before returning to page 14; with no fragment
                    // reference, Back does nothing here.
                    if(wearYourLumoLiftFragment != null) {

                        wearYourLumoLiftFragment.startVideosInHowToWearView();
                        pager.setCurrentItem(pager.getCurrentItem() - 1);

                    }

                }
                else if(SCREEN.SCREEN_BDAY.value == currentScreen){

                    // The page being returned to gets its onBackPressed call before it is shown;
                    // the weight branch below does the same for height.
                    genderFragment.onBackPressed();
                    pager.setCurrentItem(pager.getCurrentItem()-1);

                }
                else if(SCREEN.SCREEN_WEIGHT.value == currentScreen){

                    heightFragment.onBackPressed();
                    pager.setCurrentItem(pager.getCurrentItem()-1);

                }
                else if(SCREEN.SCREEN_WHATS_IN_THE_BOX.value == currentScreen){

                    // When the profile pages were filled in this session, Back goes to weight (8 -
                    // 1 = 7). A user who came through login and skipped them goes back to login (8
                    // - 7 = 1).
                    if(userEnteredNewMetadata) {

                        weightFragment.onBackPressed();
                        pager.setCurrentItem(pager.getCurrentItem() - 1);

                    }
                    else{

                        pager.setCurrentItem(pager.getCurrentItem() - 7);

                    }

                }
                else if(SCREEN.SCREEN_LOGIN.value == currentScreen){

                    // Returning from login to the start page (1 - 1 = 0) restarts and shows the
                    // start video that was hidden on the way in.
                    if(startUpFragment.getVideoView() != null) {

                        startUpFragment.getVideoView().start();
                        startUpFragment.getVideoView().setVisibility(View.VISIBLE);

                    }

                    pager.setCurrentItem(pager.getCurrentItem()-1);

                }
                else if(SCREEN.SCREEN_SET_TARGET_POSTURE.value == currentScreen){

                    // Leaving target posture sets screen back, allows the calibration popup again,
                    // dismisses the hint and restarts the how-it-works video on page 16.
                    screen = SCREEN.SCREEN_HOW_LIFT_WORKS;
                    calibrationPopupShown = false;
                    if(targetPostureFragment != null){

                        targetPostureFragment.dismissHint();

                    }

                    if(howLiftWorksFragment.getVideoView() != null) {

                        howLiftWorksFragment.getVideoView().setVisibility(View.VISIBLE);
                        howLiftWorksFragment.getVideoView().start();

                    }

                    pager.setCurrentItem(pager.getCurrentItem() - 1);

                }
                else if(SCREEN.SCREEN_SET_FEEDBACK_DELAY.value == currentScreen){

                    // Returning to target posture (18 - 1 = 17) restarts its hint countdown and
                    // allows the calibration popup again.
                    screen = SCREEN.SCREEN_SET_TARGET_POSTURE;
                    if(targetPostureFragment != null) {

                        targetPostureFragment.startCountDownForHint();

                    }

                    calibrationPopupShown = false;
                    pager.setCurrentItem(pager.getCurrentItem() - 1);

                }
                else if(SCREEN.SCREEN_WAKE_UP_LIFT.value == currentScreen){

                    // When the user entered via login, Back goes to login (9 - 8 = 1); otherwise
                    // it goes to the box page (9 - 1 = 8).
                    if(onLogin){

                        pager.setCurrentItem(pager.getCurrentItem()-8);

                    }
                    else{

                        pager.setCurrentItem(pager.getCurrentItem()-1);

                    }

                }
                else if(SCREEN.SCREEN_CONNECT_LIFT.value == currentScreen){

                    // Back is ignored while the connect page shows it is connecting. Otherwise
                    // discovery stops, auto-connect restarts if the page reports a connected
                    // device, and the pager returns to page 9.
                    if(connectFragment.isButtonStateConnecting() == false) {

                        screen = SCREEN.SCREEN_WAKE_UP_LIFT;

                        try {

                            LKSensorMgr manager = lumoKitMgr.getSensorMgr();
                            manager.stopDiscoveryOfSensorToOwn();

                            if(connectFragment.isDeviceConnected()){

                                manager.startAutoConnectToSensor();

                            }

                        } catch (LKSensorException e) {

                            UILog.error("UI", e.getMessage());

                        }

                        pager.setCurrentItem(pager.getCurrentItem() - 1);

                    }

                }
                else if(SCREEN.SCREEN_SIGN_UP.value == currentScreen){

                    // Sign-up (2) returns two pages to the start page (0), skipping login, and
                    // replays the start video.
                    pager.setCurrentItem(pager.getCurrentItem()-2);

                    if(startUpFragment.getVideoView() != null) {

                        startUpFragment.getVideoView().start();
                        startUpFragment.getVideoView().setVisibility(View.VISIBLE);

                    }

                }
                else if(SCREEN.SCREEN_TRY_IT_OUT.value == currentScreen){

                     // Resets the try-it-out page for another choice and dismisses any target
                     // posture hint before returning to page 18.
                     tryItOutFragment.initForChoosingDifferentDelay();

                    if(targetPostureFragment != null) {

                        targetPostureFragment.dismissHint();

                    }

                    pager.setCurrentItem(pager.getCurrentItem() - 1);

                }

            }
        });

    }

    /**
     * Marks the activity active. On returning, it restarts the videos on two pages: both target
     * posture videos on page 17, or the wear videos on page 14.
     */
    @Override
    public void onResume(){

        super.onResume();

        isActivityActive = true;
        if(pager.getCurrentItem() == SCREEN.SCREEN_SET_TARGET_POSTURE.value){

            if(targetPostureFragment !=null) {

                if(targetPostureFragment.getVideoView1() != null) {

                    targetPostureFragment.getVideoView1().setVisibility(View.VISIBLE);
                    targetPostureFragment.getVideoView1().start();

                }

                if(targetPostureFragment.getVideoView2() != null) {

                    targetPostureFragment.getVideoView2().setVisibility(View.VISIBLE);
                    targetPostureFragment.getVideoView2().start();

                }

            }

         }

        else if(pager.getCurrentItem() == SCREEN.SCREEN_WEAR_YOUR_LUMO_LIFT.value){

            if(wearYourLumoLiftFragment != null) {

                wearYourLumoLiftFragment.startVideosInHowToWearView();

            }

        }


    }

    @Override
    protected void onStop() {

        super.onStop();
        // From onStop on, callbacks skip their dialogs.
        isActivityActive = false;

    }

    @Override
    protected void onDestroy(){

        // Unregisters the two platform receivers from initModel before super.onDestroy.
        if(bluetoothStateChangeReceiver != null) unregisterReceiver(bluetoothStateChangeReceiver);
        if(networkStateChangeReceiver != null) unregisterReceiver(networkStateChangeReceiver);

        super.onDestroy();

    }


    /**
     * Lets the sensor delegate finish the update page's progress arc; does nothing if the fragment
     * field is unset.
     */
    public void completeFWUpdateArcProgress(){

        if(firmwareUpdateFragment != null){

            firmwareUpdateFragment.finishArcProgress();

        }

    }

    /**
     * Connection callback. Records CONNECTED, requests live data and cancels the 30-second link
     * timer so its failure dialog can't appear. After a disconnect during a firmware update, the
     * reconnect also hides the update video and advances from page 11 to 12.
     */
    public void onConnect() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                sensor_state = SENSOR_STATE.CONNECTED;

                fetchRealTimeDataFromSensor();

                if(connectingCountDownTimer != null) {

                    connectingCountDownTimer.cancel();

                }

                if (autoReconnectPostFwUpdate) {

                    if(firmwareUpdateFragment.getVideoView() != null) firmwareUpdateFragment.getVideoView().setVisibility(View.INVISIBLE);
                    autoReconnectPostFwUpdate = false;
                    pager.setCurrentItem(pager.getCurrentItem()+1);

                }

            }
        });


    }

    /**
     * Ownership-mismatch callback, acted on only in the foreground. It silences the buzzer and
     * asks whether to take over the sensor. Cancel drops the sensor and returns to the wake-up
     * page. Yes requests takeover and opens a 60-second progress dialog that waits for
     * onSensorOwn.
     */
    public void onOwnerMismatch() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(isActivityActive == true){

                    disableBuzzerVibrations();

                    final Dialog resetDialog = CustomAlertDialogBuilder.createDialog(OnboardingActivity.this, OnboardingActivity.this.getString(R.string.str_Existing_Owner),
                            OnboardingActivity.this.getString(R.string.str_Sensor_reown_question),
                            OnboardingActivity.this.getString(R.string.str_Yes), OnboardingActivity.this.getString(R.string.str_Cancel));
                    Button dialogButtonCancel = (Button) resetDialog.findViewById(R.id.dialogButtonCancel);
                    dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            sensor_state = SENSOR_STATE.LINK_AGAIN;
                            pagelink_state = PAGELINK_STATE.INIT;

                            try {

                                LKSensorMgr manager = lumoKitMgr.getSensorMgr();
                                manager.disownSensor();

                            } catch (LKSensorException e) {

                                UILog.error("UI", e.getMessage());

                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    pager.setCurrentItem(SCREEN.SCREEN_WAKE_UP_LIFT.value);

                                }
                            });

                            resetDialog.dismiss();

                        }
                    });
                    Button dialogButtonOK = (Button) resetDialog.findViewById(R.id.dialogButtonOK);
                    dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {

                                        LKSensorMgr manager = lumoKitMgr.getSensorMgr();
                                        manager.takeOwnershipOfSensorOwnedByAnotherUser();

                                    } catch (LKSensorException e) {

                                        UILog.error("UI", e.getMessage());

                                    }

                                    // REOWNING marks a pending takeover. onSensorOwn replaces it
                                    // with OWNED, which is how the timer below tells whether the
                                    // takeover succeeded.
                                    sensor_state = SENSOR_STATE.REOWNING;
                                    resetProgressDialog = CustomAlertDialogBuilder.createDialogWithProgressBar(OnboardingActivity.this, OnboardingActivity.this.getString(R.string.str_Resetting_Sensor));
                                    resettingProgress = (ProgressBar) resetProgressDialog.findViewById(R.id.progressBar);
                                    resetProgressDialog.show();

                                    // Sixty one-second ticks. progress counts elapsed seconds:
                                    // with 45000 ms left it is (60000 - 45000) / 1000 = 15.
                                    new CountDownTimer(60000, 1000) {
                                        public void onTick(long millisUntilFinished) {

                                            final int progress = (60000 - (int) millisUntilFinished) / 1000;

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    resettingProgress.setProgress(progress);

                                                }
                                            });

                                        }

                                        public void onFinish() {

                                            if (resetProgressDialog != null) {

                                                resetProgressDialog.dismiss();

                                            }

                                            // If the state is still REOWNING after 60 seconds, no
                                            // ownership event arrived. The state goes back to
                                            // LINK_AGAIN, the connect page shows connecting again
                                            // and auto-connect restarts. In the foreground, an
                                            // error dialog then sends the user to the wake-up
                                            // page.
                                            if(sensor_state == SENSOR_STATE.REOWNING){

                                                sensor_state = SENSOR_STATE.LINK_AGAIN;
                                                pagelink_state = PAGELINK_STATE.INIT;
                                                connectFragment.startConnecting();

                                                try {

                                                    LKSensorMgr manager = lumoKitMgr.getSensorMgr();
                                                    manager.startAutoConnectToSensor();

                                                } catch (LKSensorException e) {

                                                    UILog.error("UI", e.getMessage());

                                                }

                                                if (isActivityActive == true) {

                                                    final Dialog resetErrDialog = CustomAlertDialogBuilder.createDialogWithOneButton(OnboardingActivity.this, OnboardingActivity.this.getString(R.string.str_Uh_Oh),
                                                            OnboardingActivity.this.getString(R.string.str_Reset_Error), OnboardingActivity.this.getString(R.string.str_OkButton));
                                                    Button dialogButtonOK = (Button) resetErrDialog.findViewById(R.id.dialogButtonOK);
                                                    dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {

                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    resetErrDialog.dismiss();
                                                                    pager.setCurrentItem(SCREEN.SCREEN_WAKE_UP_LIFT.value);

                                                                }
                                                            });

                                                        }
                                                    });

                                                    resetErrDialog.show();

                                                } // is activity active

                                            }

                                        } // on finish
                                    }.start();  // count down timer

                                } //run
                            });

                            resetDialog.dismiss();

                        }
                    }); // on click
                    resetDialog.show();

                } // is activity active

            }

        });

    }


    /**
     * Ownership confirmed. Stores the device's getUUID() value under LAST_SEEN_SENSOR_MAC_ADDR and
     * silences the buzzer. Then, on the UI thread, it records OWNED (ending any pending takeover),
     * closes the reset dialog and, unless an auto-reconnect is awaited, tells the connect page the
     * sensor is linked.
     */
    public void onSensorOwn() {

        try {

            Common.saveStringToSharedPreferences(getApplicationContext(), "LAST_SEEN_SENSOR_MAC_ADDR", lumoKitMgr.getSensorMgr().getConnectedSensor().getDevice().getUUID());
            disableBuzzerVibrations();

        } catch (LKSensorException e) {

            UILog.error("UI", e.getMessage());

        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                sensor_state = SENSOR_STATE.OWNED;

                if (resetProgressDialog != null) {

                    resetProgressDialog.dismiss();

                }

                if (shouldWaitAutoReconnect) {

                    shouldWaitAutoReconnect = false;

                } else {
                    pagelink_state = PAGELINK_STATE.OWNED;

                    connectFragment.linked();

                }

            }

        });

    }


    /**
     * Offers to restart Bluetooth after scanning could not start. It returns at once once
     * Bluetooth has reported on, and does nothing when the adapter is missing or already off. Yes
     * shows a waiting dialog and disables the adapter; BTReceiver.onBluetoothOn later closes both
     * dialogs.
     */
    public void toggleBluetoothPopup() {

        if (isBLEReset) return;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (resetProgressDialog != null) {

                        resetProgressDialog.dismiss();

                    }

                    if (isActivityActive) {

                        resetBluetoothDialog = CustomAlertDialogBuilder.createDialog(OnboardingActivity.this, OnboardingActivity.this.getString(R.string.str_Toggle_ble_request),
                                OnboardingActivity.this.getString(R.string.str_Toggle_ble_message),
                                OnboardingActivity.this.getString(R.string.str_Reset_Bluetooth), OnboardingActivity.this.getString(android.R.string.cancel));
                        Button dialogButtonCancel = (Button) resetBluetoothDialog.findViewById(R.id.dialogButtonCancel);
                        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                resetBluetoothDialog.dismiss();

                            }
                        });
                        Button dialogButtonOK = (Button) resetBluetoothDialog.findViewById(R.id.dialogButtonOK);
                        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        showResettingAlertDialog();
                                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                        if (bluetoothAdapter != null) {

                                            bluetoothAdapter.disable();

                                        }

                                    }
                                });

                                resetBluetoothDialog.dismiss();

                            }
                        });

                        resetBluetoothDialog.show();

                    }

                }
            });

        }


    }

    /**
     * The dialog has no buttons and is kept in a field so that onBluetoothOn can close it.
     */
    private void showResettingAlertDialog(){

        resettingBluetoothDialog = CustomAlertDialogBuilder.createDialogWithNoButtons(this, OnboardingActivity.this.getString(R.string.str_Toggle_ble_request),
                OnboardingActivity.this.getString(R.string.str_Toggle_ble_wait));
        resettingBluetoothDialog.show();

    }

    /**
     * Asks for live data only while the shared delegate reports CONNECTED; otherwise nothing is
     * sent.
     */
    private void fetchRealTimeDataFromSensor(){

        if(sensorMgrDelegate.getSensorState() == SensorMgrDelegate.SENSOR_STATE.CONNECTED){

            try {

                LKSensor sensor = LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor();

                if (sensor != null) {

                    sensor.sendGetLiveCmd();

                }

            }
            catch (LKSensorException e) {

                UILog.error("UI",e.getMessage());

            }

        }

    }

    /**
     * Subscribes to daily step, calorie and distance updates and caches each latest value under
     * LAST_SEEN_STEPS, LAST_SEEN_CALORIES and LAST_SEEN_DISTANCE. The parameters arrive as
     * strings, and a non-numeric one makes valueOf throw NumberFormatException inside onReceive.
     */
    private void registerBroadcastReceivers() {

        LKNotificationMgr notificationMgr = LKNotificationMgr.getInstance(getApplicationContext());
        LKBroadcastReceiver stepsReceiver = new LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType.DAILY_STEPS_UPDATED) {
            public void onReceive(Context ctx, LKBroadcastEvent event) {

                int steps = Integer.valueOf(event.getParam(LKBroadcastEvent.LKEventParamType.DAILY_STEPS));
                Common.saveIntToSharedPreferences(getApplicationContext(), "LAST_SEEN_STEPS", steps);

            }

        };

        notificationMgr.registerReceiver(stepsReceiver);

        LKBroadcastReceiver calorieReceiver = new LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType.DAILY_CALORIES_UPDATED) {
            public void onReceive(Context ctx, LKBroadcastEvent event) {

                int calories = Integer.valueOf(event.getParam(LKBroadcastEvent.LKEventParamType.DAILY_CALORIES));
                Common.saveIntToSharedPreferences(getApplicationContext(), "LAST_SEEN_CALORIES", calories);

            }

        };
        notificationMgr.registerReceiver(calorieReceiver);

        LKBroadcastReceiver distanceReceiver = new LKBroadcastReceiver(LKBroadcastEvent.LKNotificationType.DAILY_DISTANCE_UPDATED) {
            public void onReceive(Context ctx, LKBroadcastEvent event) {

                double distance = Double.valueOf(event.getParam(LKBroadcastEvent.LKEventParamType.DAILY_DISTANCE));
                Common.saveDoubleToSharedPreferences(getApplicationContext(), "LAST_SEEN_DISTANCE", distance);

            }

        };
        notificationMgr.registerReceiver(distanceReceiver);

    }

    /**
     * Disconnect callback: updatingFw chooses between a delayed check and immediate handling.
     */
    public void onDisconnect(boolean updatingFw) {

        if (updatingFw) {

            onDisconnectUpdatingFw();

        } else {

            onDisconnectNotUpdatingFw();

        }

    }

    /**
     * Sets the post-update advance for onConnect. Thirty seconds later, on the executor thread, it
     * runs the normal disconnect handling, but only if sensor_state is then DISCONNECTED.
     */
    private void onDisconnectUpdatingFw() {

        autoReconnectPostFwUpdate = true;
        reconnectExecutor.schedule(new LKRunnableWithErrorLogging() {

            public void runAndLogErrors() {

                if (sensor_state == SENSOR_STATE.DISCONNECTED) {

                    onDisconnectNotUpdatingFw();

                }

            }

        }, 30, TimeUnit.SECONDS);

    }

    /**
     * Normal disconnect. Past the account screens, it closes the reset dialog, stops the link
     * timer and resets the link state. In the foreground, and when not already on the wake-up or
     * connect pages, it also shows a dialog that returns to the wake-up page. On the welcome,
     * login and sign-up screens only the dialog and timer are cleared. sensor_state ends as
     * DISCONNECTED in every case.
     */
    private void onDisconnectNotUpdatingFw() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if((screen != SCREEN.SCREEN_WELCOME_ANIMATION) && (screen != SCREEN.SCREEN_LOGIN) && (screen != SCREEN.SCREEN_SIGN_UP)) {

                    if (resetProgressDialog != null) {

                        resetProgressDialog.dismiss();

                    }

                    if(connectingCountDownTimer != null){

                        connectingCountDownTimer.cancel();

                    }

                    pagelink_state = PAGELINK_STATE.INIT;

                    if (isActivityActive && (screen != SCREEN.SCREEN_WAKE_UP_LIFT && screen != SCREEN.SCREEN_CONNECT_LIFT)) {

                        final Dialog dialog = CustomAlertDialogBuilder.createDialogWithOneButton(OnboardingActivity.this, OnboardingActivity.this.getString(R.string.str_Information),
                                OnboardingActivity.this.getString(R.string.str_Disconnect_Error), OnboardingActivity.this.getString(R.string.str_OkButton));
                        Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
                        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pager.setCurrentItem(SCREEN.SCREEN_WAKE_UP_LIFT.value);
                                    }
                                });

                                dialog.dismiss();

                            }
                        });

                        dialog.show();

                    } // is activity active

                }
                else{

                    if (resetProgressDialog != null) {

                        resetProgressDialog.dismiss();

                    }
                    if(connectingCountDownTimer != null){

                        connectingCountDownTimer.cancel();

                    }

                }

                sensor_state = SENSOR_STATE.DISCONNECTED;

            }

        });

    }

    /**
     * Device press. Records PRESSED and FOUND at once on the calling thread. Then, on the UI
     * thread, it starts auto-connect, shows connecting and starts the link timer, whose interval
     * equals its total, so only onFinish does anything.
     */
    public void onDevicePress() {

        sensor_state = SENSOR_STATE.PRESSED;
        pagelink_state = PAGELINK_STATE.FOUND;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    LKLumoKitMgr.getInstance().getSensorMgr().startAutoConnectToSensor();

                } catch (LKSensorException e) {
                    Timber.e(e, "cannot start auto connect to sensor");
                }

                connectFragment.startConnecting();
                connectingCountDownTimer = new CountDownTimer(30000,30000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {

                        // At expiry, any state other than REOWNING, OWNED or DISCONNECTED counts
                        // as a failed link. The state becomes LINK_AGAIN, the page link resets,
                        // and in the foreground an error dialog offers to start over from the
                        // wake-up page.
                        if((sensor_state != SENSOR_STATE.REOWNING) && (sensor_state != SENSOR_STATE.OWNED) && (sensor_state != SENSOR_STATE.DISCONNECTED)){

                            sensor_state = SENSOR_STATE.LINK_AGAIN;
                            pagelink_state = PAGELINK_STATE.INIT;

                            connectFragment.startConnecting();

                            if(isActivityActive == true){

                                connectFragment.startConnecting();
                                final Dialog dialog = CustomAlertDialogBuilder.createDialogWithOneButton(OnboardingActivity.this, OnboardingActivity.this.getString(R.string.str_Uh_Oh),
                                        OnboardingActivity.this.getString(R.string.str_Link_Error), OnboardingActivity.this.getString(R.string.str_OkButton));
                                Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
                                dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Gives up the pressed sensor, as the mismatch's Cancel does, so trying again scans anew.
                                        try {
                                            lumoKitMgr.getSensorMgr().disownSensor();
                                        } catch (LKSensorException e) {
                                            UILog.error("UI", e.getMessage());
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pager.setCurrentItem(SCREEN.SCREEN_WAKE_UP_LIFT.value);
                                            }
                                        });

                                        dialog.dismiss();

                                    }
                                });

                                dialog.show();

                            }

                        }

                    }

                }.start();

            }

        });

    }


    /**
     * Calibration event. The popup is shown only while screen is SCREEN_SET_TARGET_POSTURE and it
     * hasn't been shown yet; its button moves to the feedback delay page (17 + 1 = 18). A Dialog
     * object is created on every call but shown only in that case.
     */
    public void onCalibration() {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Dialog calibrationPopup = new Dialog(OnboardingActivity.this);

                if ((screen == SCREEN.SCREEN_SET_TARGET_POSTURE) && (!calibrationPopupShown)) {

                    calibrationPopup.setContentView(R.layout.target_posture_enabled_popup_view);

                    Typeface robotoFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
                    Typeface gothamFont = Typeface.createFromAsset(getAssets(), "GothamCondSSm-Book.otf");

                    TextView title = (TextView) calibrationPopup.findViewById(R.id.target_posture_popup_title);
                    title.setTypeface(gothamFont);

                    TextView body = (TextView) calibrationPopup.findViewById(R.id.target_posture_popup_body);
                    body.setTypeface(robotoFont);

                    Button btn = (Button) calibrationPopup.findViewById(R.id.target_posture_popup_button);
                    btn.setTypeface(gothamFont);
                    btn.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            calibrationPopup.dismiss();

                            screen = SCREEN.SCREEN_SET_FEEDBACK_DELAY;
                            pager.setCurrentItem(pager.getCurrentItem() + 1);

                        }
                    });

                    calibrationPopup.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean consumed = false;

                            // Back is acted on only at key release and only for an event that
                            // wasn't cancelled, so one press closes the popup once. Clearing
                            // calibrationPopupShown lets the next calibration event show it again.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                                calibrationPopup.cancel();
                                consumed = true;
                                calibrationPopupShown = false;

                            }
                            return consumed;
                        }
                    });

                    calibrationPopup.show();
                    calibrationPopupShown = true;

                    if (targetPostureFragment != null) {

                        targetPostureFragment.dismissHint();

                    }

                }

            }

        });

    }






    /**
     * Returns true when the adapter exists and is either enabled or the activity is not in the
     * foreground, since the enabled check is skipped in the background. A missing adapter shows a
     * toast and a disabled one an enable dialog, and both return false, so the caller doesn't
     * scan.
     */
    public boolean checkBLE(){

        boolean bleEnabled = false;

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {

            Common.showLongToastOnScreen(getString(R.string.str_Bluetooth_error_msg), OnboardingActivity.this);
            bleEnabled = false;

        }

        else if (isActivityActive && !bluetoothAdapter.isEnabled()) {

            final Dialog dialog = CustomAlertDialogBuilder.createDialog(OnboardingActivity.this, getString(R.string.str_Bluetooth_enable_popup_title),
                    getString(R.string.str_Bluetooth_error), getString(R.string.str_EnableButton), getString(R.string.str_Cancel));
            Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    dialog.dismiss();

                }
            });
            Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // enable() only asks the system to turn the radio on; the state change
                            // arrives later through the Bluetooth state broadcast.
                            bluetoothAdapter.enable();

                        }
                    });

                    dialog.dismiss();

                }
            });

            dialog.show();

            bleEnabled = false;

        } else {

            bleEnabled = true;

        }


        return bleEnabled;

    }



    /**
     * Starts discovery of a sensor to own; success sets SCANNING and returns. A false result or an
     * exception falls through to toggleBluetoothPopup, which offers a Bluetooth reset.
     */
    void startScan(){

        try {

            LKSensorMgr manager = lumoKitMgr.getSensorMgr();
            boolean discovered = manager.startDiscoveryOfSensorToOwn();
            if (discovered == true) {

                sensor_state = SENSOR_STATE.SCANNING;
                return;

            }

        } catch (LKSensorException e) {

            UILog.error("UI", e.getMessage());

        }

        toggleBluetoothPopup();

    }

    /**
     * Handles the coarse location result. A grant finishes to LiftActivity when the request came
     * from a completed login, and otherwise advances from the box page (8 + 1 = 9). A denial with
     * no rationale to show opens PermissionsSettingsActivity. A denial with a rationale opens
     * EnablePermissionsActivity for a result. An empty grantResults array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if(requestPermissionsOnLoginAfterOBComplete == true){

                        requestPermissionsOnLoginAfterOBComplete = false;

                        if(loginFragment.getLinearLayoutForSpinner() != null) {

                            loginFragment.getLinearLayoutForSpinner().setVisibility(View.INVISIBLE);

                        }

                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                        startActivity(new Intent(OnboardingActivity.this, LiftActivity.class));
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);


                    }
                    else {

                        screen = SCREEN.SCREEN_WAKE_UP_LIFT;
                        pager.setCurrentItem(pager.getCurrentItem() + 1);

                    }
                }
                else {

                    if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_DENIED){

                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

                        if(showRationale == false){

                            if(loginFragment.getLinearLayoutForSpinner() != null) {

                                loginFragment.getLinearLayoutForSpinner().setVisibility(View.INVISIBLE);

                            }

                            Intent settings = new Intent(OnboardingActivity.this, PermissionsSettingsActivity.class);
                            startActivity(settings);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);

                        }

                        else if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)){

                            Intent permissionsEnable = new Intent(OnboardingActivity.this, EnablePermissionsActivity.class);
                            startActivityForResult(permissionsEnable, REQUEST_CODE_ENABLE_PERMISSIONS);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);

                        }

                    }

                }

            }

        }
    }

    /**
     * Result from EnablePermissionsActivity, acted on only with RESULT_OK. Its PERMISSION_GRANTED
     * extra, false if absent, picks the same two paths as a direct grant, or opens the settings
     * screen when permission is still not granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == REQUEST_CODE_ENABLE_PERMISSIONS && resultCode == Activity.RESULT_OK){

            boolean permissionGranted = data.getBooleanExtra("PERMISSION_GRANTED", false);

            if(permissionGranted == true){

                if(requestPermissionsOnLoginAfterOBComplete == true){

                    requestPermissionsOnLoginAfterOBComplete = false;

                    if(loginFragment.getLinearLayoutForSpinner() != null) {

                        loginFragment.getLinearLayoutForSpinner().setVisibility(View.INVISIBLE);

                    }

                    finish();
                    startActivity(new Intent(OnboardingActivity.this, LiftActivity.class));
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);

                }
                else {

                    screen = SCREEN.SCREEN_WAKE_UP_LIFT;
                    pager.setCurrentItem(pager.getCurrentItem() + 1);

                }
            }

            else{

                Intent settings = new Intent(OnboardingActivity.this, PermissionsSettingsActivity.class);
                startActivity(settings);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);

            }

        }

    }

    /**
     * Retries the profile upload when connectivity returns, but only while an upload is pending
     * and the flow is on the weight page (7) or later. For example, on the box page 8 >= 7 passes,
     * while on gender 4 fails.
     */
    private class NwStateChangeReceiver extends NwStateChangeBroadcastReceiver {

        @Override
        public void onConnected() {

            if(Common.pendingMetadataUpload && screen.value >= SCREEN.SCREEN_WEIGHT.value) {

                String email = Common.getStringFromPreference(getApplicationContext(), "EMAIL");

                if (email != null) {

                    StringBuilder key = new StringBuilder(email).append("_").append("OB_COMPLETE");
                    String onboardingStatus = Common.getBooleanFromPreference(getApplicationContext(), key.toString()) ? Common.OnboardingStatus.completed.toString() : Common.OnboardingStatus.started.toString();
                    Common.uploadOwnerMetadata(Common.getStringFromPreference(getApplicationContext(), "EMAIL"),
                                                    Common.getStringFromPreference(getApplicationContext(), "PASSWORD"),
                                                     Common.getStringFromPreference(getApplicationContext(), "FIRST_NAME"),
                                                     Common.getStringFromPreference(getApplicationContext(), "LAST_NAME"),
                                                     Common.getStringFromPreference(getApplicationContext(), "GENDER"),
                                                     Common.getStringFromPreference(getApplicationContext(), "BDATE"),
                                                     Common.getDoubleFromPreference(getApplicationContext(), "HEIGHT_IN_CMS"),
                                                     Common.getDoubleFromPreference(getApplicationContext(), "WEIGHT_IN_KGS"),
                                                     onboardingStatus);

                }

            }

        }

    }

    private class BTReceiver extends BTStateChangeBroadcastReceiver {

        /**
         * Offers to turn Bluetooth back on when it goes off. This dialog opens without checking
         * isActivityActive.
         */
        @Override
        public void onBluetoothOff() {

            final Dialog enableBluetoothDialog = CustomAlertDialogBuilder.createDialog(OnboardingActivity.this, OnboardingActivity.this.getString(R.string.str_Bluetooth_enable_popup_title),
                    OnboardingActivity.this.getString(R.string.str_Bluetooth_error), OnboardingActivity.this.getString(R.string.str_EnableButton), OnboardingActivity.this.getString(android.R.string.cancel));
            Button dialogButtonCancel = (Button) enableBluetoothDialog.findViewById(R.id.dialogButtonCancel);
            dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {


                    enableBluetoothDialog.dismiss();

                }
            });
            Button dialogButtonOK = (Button) enableBluetoothDialog.findViewById(R.id.dialogButtonOK);
            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (bluetoothAdapter != null) {

                                bluetoothAdapter.enable();

                            }

                        }
                    });

                    enableBluetoothDialog.dismiss();

                }
            });

            enableBluetoothDialog.show();



        }

        /**
         * Bluetooth on. Sets isBLEReset, which stops further reset offers, and closes the reset
         * and waiting dialogs. If the flow had reached the wake-up page (screen value 9 or more),
         * linking starts again from page 9.
         */
        @Override
        public void onBluetoothOn() {

            isBLEReset = true;

            if(resetBluetoothDialog != null) {

                resetBluetoothDialog.dismiss();

            }

            if(resettingBluetoothDialog != null) {

                resettingBluetoothDialog.dismiss();

            }

            if(screen.value >= SCREEN.SCREEN_WAKE_UP_LIFT.value){

                pager.setCurrentItem(SCREEN.SCREEN_WAKE_UP_LIFT.value);

            }


        }

    }

    /**
     * Fixed-list adapter: getItem returns the prebuilt fragment at each position, and getCount is
     * the list size (22).
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragmentList;

        public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

    }

    /**
     * Result of the firmware check. When available is true, it also carries the sensor id and the
     * base and plugin images passed to firmwareUpdateAvailable.
     */
    class FirmwareUpdateInfo {

        boolean available;
        LBFirmware base;
        LBFirmware plugin;
        String sensorId;

    }

}
