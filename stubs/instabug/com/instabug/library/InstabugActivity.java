// Bug-reporting SDK stand-in: the host activity the SDK's screens are shown in. Its layout holds
// instabug_fragment_container; the first screen comes in the intent (see intent(Context, Fragment)),
// and a tapped report-data row opens its details on top of the list.
package com.instabug.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.instabug.library.bugreporting.disclaimer.Disclaimer;
import com.instabug.library.bugreporting.disclaimer.DisclaimerDetailsFragment;
import com.instabug.library.bugreporting.disclaimer.DisclaimerListFragment;

public class InstabugActivity extends AppCompatActivity implements DisclaimerListFragment.Callbacks {
    private static final String EXTRA_FRAGMENT = "instabug.fragment";
    private static final String EXTRA_ARGS = "instabug.fragment.args";

    /** An intent that opens this activity showing a screen of the fragment's class and arguments. */
    public static Intent intent(Context context, Fragment screen) {
        return new Intent(context, InstabugActivity.class)
            .putExtra(EXTRA_FRAGMENT, screen.getClass().getName())
            .putExtra(EXTRA_ARGS, screen.getArguments());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instabug_lyt_activity);
        String screen = getIntent().getStringExtra(EXTRA_FRAGMENT);
        if (savedInstanceState == null && screen != null) {
            Fragment fragment = Fragment.instantiate(this, screen, getIntent().getBundleExtra(EXTRA_ARGS));
            getSupportFragmentManager().beginTransaction().add(R.id.instabug_fragment_container, fragment).commit();
        }
    }

    @Override
    public void onDisclaimerSelected(Disclaimer disclaimer) {
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.instabug_fragment_container, DisclaimerDetailsFragment.newInstance(disclaimer))
            .addToBackStack(null)
            .commit();
    }
}
