/*
 * Shows the privacy policy in a WebView loaded from the str_pp_url string resource, with a
 * progress bar shown until a page finishes. onCreate inflates the layout and calls initView, which
 * configures the action bar, enables JavaScript and starts the load. Back and the up arrow both
 * close the screen with a left-in, right-out slide, the reverse of how PoliciesActivity opens it.
 */
package com.zenvarix.lumolift.screen.settings.navigationDrawerMenu;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenvarix.lumolift.R;

public class PrivacyPoliciesActivity extends AppCompatActivity {

    private WebView wvPP;
    private ProgressBar pbPP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policies);
        initView();
    }

    /**
     * Must run after setContentView so that the WebView and ProgressBar lookups find the inflated
     * views.
     */
    private void initView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.str_pp));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        wvPP = (WebView) findViewById(R.id.wvPP);
        pbPP = (ProgressBar) findViewById(R.id.pbPP);
        // Shown before loading starts and hidden by the client's onPageFinished callback.
        pbPP.setVisibility(View.VISIBLE);
        wvPP.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wvPP.getSettings().setJavaScriptEnabled(true);
        wvPP.loadUrl(getString(R.string.str_pp_url));
        // With a client set, links stay inside this WebView; onPageFinished hides the spinner
        // after each page load.
        wvPP.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pbPP.setVisibility(View.GONE);
                pbPP.setVisibility(View.INVISIBLE);
            }

        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Up arrow finishes with the same slide as back and reports the item as handled.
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

    /**
     * Overrides the default back behavior without calling super, so the custom exit animation is
     * the one that plays.
     */
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
