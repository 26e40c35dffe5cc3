/*
 * Settings menu with three text rows, each opening a child screen: terms of use, privacy policy
 * and licenses. onCreate must call initializeView before setUpListeners, because the listeners
 * attach to the TextViews that initializeView looks up. Each child screen opens with a right-in,
 * left-out slide. Leaving by the up arrow reverses that slide, while back leaves with a fade-in
 * and a slide-out to the bottom.
 */
package com.zenvarix.lumolift.screen.settings.navigationDrawerMenu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenvarix.lumolift.R;

public class PoliciesActivity extends AppCompatActivity {

    /**
     * Bound by initializeView and null until it runs.
     */
    private TextView tvTOS, tvPP, tvLicenses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policies);
        initializeView();
        setUpListeners();
    }

    /**
     * Sets the action bar title and up arrow, then binds the three rows from the inflated layout.
     */
    void initializeView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.str_your_lumo_lift));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        tvTOS = (TextView) findViewById(R.id.tvTOS);
        tvPP = (TextView) findViewById(R.id.tvPP);
        tvLicenses = (TextView) findViewById(R.id.tvLicenses);
    }

    void setUpListeners() {
        // Each row starts its screen and then overrides the opening animation; the override must
        // follow startActivity to apply to that transition.
        tvTOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PoliciesActivity.this, TermsOfUseActivity.class);
                startActivity(i);
                overridePendingTransition( R.anim.right_in, R.anim.left_out);
            }
        });

        tvPP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PoliciesActivity.this, PrivacyPoliciesActivity.class);
                startActivity(i);
                overridePendingTransition( R.anim.right_in, R.anim.left_out);
            }
        });

        tvLicenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PoliciesActivity.this, LicensesActivity.class);
                startActivity(i);
                overridePendingTransition( R.anim.right_in, R.anim.left_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back exits with a fade and a slide to the bottom, unlike the up arrow below.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_slide_out_bottom);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Up arrow: finish with the reverse of the slide used to open the child screens, and
            // report the item as handled.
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
}
