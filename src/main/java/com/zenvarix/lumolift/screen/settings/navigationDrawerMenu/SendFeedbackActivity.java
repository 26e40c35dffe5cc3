/*
 * Lets the user type a comment and send it to the cloud manager as feedback, or open a separate
 * suggestion screen. onCreate inflates the layout, initializeView looks up the three views and
 * sets their fonts, and only then does setUpListeners attach click handlers, since the handlers
 * need those views. A send goes through sendFeedback, which checks the text, the connection and
 * the cloud manager, then waits for an asynchronous reply that is handled on the UI thread.
 * Leaving by back, by up or by a successful send always finishes with the same slide-back
 * animation.
 */
package com.zenvarix.lumolift.screen.settings.navigationDrawerMenu;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvarix.lumokit.cloud.LKAppRatingResponse;
import com.zenvarix.lumokit.cloud.LKCloudMgr;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.common.UILog;

/**
 * Sends a written comment to the cloud as in-app feedback, and leads to the suggestion page.
 */
public class SendFeedbackActivity extends AppCompatActivity {

    private EditText etFeedback;
    /**
     * Disabled while a send is waiting for its reply and enabled again when any reply arrives, so
     * further taps cannot start a second send in the meantime.
     */
    private Button btnSendFeedback;
    private TextView tvSendSuggestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);
        initializeView();
        setUpListeners();
    }

    private void initializeView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.send_feedback));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // The Gotham face is used only for the send button; Roboto is used for the text field and
        // the suggestion link.
        Typeface robotoFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        Typeface gothamFont = Typeface.createFromAsset(getAssets(), "GothamCondSSm-Book.otf");

        etFeedback = (EditText) findViewById(R.id.etFeedback);
        etFeedback.setTypeface(robotoFont);

        btnSendFeedback = (Button) findViewById(R.id.btnSendFeedback);
        btnSendFeedback.setTypeface(gothamFont);

        tvSendSuggestion = (TextView) findViewById(R.id.tvSendSuggestion);
        tvSendSuggestion.setTypeface(robotoFont);
    }

    private void setUpListeners() {
        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });

        tvSendSuggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the suggestion screen on top of this one without finishing it, so back
                // returns here; right-in/left-out slides forward, the mirror of the
                // left-in/right-out used when leaving.
                startActivity(new Intent(SendFeedbackActivity.this, SendSuggestionActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
    }

    /**
     * Sends the comment through LKCloudMgr.giveFeedback; the screen closes once the cloud has it,
     * and stays open with the text on any error.
     */
    private void sendFeedback() {
        // Trimming first means a comment of only spaces counts as empty, and the tap then does
        // nothing, with no message.
        String comment = etFeedback.getText().toString().trim();
        if (comment.isEmpty()) {
            return;
        }

        // Connectivity is checked before the cloud manager is used, so an offline send fails at
        // once with a toast and the button stays enabled.
        if (!Common.isInternetReachable(this)) {
            Common.showLongToastOnScreen(getString(R.string.str_No_Network_Connection), this);
            return;
        }

        // A null manager is treated as the SDK not being set up; the user sees only the generic
        // error, while the detail goes to the log.
        LKCloudMgr cloudMgr = LKLumoKitMgr.getInstance().getCloudMgr();
        if (cloudMgr == null) {
            UILog.error("UI", "SendFeedbackActivity: LumoKit is not initialised");
            Common.showLongToastOnScreen(getString(R.string.str_Generic_error), this);
            return;
        }

        btnSendFeedback.setEnabled(false);
        cloudMgr.giveFeedback(comment, new LKCloudMgr.LKAppFeedbackResponseHandler() {
            @Override
            public void handleResponse(final LKAppRatingResponse resp) {
                // View and toast work is posted to the UI thread because the handler is not
                // assumed to run there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSendFeedback.setEnabled(true);
                        // A null response, or any status other than OK or NETWORK_ERROR, falls
                        // through to the generic error. Only OK closes the screen, so on any
                        // failure the typed text stays for a retry.
                        if (resp != null && resp.getStatusCode() == LKAppRatingResponse.Status.OK) {
                            Common.showLongToastOnScreen(getString(R.string.str_feedback_sent), SendFeedbackActivity.this);
                            finish();
                            overridePendingTransition(R.anim.left_in, R.anim.right_out);
                        } else if (resp != null && resp.getStatusCode() == LKAppRatingResponse.Status.NETWORK_ERROR) {
                            Common.showLongToastOnScreen(getString(R.string.str_Network_error), SendFeedbackActivity.this);
                        } else {
                            Common.showLongToastOnScreen(getString(R.string.str_Generic_error), SendFeedbackActivity.this);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled here; any other item goes to the superclass, and its
        // return value is passed through.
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

    @Override
    public void onBackPressed() {
        // finish is called in place of super.onBackPressed so the slide-back animation can be
        // applied right after it.
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
