/*
 * Fetches four threshold values (two posture-hour BigDecimals and two step-count ints) from cloud
 * app metadata, keeps them in a process-wide singleton and mirrors them into SharedPreferences.
 * getJudgement returns the in-memory copy unless asked to refresh. A successful cloud response
 * replaces the copy and is written to preferences. A failed one reloads whatever preferences hold,
 * with built-in defaults for each key never stored. The nested LKJudgementParameters class is
 * immutable once built and owns the preference keys, the defaults and the persistence.
 */
package com.zenvarix.lumokit.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvarix.lumokit.cloud.LKAppMetadataResponse;
import com.zenvarix.lumokit.cloud.LKCloudMgr;
import com.zenvarix.lumokit.util.LKUtil;

import java.math.BigDecimal;

public class LKJudge {

    /**
     * Eagerly created, so getInstance needs no locking and every caller shares the one cached
     * judgement.
     */
    private static final LKJudge s_instance = new LKJudge();

    public static LKJudge getInstance() {
        return s_instance;
    }

    /**
     * Volatile so a reader outside the synchronized getJudgement sees the reference written by the
     * last fetch.
     */
    private volatile LKJudgementParameters judgement;

    /**
     * Synchronized so concurrent refreshes run one cloud call at a time and cannot interleave
     * their writes to judgement. With _ignoreCachedJudgement false, only the first call hits the
     * network. With true, every call does, even when a value is cached.
     */
    public synchronized LKJudgementParameters getJudgement(LKCommonConstants.ApplicationId _applicationId, boolean _ignoreCachedJudgement) {

        if (judgement != null && !_ignoreCachedJudgement) {
            return judgement;
        }

        // metadata is always requested for the lumo lift, regardless of _applicationId
        LKAppMetadataResponse response = LKCloudMgr.getInstance().getAppMetadata(LKCommonConstants.ApplicationId.LUMO_LIFT);
        if (response.getStatus() == LKAppMetadataResponse.Status.OK) {
            // The cloud's posture "bad max" becomes the good threshold and "med max" the excellent
            // threshold; the step maxima map the same way.
            judgement = new LKJudgementParameters(response.getOrb_posture_bad_max_v2(),
                    response.getOrb_posture_med_max_v2(),
                    response.getOrb_steps_bad_max(),
                    response.getOrb_steps_med_max());

            judgement.writeToSharedPrefs();
            LKUtil.logd(LKJudge.class, "got new judgement from cloud=" + judgement);
        }
        /* if we didn't get a new judgement, look for one in the shared prefs, otherwise fallback to default */
        else {
            // Any non-OK status replaces the cached value here. A refresh that fails therefore
            // discards an earlier cloud result held in memory, unless that result was already
            // persisted by writeToSharedPrefs.
            judgement = LKJudgementParameters.readJudgementParamsFromSharedPrefs();
            LKUtil.loge(LKJudge.class, "falling back to default judgement or cached value because of server error=" + response + "\njudgement=" + judgement);

        }

        return judgement;
    }

    /**
     * @return judgement parameters which have the default threshold values
     */
    public static LKJudgementParameters createDefaultJudgement() {

        return new LKJudgementParameters();
    }

    public static final class LKJudgementParameters {
        public static final String POSTURE_HOURS_GOOD_THRESHOLD = "postureHoursGoodThreshold";
        public static final String POSTURE_HOURS_EXCELLENT_THRESHOLD = "postureHoursExcellentThreshold";
        public static final String STEPS_GOOD_THRESHOLD = "stepsGoodThreshold";
        public static final String STEPS_EXCELLENT_THRESHOLD = "stepsExcellentThreshold";

        /**
         * Uses the context and preference-file name held by LKLumoKitMgr, so that manager must be
         * set up before any read or write here.
         */
        private static SharedPreferences getSharedPrefs() {
            LKLumoKitMgr lumoKitMgr = LKLumoKitMgr.getInstance();
            return lumoKitMgr.getContext().getSharedPreferences(lumoKitMgr.getJudgementParamsSharedPrefsKey(),
                    Context.MODE_PRIVATE);
        }

        /**
         * Create an instance of {@link LKJudge.LKJudgementParameters}
         * from what was previously stored in shared preferences.<br/>
         * If no {@link SharedPreferences} are available,
         * create a new {@link LKJudgementParameters} with default threshold values.
         *
         * @return a {@link LKJudgementParameters} using all values stored
         * in {@link SharedPreferences} for the judgement params shared prefs key from {@link LKLumoKitMgr}
         */
        public static LKJudgementParameters readJudgementParamsFromSharedPrefs() {

            LKJudgementParameters judgement;

            SharedPreferences sharedPreferences = getSharedPrefs();

            if (sharedPreferences != null) {
                LKUtil.logd(LKJudge.class, "found judgement params in shared prefs");
                // Each key missing from the file falls back to its own default in the
                // SharedPreferences constructor. An empty file therefore yields the same values as
                // the no-argument constructor.
                judgement = new LKJudgementParameters(sharedPreferences);
            } else {
                LKUtil.logd(LKJudge.class, "didn't find judgement params in shared prefs");
                judgement = new LKJudgementParameters();
            }

            return judgement;
        }

        final BigDecimal postureHoursGoodThreshold;
        final BigDecimal postureHoursExcellentThreshold;
        final int stepsGoodThreshold;
        final int stepsExcellentThreshold;

        public LKJudgementParameters() {
            // new BigDecimal(double) keeps the exact binary value of 0.4, so toString prints a
            // long decimal expansion rather than 0.4.
            this.postureHoursGoodThreshold = new BigDecimal(0.4);
            this.postureHoursExcellentThreshold = new BigDecimal(0.6);
            this.stepsGoodThreshold = 500;
            this.stepsExcellentThreshold = 1500;
        }

        public LKJudgementParameters(BigDecimal postureHoursGoodThreshold,
                                     BigDecimal postureHoursExcellentThreshold,
                                     int stepsGoodThreshold,
                                     int stepsExcellentThreshold) {
            this.postureHoursGoodThreshold = postureHoursGoodThreshold;
            this.postureHoursExcellentThreshold = postureHoursExcellentThreshold;
            this.stepsGoodThreshold = stepsGoodThreshold;
            this.stepsExcellentThreshold = stepsExcellentThreshold;
        }

        public LKJudgementParameters(SharedPreferences preferences) {
            // Floats are widened to double before conversion, so a stored 0.6f reads back as
            // 0.60000002384185791015625, not the double-based default's value.
            this.postureHoursExcellentThreshold = new BigDecimal(preferences.getFloat(POSTURE_HOURS_EXCELLENT_THRESHOLD, 0.6f));
            this.postureHoursGoodThreshold = new BigDecimal(preferences.getFloat(POSTURE_HOURS_GOOD_THRESHOLD, 0.4f));
            this.stepsExcellentThreshold = preferences.getInt(STEPS_EXCELLENT_THRESHOLD, 1500);
            this.stepsGoodThreshold = preferences.getInt(STEPS_GOOD_THRESHOLD, 500);
        }

        /**
         * Convenience method for storing all the values in this object to shared preferences.
         */
        public void writeToSharedPrefs() {
            SharedPreferences preferences = getSharedPrefs();
            SharedPreferences.Editor editor = preferences.edit();
            // floatValue narrows each BigDecimal to float, so a cloud value with more precision
            // than a float comes back rounded after a write and read.
            editor.putFloat(POSTURE_HOURS_EXCELLENT_THRESHOLD, postureHoursExcellentThreshold.floatValue());
            editor.putFloat(POSTURE_HOURS_GOOD_THRESHOLD, postureHoursGoodThreshold.floatValue());
            editor.putInt(STEPS_EXCELLENT_THRESHOLD, stepsExcellentThreshold);
            editor.putInt(STEPS_GOOD_THRESHOLD, stepsGoodThreshold);
            // apply commits asynchronously, so a read issued immediately after may run before the
            // write reaches disk, though the in-memory preferences already reflect it.
            editor.apply();
        }

        public BigDecimal getPostureHoursGoodThreshold() {
            return this.postureHoursGoodThreshold;
        }

        public BigDecimal getPostureHoursExcellentThreshold() {
            return this.postureHoursExcellentThreshold;
        }

        public int getStepsGoodThreshold() {
            return this.stepsGoodThreshold;
        }

        public int getStepsExcellentThreshold() {
            return this.stepsExcellentThreshold;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("LKJudgementParameters{");
            sb.append("postureHoursGoodThreshold=").append(postureHoursGoodThreshold);
            sb.append(", postureHoursExcellentThreshold=").append(postureHoursExcellentThreshold);
            sb.append(", stepsGoodThreshold=").append(stepsGoodThreshold);
            sb.append(", stepsExcellentThreshold=").append(stepsExcellentThreshold);
            sb.append('}');
            return sb.toString();
        }
    }
}
