package com.zenvarix.lumolift.screen.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvarix.lumolift.R;

/**
 * Screen that asks for coarse location at runtime and reports the outcome to its caller through
 * the "PERMISSION_GRANTED" extra.
 */
public class EnablePermissionsActivity extends AppCompatActivity {

    private TextView tvPermissionsTitle;
    private TextView tvPermissionsBody;
    private Button btnEnablePermissions;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * both sides must keep the same value.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enable_permissions);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Typeface robotoFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getAssets(), "GothamCondSSm-Book.otf");

        tvPermissionsTitle = (TextView) findViewById(R.id.tvPermissionsTitle);
        tvPermissionsTitle.setTypeface(gothamFont);

        tvPermissionsBody = (TextView) findViewById(R.id.tvPermissionsBody);
        tvPermissionsBody.setTypeface(robotoFont);

        btnEnablePermissions = (Button)findViewById(R.id.btnEnablePermissions);
        btnEnablePermissions.setTypeface(gothamFont);
        btnEnablePermissions.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runtime permission requests exist only from API 23 on; below that the
                        // permission is granted at install.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    PERMISSION_REQUEST_COARSE_LOCATION);
                        } else {
                            // Already granted (e.g. in the system settings): no request is made and
                            // no result arrives, so the screen reports the grant itself and closes.
                            setResult(Activity.RESULT_OK, new Intent().putExtra("PERMISSION_GRANTED", true));
                            overridePendingTransition(R.anim.left_in, R.anim.right_out);
                            finish();
                        }
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only results for this screen's own request code are handled; any other code is ignored.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                Intent intent = new Intent();
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The result is set before finish() so the caller receives it.
                    setResult(Activity.RESULT_OK, intent.putExtra("PERMISSION_GRANTED", true));
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    finish();
                }
                else if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    // If the user has checked "Never Ask Again" then this will return false
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    // When no rationale is to be shown after a denial, the screen closes and
                    // reports false. The caller still gets RESULT_OK, so it must read the extra
                    // rather than the result code.
                    if (!showRationale) {
                        // The user checked the "Never ask again" checkbox
                        setResult(Activity.RESULT_OK, intent.putExtra("PERMISSION_GRANTED", false));
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }
                    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // The user has not checked "Never ask again" and has denied permission.
                    }

                }
            }
        }
    }

    /**
     * Back is swallowed, so the screen can only be left through the button, with a permission
     * result.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

}
