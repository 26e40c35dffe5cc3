/*
 * Shows the suggestion page in a WebView loaded from the str_send_suggestion_url string resource,
 * with a progress bar shown until loading completes. onCreate inflates the layout and then calls
 * initView, which sets the action bar title and up arrow, enables JavaScript and starts the load.
 * Both ways out, back and the up arrow, finish the activity with a left-in, right-out transition.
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

public class SendSuggestionActivity extends AppCompatActivity {

    private WebView wvSAS;
    private ProgressBar pbSAS;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_suggestion);
        initView();
    }

    /**
     * Runs once from onCreate; the view lookups depend on the layout already being inflated.
     */
    private void initView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.str_send_suggestion));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        wvSAS = (WebView) findViewById(R.id.wvSAS);
        pbSAS = (ProgressBar) findViewById(R.id.pbSAS);
        // Visible during loading and hidden by onPageFinished in the client below.
        pbSAS.setVisibility(View.VISIBLE);
        wvSAS.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wvSAS.getSettings().setJavaScriptEnabled(true);
        wvSAS.loadUrl(getString(R.string.str_send_suggestion_url));
        // Setting a client keeps navigation inside the WebView; its onPageFinished may fire once
        // per loaded page, hiding the spinner each time.
        wvSAS.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pbSAS.setVisibility(View.GONE);
                pbSAS.setVisibility(View.INVISIBLE);
            }

        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Home arrow: close with the slide-back transition and mark the item handled; other
            // items go to the default handling.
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
     * Replaces default back handling entirely, finishing directly so the left-in, right-out
     * animation runs.
     */
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
