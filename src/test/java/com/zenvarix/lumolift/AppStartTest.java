/*
 * Checks that starting the launcher activity under the manifest's Application initialises LumoKit
 * and shows the start-up page of onboarding, with its sign-up and login buttons visible.
 */
package com.zenvarix.lumolift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumolift.custom.CustomViewPager;
import com.zenvarix.lumolift.screen.onboarding.OnboardingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher activity starts, with the manifest's Application set up, on the first onboarding page. */
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherStartsOnTheFirstOnboardingPage() {
        // app comes from AppTestBase and is the Application named in the test configuration.
        assertTrue(app instanceof LumoLiftApplication);
        assertNotNull("LumoKit is initialised by the Application", LKLumoKitMgr.getInstance().getCloudMgr());

        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Idling runs the work posted to the main thread during setup before anything is checked.
        idle();

        assertFalse(activity.isFinishing());
        CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.pager);
        // The pager index must equal the value of the start-up screen.
        assertEquals(OnboardingActivity.SCREEN.SCREEN_START_UP.value, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.SignUpButton).isShown());
        assertTrue(activity.findViewById(R.id.LoginButton).isShown());
    }
}
