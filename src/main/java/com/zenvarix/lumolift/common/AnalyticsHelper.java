/*
 * Wraps the Segment analytics client. init picks a write key based on whether the app came from
 * the Play Store, then installs a singleton. The other methods reach that singleton through
 * Analytics.with(ctx), so init is meant to run first. track converts a plain map into event
 * properties. refreshUser aliases and identifies the user by the stored email, and logoutUser
 * flushes pending events before clearing the identity.
 */
package com.zenvarix.lumolift.common;

import android.content.Context;

import com.zenvarix.lumolift.R;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import java.util.Map;

import org.jcodec.common.StringUtils;

public final class AnalyticsHelper {
    public static void init(Context ctx) {
        String segmentInternalKey = ctx.getString(R.string.SEGMENT_INTERNAL_KEY);
        String segmentExternalKey = ctx.getString(R.string.SEGMENT_EXTERNAL_KEY);
        // The external key is used only for Play Store installs; every other install source
        // reports under the internal key.
        String writeKey = Common.isAppDownloadedFromPlayStore(ctx) ? segmentExternalKey : segmentInternalKey;
        Analytics analytics = new Analytics.Builder(ctx, writeKey)
                .trackApplicationLifecycleEvents()
                .build();
        Analytics.setSingletonInstance(analytics);
    }

    public static void track(Context ctx, String message, Map<String, Object> properties){
        Properties props = null;
        // A null or empty map sends the event with null properties, not an empty Properties
        // object.
        if(properties != null && properties.size() > 0) {
            props = new Properties();
            for (String key : properties.keySet()) {
                Object value = properties.get(key);
                props.putValue(key, value);
            }
        }

        Analytics.with(ctx).track(message, props);
    }

    public static void track(Context ctx, String message){
        track(ctx, message, null);
    }

    public static void refreshUser(Context ctx){
        Traits traits = new Traits();
        // The onboarding status is always set; age is added only when the current user has one.
        traits.put("onboardingStatus", Common.isOnboardingDone(ctx) ? "completed" : "notStarted");

        Integer age = Common.getAgeFromCurrentUser(ctx);
        if(age != null)
            traits.putAge(age);

        String userId = Common.getStringFromPreference(ctx, "EMAIL");
        // With no stored email, nothing is sent and the traits built above are dropped. Alias runs
        // before identify so that earlier anonymous events link to this ID.
        if(!StringUtils.isEmpty(userId)) {
            Analytics.with(ctx).alias(userId);
            Analytics.with(ctx).identify(userId, traits, null);
        }
    }

    public static void logoutUser(Context ctx){
        // Flushing first sends queued events under the current identity before reset clears it.
        Analytics.with(ctx).flush();
        Analytics.with(ctx).reset();
    }
}
