/*
 * Shows the FAQ page, whose address comes from a string resource, in a WebView with JavaScript
 * enabled and the page scaled to fit the screen. A progress bar covers the view until the page
 * finishes loading. Up and Back both close the screen with the same slide-out animation.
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

public class FAQsActivity extends AppCompatActivity {

    private WebView wvFAQs;
    private ProgressBar pbFAQs;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs);

        initView();
    }

    /**
     * InitView
     */
    private void initView() {

        // Action Bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.str_FAQs));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        wvFAQs = (WebView)findViewById(R.id.wvFAQs);
        pbFAQs = (ProgressBar)findViewById(R.id.pbFAQs);

        pbFAQs.setVisibility(View.VISIBLE);

        wvFAQs.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wvFAQs.getSettings().setJavaScriptEnabled(true);
        wvFAQs.getSettings().setLoadWithOverviewMode(true);
        // Wide viewport together with overview mode lays the page out at its own width and zooms
        // it out to fit the screen.
        wvFAQs.getSettings().setUseWideViewPort(true);
        wvFAQs.loadUrl(getString(R.string.str_faqs_url));
        // onPageFinished hides the progress bar that was made visible before loading started.
        wvFAQs.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url)
            {
                //hide Progress Bar if loading page is done
                pbFAQs.setVisibility(View.GONE);
                pbFAQs.setVisibility(View.INVISIBLE);
            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up behaves like Back: the activity ends with the left-in, right-out slide.
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
