package com.zenvarix.lumolift.screen.permissions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.UILog;

/**
 * Shown when location access was denied for good ("never ask again"): the app can no longer ask,
 * so this explains why Bluetooth scanning needs it and opens the app's system settings, where the
 * user can allow it.
 */
public class PermissionsSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.permissions_title));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        Typeface robotoFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getAssets(), "GothamCondSSm-Book.otf");

        TextView tvPermissionsTitle = (TextView) findViewById(R.id.tvPermissionsTitle);
        tvPermissionsTitle.setTypeface(gothamFont);

        TextView tvPermissionsBody = (TextView) findViewById(R.id.tvPermissionsBody);
        tvPermissionsBody.setTypeface(robotoFont);

        Button btnOpenSettings = (Button) findViewById(R.id.btnOpenSettings);
        btnOpenSettings.setTypeface(gothamFont);
        btnOpenSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
            }
        });
    }

    /**
     * Opens this app's page in the system settings and closes this screen, so the user comes back
     * to the onboarding page that asked.
     */
    private void openAppSettings() {
        // The "package:<name>" URI opens the details page for this app specifically.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        // If no settings screen can handle the intent, the error is only logged.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UILog.error("UI", e.getMessage());
        }
        // The screen finishes whether or not settings opened, so returning from settings lands on
        // the screen that asked.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // This must follow finish() so the reverse slide applies to this screen closing.
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Back behaves the same as Up: it finishes with the reverse slide.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
