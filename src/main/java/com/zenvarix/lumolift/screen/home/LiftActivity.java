/*
 * Runs the main post-login screen: a two-page pager (history and dashboard), a navigation drawer
 * with the sensor's connection and battery status, and the handling of sensor, Bluetooth and
 * network events. onCreate sends a buzzer command, builds the views, registers the Bluetooth and
 * connectivity receivers, and registers this activity with the SensorMgrDelegate singleton, which
 * calls back into onSensorOwn, onConnect and onDisconnect. A disconnect starts a chain of
 * reconnect trials, each timed by a 17-second CountDownTimer and counted in autoReconnectCounter;
 * a later disconnect that finds the count at 3 offers a Bluetooth reset dialog instead. The flags
 * isActivityActive and firmwareUpdateInProgress are shared across these paths: the first gates UI
 * prompts and trials while the screen is hidden, and the second stops reconnect handling while a
 * firmware update dialog is open.
 */
package com.zenvarix.lumolift.screen.home;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.core.LKSensorException;
import com.zenvarix.lumokit.core.LKSensorManagerDelegate;
import com.zenvarix.lumokit.core.LKSensorMgr;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.BTStateChangeBroadcastReceiver;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.common.NwStateChangeBroadcastReceiver;
import com.zenvarix.lumolift.common.SensorMgrDelegate;
import com.zenvarix.lumolift.common.UILog;
import com.zenvarix.lumolift.custom.CustomAlertDialogBuilder;
import com.zenvarix.lumolift.screen.dashboard.DashboardFragment;
import com.zenvarix.lumolift.screen.firmwareupdate.FwUpdateDialogFragment;
import com.zenvarix.lumolift.screen.history.HistoryFragment;
import com.zenvarix.lumolift.screen.onboarding.OnboardingActivity;
import com.zenvarix.lumolift.screen.settings.SettingsActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.ConsoleActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.DeviceDetailsActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.FAQsActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.HowToSetTPActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.HowToWearActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.PoliciesActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.SendFeedbackActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Back presses only send the task to the background, so this instance, its receivers and its
 * delegate registration normally outlive the screen being hidden.
 */
public class LiftActivity extends AppCompatActivity {

    //Variables
    private DrawerLayout drawerLayout;
    /**
     * Serves as both the drawer menu, whose item clicks go to initNavigationDrawer, and the holder
     * of header zero, where the device status views live.
     */
    private NavigationView navigationViewHeader;

    private ViewPager viewPager;
    private TabLayout tabs;
    /**
     * Indexed by pager position: 0 is history and 1 is dashboard, the same order used by
     * imageResIdGreen and imageResIdGrey in getSpannable.
     */
    private String tabTitles[];

    private ActionBar actionbar;
    private Toolbar toolbar;

    /**
     * Request codes that let onActivityResult tell a return from the device details screen apart
     * from a return from settings.
     */
    private final int REQUEST_CODE_DEVICE_STATUS = 30;
    private final int REQUEST_CODE_SETTINGS_CLOSED = 50;

    //Device status
    private LinearLayout llDeviceStatus;
    private TextView tvConnected, tvBattery, tvBatteryLabel, tvUserEmail, tvConsole, tvAppVersion, tvPolicies, tvSendFeedback;
    private ImageView ivIcon;

    //Coordinator Layout
    private CoordinatorLayout coordinatorLayout;
    /**
     * Holds a "#RRGGBB" string built by masking the alpha byte off an ARGB color int; for example
     * 0xFFE53935 & 0xFFFFFF formatted with %06X gives "#E53935".
     */
    private String snackbarColor;

    //Bluetooth
    private BTReceiver bluetoothStateChangeReceiver;

    private SensorMgrDelegate sensorMgrDelegate;

    /**
     * True from onResume or onRestart until onPause or onStop. checkBLE's Bluetooth-off snackbar,
     * askForFwUpdatePermission and autoReconnectTrial all check it; volatile makes its writes
     * visible to callbacks that run off the UI thread.
     */
    private volatile boolean isActivityActive = false;

    /**
     * Set by BTReceiver.onUserTurningOff; the next onBluetoothOn clears it and resets the
     * reconnect counter.
     */
    private boolean shouldAutoReconnect;
    /**
     * Only the most recent trial timer is kept here. It is cancelled in onConnect, in onDisconnect
     * and on return from settings, so a stale chain cannot keep counting after one of those
     * events.
     */
    private volatile CountDownTimer reconnectTimer;
    /**
     * Counts the reconnect trials since the last reset. onDisconnect shows the reset dialog only
     * when this is exactly 3, and onConnect and autoReconnectTrial reset it to 0.
     */
    private int autoReconnectCounter = 0;

    //DialogBox  Alert
    private Dialog resetBluetoothDialog, resettingDialog;

    //Network state change
    private NwStateChangeReceiver networkStateChangeReceiver;

    //Firmware Update
    private FwUpdateDialogFragment fwUpdateDialogFragment;
    /**
     * Set in askForFwUpdatePermission and cleared only in setFwUpdateDialogSuccess. While it is
     * true, onDisconnect still updates the UI but starts no trials and shows no reset dialog.
     */
    private boolean firmwareUpdateInProgress = false;

    //Dashboard
    private DashboardFragment dashboardFragment;
    private HistoryFragment historyFragment;

    //ViewPager
    final int NUM_OF_PAGES = 2;


    /**
     * Icons for the selected tab, in tabTitles order.
     */
    private int[] imageResIdGreen = {
            R.drawable.ico_history_green,
            R.drawable.ico_dashboard_green
    };

    /**
     * Icons for the unselected tab, in tabTitles order.
     */
    private int[] imageResIdGrey = {
            R.drawable.ico_history_grey,
            R.drawable.ico_dashboard_grey
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters here: initializeView must run first, because init fills tvAppVersion
        // and tvUserEmail and setUpListeners attaches handlers to views that it looks up.
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        setContentView(R.layout.activity_lumo_lift);
        // Takes effect only if a sensor is already connected at creation; otherwise it does
        // nothing, and sensor errors are only logged.
        enableBuzzerVibrations();

        //Logged in user init
        LKLumoKitMgr.getInstance().getLoggedInUserAndSetOwner();

        initializeView();
        init();
        setUpListeners();
        initNavigationDrawer();

        // Sends the live-data command only when the delegate reports CONNECTED, which holds only
        // if a connection already exists from an earlier screen.
        fetchRealTimeDataFromSensor();
        initConsole();

        // Sets the pending flag before the upload. NwStateChangeReceiver.onConnected uploads again
        // while the flag stays true. Here the status is always "completed", while the receiver
        // works it out from a per-email preference.
        if (Common.isInternetReachable(this)) {
            Common.pendingMetadataUpload = true;
            String email = Common.getStringFromPreference(getApplicationContext(), "EMAIL");
            String password = Common.getStringFromPreference(getApplicationContext(), "PASSWORD");
            String firstName = Common.getStringFromPreference(getApplicationContext(), "FIRST_NAME");
            String lastName = Common.getStringFromPreference(getApplicationContext(), "LAST_NAME");
            String gender = Common.getStringFromPreference(getApplicationContext(), "GENDER");
            String birthDate = Common.getStringFromPreference(getApplicationContext(), "BDATE");
            double cms = Common.getDoubleFromPreference(getApplicationContext(), "HEIGHT_IN_CMS");
            double kgs = Common.getDoubleFromPreference(getApplicationContext(), "WEIGHT_IN_KGS");
            String onboardingStatus = Common.OnboardingStatus.completed.toString();
            Common.uploadOwnerMetadata(email, password, firstName, lastName, gender, birthDate, cms, kgs, onboardingStatus);
        }
    }

    /**
     * Shows the console entry only for an internal owner address; INVISIBLE hides the entry but
     * keeps the space it takes in the drawer layout.
     */
    private void initConsole() {
        String ownerEmail = Common.getStringFromPreference(getApplicationContext(), "EMAIL");
        int visibility = Common.isItAnInternalEmailAddress(ownerEmail) ? View.VISIBLE : View.INVISIBLE;
        tvConsole.setVisibility(visibility);

    }

    private void init() {
        // Runs while isActivityActive is still false, so at this point only the missing-adapter
        // snackbar can appear; onResume calls checkBLE again once the flag is true.
        checkBLE();
        //BT init
        if (bluetoothStateChangeReceiver == null)
            bluetoothStateChangeReceiver = new BTReceiver();

        // Paired with the unregisterReceiver calls in onDestroy; each instance registers each
        // receiver once.
        registerReceiver(bluetoothStateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        //NW Init
        if (networkStateChangeReceiver == null)
            networkStateChangeReceiver = new NwStateChangeReceiver();

        //NW Init
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateChangeReceiver, filter);
        // Points the shared delegate's sensor callbacks at this activity. onResume and both
        // onActivityResult branches repeat this to restore it as the target.
        sensorMgrDelegate = SensorMgrDelegate.getInstance();
        sensorMgrDelegate.setLiftActivity(this);
        sensorMgrDelegate.which_activity = SensorMgrDelegate.WHICH_ACTIVITY.LIFT;
        // If the package lookup fails, the error is logged and the version label keeps its layout
        // text.
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            UILog.error("UI", e.getMessage());
        }
        if (pInfo != null) {
            String version = pInfo.versionName;

            String ownerEmail = Common.getStringFromPreference(getApplicationContext(), "EMAIL");
            // Internal users also see the build number; for example versionName "2.1" with
            // versionCode 45 is shown as "2.1(45)".
            if (Common.isItAnInternalEmailAddress(ownerEmail)) {
                version += "(" + pInfo.versionCode + ")";
            }

            tvAppVersion.setText(version);
        }
        // Shows the stored owner email wrapped in parentheses in the drawer header.
        tvUserEmail.setText("("+Common.getStringFromPreference(this, "EMAIL") + ")");
    }

    /**
     * Rebuilds the stored logged-in user record so that it carries the last-seen sensor MAC saved
     * by onSensorOwn, keeping the previous login response.
     */
    private void retryAutoReconnectWithLastSeenSensor() {
        Timber.d("Retrying auto-reconnection with last sensor...");

        String owner = Common.getStringFromPreference(getApplicationContext(), "EMAIL");
        String password = Common.getStringFromPreference(getApplicationContext(), "PASSWORD");
        String sensorMacAddress = Common.getStringFromPreference(getApplicationContext(), "LAST_SEEN_SENSOR_MAC_ADDR");
        LKLumoKitMgr kit = LKLumoKitMgr.getInstance();
        LKLumoKitMgr.LKLoggedInUserDetails userDetails = kit.fetchLoggedInUser();

        // Stores a new record only when all three preferences are present; otherwise the kit keeps
        // its existing record.
        if (owner != null && password != null && sensorMacAddress != null) {
            LKLumoKitMgr.LKLoggedInUserDetails newUserDetails = new LKLumoKitMgr.LKLoggedInUserDetails(userDetails.getLoginResponse(), owner, password, sensorMacAddress);
            kit.storeLoggedInUser(newUserDetails);
        }
    }

    /**
     * Sends a BUZZSTR command whose single argument is "255" to the connected sensor. It does
     * nothing when no sensor is connected; a sensor exception is logged and not rethrown.
     */
    private void enableBuzzerVibrations() {
        Timber.d("Enabling sensor vibrations");

        try {
            LKSensorMgr sensorMgr = LKLumoKitMgr.getInstance().getSensorMgr();
            LKSensor connectedSensor = sensorMgr.getConnectedSensor();

            if (connectedSensor != null) {
                ArrayList<String> args = new ArrayList<String>();
                args.add("255");
                connectedSensor.sendCommand(LKSensor.LKSensorMessageType.BUZZSTR, args);
            }
        } catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
            Timber.e("Sensor vibrations not enabled, " + e.getMessage());
        }
    }

    private void initializeView() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.cl);

        // Tab titles are read from string resources so getSpannable can add them after the icon.
        tabTitles = new String[]{getResources().getString(R.string.str_history), getResources().getString(R.string.str_dashboard)};

        //Fonts
        Typeface robotoFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getAssets(), "GothamCondSSm-Book.otf");
        //Init the navigation drawer views
        navigationViewHeader = (NavigationView) findViewById(R.id.navigation_view_header);

        //Merge view
        View header = navigationViewHeader.getHeaderView(0);

        //Device status
        TextView tvNDTitle = (TextView) header.findViewById(R.id.tvNDTitle);
        tvNDTitle.setTypeface(gothamFont);

        ivIcon = (ImageView) header.findViewById(R.id.ivIcon);
        tvConnected = (TextView) header.findViewById(R.id.tvConnected);
        tvConnected.setTypeface(robotoFont);

        tvBatteryLabel = (TextView) header.findViewById(R.id.tvBatteryLabel);
        tvBatteryLabel.setTypeface(robotoFont);
        // Stays hidden until displayDeviceStatus finds a connected sensor whose battery charge it
        // can show.
        tvBatteryLabel.setVisibility(View.INVISIBLE);


        tvBattery = (TextView) header.findViewById(R.id.tvBattery);
        tvBattery.setTypeface(robotoFont);
        tvBattery.setText("");

        tvUserEmail = (TextView) header.findViewById(R.id.tvUserEmail);
        tvUserEmail.setTypeface(gothamFont);

        llDeviceStatus = (LinearLayout) header.findViewById(R.id.llDeviceStatus);

        tabTitles = new String[]{getResources().getString(R.string.str_history), getResources().getString(R.string.str_dashboard)};

        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Actionbar
        actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setTitle("");
        }

        //ViewPager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter creates the fragments on demand, and its getItem is where dashboardFragment
        // is assigned.
        MainFragmentPagerAdapter pagerAdapter =
                new MainFragmentPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);

        //Tab Layout
        tabs = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter's getPageTitle spans. Opening on
        // page 1 matches getPageTitle, which marks position 1 as selected.
        tabs.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(1);

        //Debugging
        tvConsole = (TextView) findViewById(R.id.tvConsole);

        tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
        //Feedback
        tvPolicies = (TextView) findViewById(R.id.tvPolicies);
        tvSendFeedback = (TextView) findViewById(R.id.tvSendFeedback);


    }

    /**
     * Drawer entries close the drawer after starting their screen, using the same right-in,
     * left-out slide for each.
     */
    private void setUpListeners() {
        llDeviceStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LiftActivity.this, DeviceDetailsActivity.class);
                // Started for a result so that onActivityResult can restore the delegate target
                // and redraw the status from the returned STATUS extra.
                startActivityForResult(intent, REQUEST_CODE_DEVICE_STATUS);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                drawerLayout.closeDrawers();
            }
        });

        // Returning true from an OnTouchListener consumes the event, so the pager does not scroll
        // on touch on pages 0 and 1. Page changes come from tab taps instead.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (viewPager.getCurrentItem() == 2) {
                    viewPager.setCurrentItem(1, false);
                    viewPager.setCurrentItem(2, false);
                    return false;
                }
                return true;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            // Gives the newly selected tab its green icon and the other tab its grey icon; with
            // two pages, positions 0 and 1 are the only cases.
            @Override
            public void onPageSelected(int position) {
                switch (position) {

                    case 0:
                        tabs.getTabAt(position).setText(getSpannable(position, true));
                        tabs.getTabAt(position + 1).setText(getSpannable(position + 1, false));
                        break;

                    case 1:
                        tabs.getTabAt(position).setText(getSpannable(position, true));
                        tabs.getTabAt(position - 1).setText(getSpannable(position - 1, false));
                        // Selecting the dashboard rebuilds its view for the current hour. The null
                        // check covers the time before the adapter has created it.
                        if (dashboardFragment != null) {
                            dashboardFragment.initView();
                            dashboardFragment.initForCurrentHour();
                        }
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tvPolicies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LiftActivity.this, PoliciesActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                drawerLayout.closeDrawers();
            }
        });

        tvConsole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LiftActivity.this, ConsoleActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                drawerLayout.closeDrawers();
            }
        });


        tvSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LiftActivity.this, SendFeedbackActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                drawerLayout.closeDrawers();

            }
        });
    }

    /**
     * Builds a tab label made of three spaces followed by the title, then replaces the first space
     * with the icon through an ImageSpan over the range 0 to 1. For index 0 with selected true,
     * the label is the green history icon, two spaces and the history title.
     */
    private Spannable getSpannable(int index, boolean selected) {

        Drawable image;
        if (selected)
            image = ContextCompat.getDrawable(getApplicationContext(), imageResIdGreen[index]);
        else
            image = ContextCompat.getDrawable(getApplicationContext(), imageResIdGrey[index]);

        // A Drawable draws nothing until its bounds are set, so the intrinsic size is applied
        // before the span uses it.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        SpannableString label = new SpannableString("   " + tabTitles[index]);
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        label.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        return label;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The device details screen sends back RESULT_OK with a STATUS extra; if the extra is
        // absent, the default of false makes the drawer show a not-connected state.
        if (requestCode == REQUEST_CODE_DEVICE_STATUS) {
            if (resultCode == Activity.RESULT_OK) {
                sensorMgrDelegate.setLiftActivity(this);
                sensorMgrDelegate.which_activity = SensorMgrDelegate.WHICH_ACTIVITY.LIFT;
                if (data != null) {
                    boolean isDeviceConnected = data.getBooleanExtra("STATUS", false);
                    displayDeviceStatus(isDeviceConnected);
                }
            }
        } else if (requestCode == REQUEST_CODE_SETTINGS_CLOSED) {
            // The settings branch runs for any result code. It always cancels the pending
            // reconnect timer, so no trial chain carries on from before settings was opened.
            sensorMgrDelegate.setLiftActivity(this);
            sensorMgrDelegate.which_activity = SensorMgrDelegate.WHICH_ACTIVITY.LIFT;
            if (reconnectTimer != null)
                reconnectTimer.cancel();

            if (data != null) {
                boolean userLoggedOut = data.getBooleanExtra("LoggedOut", false);
                // On logout, this activity finishes and onboarding starts in its place, each step
                // with its own slide transition.
                if (userLoggedOut) {
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    Intent i = new Intent(this, OnboardingActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);

                }
            }

        }
    }

    /**
     * Each drawer item opens its own screen; only settings uses startActivityForResult, so its
     * logout result can reach onActivityResult.
     */
    private void initNavigationDrawer() {
        navigationViewHeader.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                Intent i = null;
                int id = menuItem.getItemId();

                switch (id) {

                    case R.id.faqs:
                        i = new Intent(LiftActivity.this, FAQsActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        drawerLayout.closeDrawers();
                        break;

                    case R.id.howToSetTargetPosture:
                        drawerLayout.closeDrawers();
                        i = new Intent(LiftActivity.this, HowToSetTPActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        drawerLayout.closeDrawers();
                        break;

                    case R.id.howToWear:
                        i = new Intent(LiftActivity.this, HowToWearActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        drawerLayout.closeDrawers();
                        break;

                    case R.id.settings:
                        drawerLayout.closeDrawers();
                        i = new Intent(LiftActivity.this, SettingsActivity.class);
                        startActivityForResult(i, REQUEST_CODE_SETTINGS_CLOSED);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        drawerLayout.closeDrawers();
                        break;

                }

                // Returning true tells NavigationView that the selection was handled.
                return true;
            }
        });

        // Assigned here, after setUpListeners has created handlers that call
        // drawerLayout.closeDrawers. Those handlers run only on a later click, when the field is
        // already set.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            // Called when a drawer has settled in a completely closed state.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            // Called when a drawer has settled in a completely open state.
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Recomputes the status each time the drawer finishes opening, so the header
                // reflects connection and battery at that moment.
                displayDeviceStatus(getDeviceStatus());
            }
        };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        //calling sync state is necessary or else your hamburger icon wont show up
        actionBarDrawerToggle.syncState();
    }

    private void getPostureFeedbackValueFromSensor() {
        // Reads the posture feedback setting without refreshing the dashboard afterwards.
        getPostureFeedbackValueFromSensor(false);
    }

    /**
     * Sends a BSE_GET request that expects a BSE_GET reply, passing 10 as the request's numeric
     * argument; the handler runs when a response or failure status comes back.
     */
    private void getPostureFeedbackValueFromSensor(final boolean refreshDashboard) {
        // Send a request to the sensor to get the current posture feedback setting and store it to the SharedPrefs.
        LKSensor.LKSensorMessageType[] replies = new LKSensor.LKSensorMessageType[]{LKSensor.LKSensorMessageType.BSE_GET};
        try {
            LKSensorMgr sensorMgr = LKLumoKitMgr.getInstance().getSensorMgr();
            LKSensor connectedSensor = sensorMgr.getConnectedSensor();
            if (connectedSensor != null) {
                connectedSensor.sendRequest(LKSensor.LKSensorMessageType.BSE_GET, null, replies, 10, new LKSensor.LKSensorResponseHandler() {
                    @Override
                    public boolean handle(LKSensor.LKSensorResponseStatusCode status, JSONObject msg) {
                        if (status == LKSensor.LKSensorResponseStatusCode.OK) {
                            try {
                                long postureFeedback = msg.getLong("left");
                                // Any positive "left" value stores PF_ON as true, while 0 or a
                                // negative value stores false. A non-OK status leaves PF_ON as it
                                // was.
                                if (postureFeedback > 0) {
                                    Common.saveBoolToSharedPreferences(getApplicationContext(), "PF_ON", true);
                                } else {
                                    Common.saveBoolToSharedPreferences(getApplicationContext(), "PF_ON", false);
                                }
                            } catch (JSONException e) {
                                UILog.error("UI", "json parse err");
                            }
                        }
                        // The dashboard refresh runs whatever the status, even after a parse
                        // error; only the call from onSensorOwn passes true.
                        if (refreshDashboard && dashboardFragment != null)
                            dashboardFragment.onConnect();
                        return true;
                    }
                });
            }
        } catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
        }
    }

    /**
     * Supplies the two pages and their tab spans. FragmentPagerAdapter asks getItem only when a
     * page's fragment does not exist yet, so each fragment is created once per fragment manager
     * state.
     */
    private class MainFragmentPagerAdapter extends FragmentPagerAdapter {

        public MainFragmentPagerAdapter(FragmentManager mgr, Context c) {
            super(mgr);
        }

        final int PAGE_COUNT = 2;

        @Override
        public int getCount() {
            return (PAGE_COUNT);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {

                case 0:
                    // Changes the action bar title when the page is created, although
                    // initializeView has hidden title display.
                    if (actionbar != null)
                        actionbar.setTitle(getResources().getString(R.string.str_history));

                    return (HistoryFragment.newInstance());

                case 1:
                    if (actionbar != null)
                        actionbar.setTitle(getResources().getString(R.string.str_dashboard));

                    // Keeps the dashboard reference used by the sensor callbacks; it stays null
                    // until the pager first creates page 1.
                    dashboardFragment = DashboardFragment.newInstance();
                    return (dashboardFragment);
            }
            // getCount is 2, so the pager only asks for positions 0 and 1 and this null return is
            // never requested.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The starting spans make position 1 green, which matches the setCurrentItem(1) call
            // in initializeView.
            Spannable title = null;

            switch (position) {

                case 0:
                    title = getSpannable(position, false);
                    break;

                case 1:
                    title = getSpannable(position, true);
                    break;
            }

            return title;
        }

    }

    /**
     * Posts to the UI thread because sensor and broadcast callbacks may call it from other
     * threads. When the flag is true but no sensor is found, it falls back to the same red,
     * not-connected display as a false flag.
     */
    private void displayDeviceStatus(final boolean isDeviceConnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDeviceConnected) {
                    LKSensor connectedSensor = null;
                    try {
                        LKSensorMgr sensorMgr = LKLumoKitMgr.getInstance().getSensorMgr();
                        if (sensorMgr != null)
                            connectedSensor = sensorMgr.getConnectedSensor();

                        if (connectedSensor != null) {
                            tvConnected.setText(getString(R.string.str_connected));

                            // The icon turns orange at 20 percent or less and green above that;
                            // for example 20 gives orange and 21 gives green.
                            int batteryLevel = connectedSensor.getBatteryState().getBatteryCharge();
                            tvBattery.setText(" " + batteryLevel + "%");
                            tvBatteryLabel.setVisibility(View.VISIBLE);
                            if (batteryLevel <= 20)
                                ivIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.roundshape_orange));
                            else
                                ivIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.roundshape_green));

                        } else {
                            ivIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.roundshape_red));
                            tvConnected.setText(getNotConnectedSensorDisplayStatus());
                            tvBattery.setText("");
                            tvBatteryLabel.setVisibility(View.INVISIBLE);
                        }
                    } catch (LKSensorException e) {
                        UILog.error("UI", e.getMessage());
                    }
                } else {
                    ivIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.roundshape_red));
                    tvConnected.setText(getNotConnectedSensorDisplayStatus());
                    tvBattery.setText("");
                    tvBatteryLabel.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Picks the text in a fixed order: no stored sensor MAC gives "not paired", then Bluetooth off
     * gives "not connected", then the manager state gives searching, connecting or "not
     * connected". Any sensor exception also gives "not connected".
     */
    private String getNotConnectedSensorDisplayStatus() {
        String displayStatus;

        try {
            LKSensorMgr sensorMgr = LKLumoKitMgr.getInstance().getSensorMgr();
            if (sensorMgr.getUserDetails().getSensorMacAddr() == null) {
                displayStatus = getString(R.string.str_not_paired);
            } else {
                if (!sensorMgr.isBluetoothOn()) {
                    displayStatus = getString(R.string.str_not_connected);
                } else {
                    LKSensorMgr.State state = sensorMgr.getState();
                    if (state == LKSensorMgr.State.Discovering) {
                        displayStatus = getString(R.string.str_searching_sensor);
                    } else if (state == LKSensorMgr.State.AutoConnecting) {
                        displayStatus = getString(R.string.str_connecting_sensor);
                    } else {
                        displayStatus = getString(R.string.str_not_connected);
                    }
                }
            }
        } catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
            displayStatus = getString(R.string.str_not_connected);
        }

        return displayStatus;
    }

    /**
     * Returns true only when the sensor manager exists and reports a connected sensor; a null
     * manager or a sensor exception both give false.
     */
    private boolean getDeviceStatus() {
        boolean isDeviceConnected = false;

        try {
            if (LKLumoKitMgr.getInstance().getSensorMgr() != null) {
                LKSensor connectedSensor = LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor();
                if (connectedSensor != null)
                    isDeviceConnected = true;
                else
                    isDeviceConnected = false;
            }
        } catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
        }

        return isDeviceConnected;
    }

    /**
     * Asks the connected sensor to start sending live readings. A failure is logged and does not
     * stop creation.
     */
    private void fetchRealTimeDataFromSensor() {
        Timber.d("Fetching real-time data from sensor...");

        if (sensorMgrDelegate.getSensorState() == SensorMgrDelegate.SENSOR_STATE.CONNECTED) {
            try {
                LKSensor connectedSensor = LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor();

                if (connectedSensor != null) {
                    connectedSensor.sendGetLiveCmd();
                }
            } catch (LKSensorException e) {
                UILog.error("UI", e.getMessage());
                Timber.d("Fetching of real-time data failed, " + e.getMessage());
            }
        }
    }

    /***************************************************************/
    /*                  sensorDelegate callbacks                   */
    /***************************************************************/

    public void onSensorOwn() {

        // Saves the connected device's UUID under LAST_SEEN_SENSOR_MAC_ADDR, the key that
        // retryAutoReconnectWithLastSeenSensor reads back.
        try {
            LKSensorMgr sensorMgr = LKLumoKitMgr.getInstance().getSensorMgr();
            Common.saveStringToSharedPreferences(getApplicationContext(), "LAST_SEEN_SENSOR_MAC_ADDR", sensorMgr.getConnectedSensor().getDevice().getUUID());
        } catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
        }

        // The posture feedback request is sent only when the dashboard exists, and with
        // refreshDashboard set so that its reply calls dashboardFragment.onConnect.
        if (dashboardFragment != null) {
            dashboardFragment.initView();
            getPostureFeedbackValueFromSensor(true);
        }
        // The status is read again instead of assuming a connection, so the drawer header shows
        // the connected state and battery as they are now.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayDeviceStatus(getDeviceStatus());
            }
        });
    }

    public void onConnect() {
        // Besides showing the connected state, resets the reconnect counter and cancels any
        // running trial timer, which ends the reconnect chain.
        displayDeviceStatus(true);
        Common.dismissSnackbar();
        autoReconnectCounter = 0;
        if (reconnectTimer != null)
            reconnectTimer.cancel();
    }

    public void onDisconnect(final LKSensorManagerDelegate.DisconnectReasonCode reasonCode) {
        // Shows a red disconnect snackbar and marks the device disconnected. The dashboard hides
        // its posture feedback button because no sensor is there to answer.
        snackbarColor = String.format("#%06X", (0xffffff & ContextCompat.getColor(getApplicationContext(), R.color.instabug_annotation_color_red)));
        Common.displaySnackBar(getApplicationContext(), coordinatorLayout, snackbarColor, getString(R.string.str_dismiss), getString(R.string.str_lumo_lift_disconnected));
        displayDeviceStatus(false);
        if (dashboardFragment != null) {
            dashboardFragment.initView();
            dashboardFragment.hidePostureFeedbackBtn();
        }
        // The running timer is cancelled before the counter is checked, so at most one timer chain
        // is live after this call.
        if (reconnectTimer != null)
            reconnectTimer.cancel();

        if (!firmwareUpdateInProgress) {
            // The counter is exactly 3 only while the third trial's timer is running, because
            // onFinish resets it to 0 when that timer ends. A disconnect during that window offers
            // the reset dialog, unless the reason is DISCONNECT_CLEAN, in which case nothing more
            // happens.
            if (autoReconnectCounter == 3) {
                if (reasonCode != LKSensorManagerDelegate.DisconnectReasonCode.DISCONNECT_CLEAN) {
                    resetBluetoothDialog = CustomAlertDialogBuilder.createDialog(LiftActivity.this, getString(R.string.str_Toggle_ble_request), getString(R.string.str_Toggle_ble_message), getString(R.string.str_Reset_Bluetooth), getString(android.R.string.cancel));
                    Button dialogButtonCancel = (Button) resetBluetoothDialog.findViewById(R.id.dialogButtonCancel);
                    dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resetBluetoothDialog.dismiss();

                        }
                    });
                    Button dialogButtonOK = (Button) resetBluetoothDialog.findViewById(R.id.dialogButtonOK);
                    dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Shows the button-less resetting dialog and then disables the default
                            // adapter. BTReceiver.onBluetoothOn later dismisses both dialogs when
                            // Bluetooth comes back on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showResettingAlertDialog();
                                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    if (bluetoothAdapter != null)
                                        bluetoothAdapter.disable();
                                }
                            });

                            resetBluetoothDialog.dismiss();
                        }
                    });

                    resetBluetoothDialog.show();
                }
            } else {
                autoReconnectTrial();
            }
        }
    }

    /**
     * Has no buttons, so it stays open until onBluetoothOn dismisses it.
     */
    private void showResettingAlertDialog() {
        // Create a custom Alertdialog box
        resettingDialog = CustomAlertDialogBuilder.createDialogWithNoButtons(LiftActivity.this, getString(R.string.str_Toggle_ble_request), getString(R.string.str_Toggle_ble_wait));
        resettingDialog.show();
    }

    /* Activity Life Cycle */

    @Override
    public void onResume() {
        super.onResume();
        // Set before checkBLE, so a Bluetooth-off snackbar can now appear, unlike during onCreate.
        isActivityActive = true;
        sensorMgrDelegate.setLiftActivity(this);
        sensorMgrDelegate.which_activity = SensorMgrDelegate.WHICH_ACTIVITY.LIFT;
        checkBLE();

        try {
            LKSensor connectedSensor = LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor();

            if (connectedSensor != null) {
                Common.dismissSnackbar();
                // If the sensor holds newly transferred firmware, the update dialog is offered.
                // Because isActivityActive is already true here, askForFwUpdatePermission will
                // show it.
                if (connectedSensor.getFirmwareStatus() == LKSensor.LKSensorFirmwareStatus.NEW_FIRMWARE_TRANSFERRED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            askForFwUpdatePermission();
                        }
                    });
                }
                getPostureFeedbackValueFromSensor();
            }//END OF NULL CHECK
        } catch (LKSensorException e) {
            UILog.error("UI", e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared in both onStop and onPause, so no prompts or trials start while the screen is
        // not in the foreground.
        isActivityActive = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause comes first in the lifecycle, so the flag is already false before onStop runs.
        isActivityActive = false;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the two receivers registered in init. It also passes onDestroy on directly
        // to the dashboard fragment it created.
        isActivityActive = false;
        if (bluetoothStateChangeReceiver != null)
            unregisterReceiver(bluetoothStateChangeReceiver);
        if (networkStateChangeReceiver != null)
            unregisterReceiver(networkStateChangeReceiver);
        if (dashboardFragment != null)
            dashboardFragment.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Marks the activity active before onResume and lets the dashboard resume its own work.
        isActivityActive = true;
        if (dashboardFragment != null)
            dashboardFragment.onRestart();
    }

    @Override
    public void onBackPressed() {
        // Keeps the activity alive instead of finishing it, so returning to the app shows this
        // same instance.
        moveTaskToBack(true);
    }

    /*BLE*/
    public boolean checkBLE() {
        // Returns true only when an adapter exists and is enabled. A missing adapter always shows
        // an error snackbar, while a disabled one shows the settings snackbar only when
        // isActivityActive is true.
        boolean isBleEnabled = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            snackbarColor = String.format("#%06X", (0xffffff & getResources().getColor(R.color.instabug_annotation_color_red)));
            Common.displaySnackBar(getApplicationContext(), coordinatorLayout, snackbarColor, getString(R.string.str_dismiss), getString(R.string.str_Bluetooth_error_msg));
            Timber.e(getString(R.string.str_Bluetooth_error_msg));

        } else if (!bluetoothAdapter.isEnabled()) {
            if (isActivityActive) {
                snackbarColor = String.format("#%06X", (0xffffff & getResources().getColor(R.color.instabug_annotation_color_red)));
                Common.displaySnackBar(getApplicationContext(), coordinatorLayout, snackbarColor, getString(R.string.str_Settings), getString(R.string.str_turn_on_bluetooth));
                Timber.d("Bluetooth Off");
            }
        } else {
            Timber.d("Bluetooth On");
            isBleEnabled = true;
        }

        return isBleEnabled;
    }

    /*Bluetooth state change*/
    private class BTReceiver extends BTStateChangeBroadcastReceiver {

        /**
         * Unlike checkBLE, this does not check isActivityActive: it always shows the turn-on
         * snackbar and the disconnected status.
         */
        @Override
        public void onBluetoothOff() {
            snackbarColor = String.format("#%06X", (0xffffff & getResources().getColor(R.color.instabug_annotation_color_red)));
            Common.displaySnackBar(getApplicationContext(), coordinatorLayout, snackbarColor, getString(R.string.str_Settings), getString(R.string.str_turn_on_bluetooth));
            displayDeviceStatus(false);
        }

        @Override
        public void onBluetoothOn() {
            // Clears the Bluetooth snackbar and any reset dialogs, which closes the reset flow
            // started from onDisconnect's OK button.
            Common.dismissSnackbar();
            if (resetBluetoothDialog != null)
                resetBluetoothDialog.dismiss();

            if (resettingDialog != null)
                resettingDialog.dismiss();

            // The counter is reset only after a user-initiated off and on, so the reconnect trials
            // start again from zero.
            if (shouldAutoReconnect) {
                autoReconnectCounter = 0;
                shouldAutoReconnect = false;
            }

            displayDeviceStatus(getDeviceStatus());
        }

        @Override
        public void onUserTurningOff() {
            // Remember that the user turned Bluetooth off, so the reconnect counter is reset when it comes back on
            shouldAutoReconnect = true;
        }
    }

    /***************************************************************/
    /*                  Network State Change                      */
    /***************************************************************/
    private class NwStateChangeReceiver extends NwStateChangeBroadcastReceiver {

        /**
         * Retries the owner metadata upload on each connectivity change that reports connected,
         * while the pending flag stays true.
         */
        @Override
        public void onConnected() {

            //Note:  a pending metadata upload is retried once the network is connected
            if (Common.pendingMetadataUpload) {
                //Upload user data to backend
                String email = Common.getStringFromPreference(getApplicationContext(), "EMAIL");
                // The onboarding flag is stored per user under the email plus "_OB_COMPLETE"; if
                // it is true the status is "completed", otherwise "started".
                StringBuilder key = new StringBuilder(email).append("_").append("OB_COMPLETE");
                boolean completed = Common.getBooleanFromPreference(getApplicationContext(), key.toString());
                String onboardingStatus = completed ? Common.OnboardingStatus.completed.toString() : Common.OnboardingStatus.started.toString();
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

/*Firmware Update*/

    public void askForFwUpdatePermission() {

        // Only shown while the activity is active. The flag is set before the dialog appears so
        // that disconnects during the update skip reconnect handling; the dialog goes through the
        // platform fragment manager rather than the support one the pager uses.
        if (isActivityActive) {
            fwUpdateDialogFragment = new FwUpdateDialogFragment();
            firmwareUpdateInProgress = true;
            fwUpdateDialogFragment.show(getFragmentManager(), "fw_update_dialog");
        }
    }

    public void setFwUpdateDialogSuccess() {
        // Does nothing when no dialog was shown; otherwise it reports success, releases the dialog
        // reference and clears firmwareUpdateInProgress.
        if (fwUpdateDialogFragment != null) {
            fwUpdateDialogFragment.onSuccess();
            fwUpdateDialogFragment = null;
            firmwareUpdateInProgress = false;
        }
    }

    /**
     * Each trial increments the counter and waits 17 seconds, and onFinish then starts the next
     * trial until the counter reaches 3. Trace from 0: trials raise it to 1, 2 and 3, and the
     * third timer's end resets it to 0, about 51 seconds in all unless onConnect cancels the chain
     * first. Nothing runs while the activity is inactive.
     */
    private void autoReconnectTrial() {
        if (isActivityActive) {
            // A count above 3 is reset to 0 and no timer is started.
            if (autoReconnectCounter > 3) {
                autoReconnectCounter = 0;
            } else {
                autoReconnectCounter++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Created on the UI thread because CountDownTimer posts to the Looper of
                        // the thread that creates it. With the interval equal to the total and
                        // onTick left empty, only onFinish does any work.
                        reconnectTimer = new CountDownTimer(17000, 17000) {
                            public void onTick(long millisUntilFinished) {

                            }

                            public void onFinish() {
                                if (autoReconnectCounter == 3) {
                                    autoReconnectCounter = 0;

                                } else
                                    autoReconnectTrial();
                            }
                        }.start();

                    }
                });

            }
        }
    }
}
