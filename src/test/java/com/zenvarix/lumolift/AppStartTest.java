package com.zenvarix.lumolift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.ActivityThread;
import android.content.ContextWrapper;
import android.view.View;

import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumolift.custom.CustomViewPager;
import com.zenvarix.lumolift.screen.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowLooper;

/**
 * The launcher activity starts, with the manifest's Application set up, on the first onboarding
 * page. There is no cloud and no sensor here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LumoLiftApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

    @Test
    public void launcherStartsOnTheFirstOnboardingPage() {
        // A device grants INTERNET at install; Robolectric grants nothing, and the Application's
        // analytics set-up requires it, so it is granted before the Application is created.
        ActivityThread activityThread = (ActivityThread) RuntimeEnvironment.getActivityThread();
        ShadowContextWrapper context = Shadow.extract(new ContextWrapper(activityThread.getSystemContext()));
        context.grantPermissions(Manifest.permission.INTERNET);

        assertTrue(RuntimeEnvironment.getApplication() instanceof LumoLiftApplication);
        assertNotNull("LumoKit is initialised by the Application", LKLumoKitMgr.getInstance().getCloudMgr());

        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        ShadowLooper.idleMainLooper();
        OnboardingActivity activity = controller.get();

        assertFalse(activity.isFinishing());
        CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.pager);
        assertEquals(OnboardingActivity.SCREEN.SCREEN_START_UP.value, pager.getCurrentItem());
        assertEquals(OnboardingActivity.SCREEN.SCREEN_START_UP, OnboardingActivity.screen);

        View signUp = activity.findViewById(R.id.SignUpButton);
        View logIn = activity.findViewById(R.id.LoginButton);
        assertNotNull(signUp);
        assertNotNull(logIn);
        assertTrue(signUp.isShown());
        assertTrue(logIn.isShown());

        controller.pause().stop().destroy();
    }
}
