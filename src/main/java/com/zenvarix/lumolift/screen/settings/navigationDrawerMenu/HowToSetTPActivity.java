/*
 * Hosts TargetPostureFragment to show the user how to set a target posture, and shows a popup once
 * when a calibration is reported. On creation it registers itself with SensorMgrDelegate as the
 * HOWTOSETTP screen, then adds the fragment. onCalibration is public so code outside the class can
 * call it, and it only acts between onResume and onStop. Each resume hides the fragment's title
 * text and starts its two videos. Leaving through Back or Up clears the popup flag.
 */
package com.zenvarix.lumolift.screen.settings.navigationDrawerMenu;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.SensorMgrDelegate;
import com.zenvarix.lumolift.screen.onboarding.TargetPostureFragment;

public class HowToSetTPActivity extends AppCompatActivity {

    private TargetPostureFragment howToSetTP;
    private SensorMgrDelegate sensorMgrDelegate;

    /**
     * Set once the target-posture popup has been shown, so later calibration calls on this
     * instance add no further popups. It is cleared only when leaving through Back or Up.
     */
    private boolean calibrationPopupShown = false;

    /**
     * True between onResume and onStop. onCalibration ignores calls outside that window.
     */
    public volatile boolean isActivityActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_set_tp);

        // init runs before initializeView, so the delegate points at this activity before the
        // fragment is added.
        init();
        initializeView();
    }

    void init()
    {
        sensorMgrDelegate = SensorMgrDelegate.getInstance();
        sensorMgrDelegate.setHowToSetTPActivity(this);
        sensorMgrDelegate.which_activity = SensorMgrDelegate.WHICH_ACTIVITY.HOWTOSETTP;
    }

    void initializeView()
    {
        // Action Bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.str_set_target_posture_title));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment instance is kept so onResume can reach its title and its two video views.
        howToSetTP = TargetPostureFragment.newInstance();
        ft.replace(R.id.howToSetTP, howToSetTP);
        ft.commit();
    }

    public void onCalibration()
    {
        if (isActivityActive)
        {
            // The popup is built and shown on the UI thread. When the call is already on that
            // thread, the runnable runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // popup of TP Enabled.
                    final Dialog popup = new Dialog(HowToSetTPActivity.this);

                    if (!calibrationPopupShown)
                    {
                        popup.setContentView(R.layout.target_posture_enabled_popup_view);

                        // The typefaces are loaded from assets each time the popup is built.
                        Typeface robotoFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
                        Typeface gothamFont = Typeface.createFromAsset(getAssets(), "GothamCondSSm-Book.otf");


                        TextView title = (TextView)popup.findViewById(R.id.target_posture_popup_title);
                        title.setTypeface(gothamFont);

                        TextView body = (TextView)popup.findViewById(R.id.target_posture_popup_body);
                        body.setTypeface(robotoFont);

                        Button button = (Button)popup.findViewById(R.id.target_posture_popup_button);
                        button.setTypeface(gothamFont);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                            }
                        });
                        popup.show();
                        calibrationPopupShown = true;
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActivityActive = true;

        // howToSetTP is set in onCreate, which runs before the first onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                howToSetTP.showTitleText(false);

                // Resume UI
                howToSetTP.getVideoView1().setVisibility(View.VISIBLE);
                howToSetTP.getVideoView1().start();

                howToSetTP.getVideoView2().setVisibility(View.VISIBLE);
                howToSetTP.getVideoView2().start();
            }
        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        isActivityActive = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Clearing the flag as the screen closes. The Up button does the same.
        calibrationPopupShown = false;

        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                calibrationPopupShown = false;

                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }
}
