/*
 * Shows the onboarding wear fragment as a screen of its own, with an action bar that has an up
 * arrow. onCreate attaches a new fragment instance to the howToWear container. onResume then hides
 * the fragment's next button and title and starts its video, which relies on onCreate having set
 * the field first. onPause calls the fragment's video routine again. Both exits, back and the up
 * arrow, close the activity with a left-in, right-out transition, and a volatile flag records
 * whether the activity is between onResume and onStop.
 */
package com.zenvarix.lumolift.screen.settings.navigationDrawerMenu;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.screen.onboarding.WearYourLumoLiftFragment;

public class HowToWearActivity extends AppCompatActivity implements WearYourLumoLiftFragment.OnFragmentInteractionListener {

    /**
     * Assigned on each onCreate and dereferenced in onResume and onPause, so both depend on
     * onCreate having run first.
     */
    private WearYourLumoLiftFragment howToWear;
    /**
     * True from onResume until onStop; volatile so that a read from another thread sees the latest
     * write.
     */
    volatile public boolean isActivityActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_wear);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.str_How_to_wear));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Replace rather than add, so a container that already holds a restored fragment ends up
        // with only this new instance.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        howToWear = WearYourLumoLiftFragment.newInstance();
        ft.replace(R.id.howToWear, howToWear);
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityActive =true;
        // onResume already runs on the UI thread, so runOnUiThread executes this block immediately
        // instead of posting it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide the fragment's next button and title text, then show its video view and
                // start it before the fragment's own video routine runs.
                howToWear.showNextButton(false);
                howToWear.showTitleText(false);
                howToWear.getVideoView().setVisibility(View.VISIBLE);
                howToWear.getVideoView().start();
                howToWear.startVideosInHowToWearView();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityActive = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        howToWear.startVideosInHowToWearView();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Swaps the default exit animation for left-in, right-out, the same one used by the up
        // arrow path.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Action bar up arrow: finish with the same transition as back and report the item as
            // handled.
            case android.R.id.home:
                finish();
                overridePendingTransition( R.anim.left_in, R.anim.right_out);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onFragmentInteraction(String fragName) {

    }
}
