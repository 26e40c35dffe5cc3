/*
 * Loads the terms-of-use page, from a URL held in the string resources, into a WebView on this
 * screen, with a spinner until loading ends; up and back both close the screen with the same
 * slide-back animation.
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

/**
 * Shows the terms of use page in a WebView, with a spinner until loading finishes.
 */
public class TermsOfUseActivity extends AppCompatActivity {

    private WebView wvTOU;
    private ProgressBar pbTOU;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        initView();
    }

    private void initView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.str_terms_of_use));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        wvTOU = (WebView) findViewById(R.id.wvTOU);
        pbTOU = (ProgressBar) findViewById(R.id.pbTOU);
        // The spinner shows until the page has loaded.
        pbTOU.setVisibility(View.VISIBLE);
        // JavaScript is enabled before loadUrl so the page's scripts run on the first load.
        wvTOU.getSettings().setJavaScriptEnabled(true);
        // The client is set before loading so that onPageFinished fires for this page; that
        // callback is the only place the spinner is hidden. A custom client also keeps followed
        // links inside this WebView.
        wvTOU.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE keeps the spinner's layout space, unlike GONE; the callback can run
                // once per loaded page.
                pbTOU.setVisibility(View.INVISIBLE);
            }
        });
        wvTOU.loadUrl(getString(R.string.str_tos_url));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is consumed here; other items go to the superclass.
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Back and up share the same slide-back animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
