/*
 * Shows the licenses page in a WebView loaded from the URL held in the str_licenses_url string
 * resource. A progress bar stays up until a page finishes loading. onCreate inflates the layout
 * and then calls initView, which sets up the action bar, enables JavaScript and starts the load.
 * Back and the up arrow both finish the activity with a left-in, right-out transition.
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

public class LicensesActivity extends AppCompatActivity {

    private WebView wvLicenses;
    private ProgressBar pbLicenses;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);
        initView();
    }


    /**
     * Called once from onCreate after setContentView, because the findViewById lookups need the
     * inflated layout.
     */
    private void initView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.str_licenses));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        wvLicenses = (WebView) findViewById(R.id.wvLicenses);
        pbLicenses = (ProgressBar) findViewById(R.id.pbLicenses);
        // Made visible before the load starts; the client set below hides it in onPageFinished.
        pbLicenses.setVisibility(View.VISIBLE);
        wvLicenses.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wvLicenses.getSettings().setJavaScriptEnabled(true);
        wvLicenses.loadUrl(getString(R.string.str_licenses_url));
        // Installing a WebViewClient keeps link navigation inside this WebView instead of handing
        // it to another app.
        wvLicenses.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pbLicenses.setVisibility(View.GONE);
                pbLicenses.setVisibility(View.INVISIBLE);
            }

        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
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
     * Overrides without the annotation and skips super, finishing directly so the custom slide
     * applies.
     */
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }


}
