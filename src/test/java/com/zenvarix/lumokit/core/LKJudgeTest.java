package com.zenvarix.lumokit.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zenvarix.lumokit.LKTestSupport;
import com.zenvarix.lumokit.core.LKJudge.LKJudgementParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/**
 * LKJudge supplies the hourly posture/steps thresholds. Its cloud path is left to the cloud work;
 * this covers the local path getJudgement takes on any non-OK answer: stored thresholds, else defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class LKJudgeTest {

    @Test
    public void thresholdsFallBackToDefaultsThenToTheStoredOnes() {
        // Robolectric gives each test a fresh application, so the judgement preferences start
        // empty.
        LKLumoKitMgr mgr = LKTestSupport.init();

        // With nothing stored, the defaults are 0.4 and 0.6 for posture hours and 500 and 1500 for
        // steps.
        LKJudgementParameters fallback = LKJudgementParameters.readJudgementParamsFromSharedPrefs();
        assertEquals(0.4, fallback.getPostureHoursGoodThreshold().doubleValue(), 1e-6);
        assertEquals(0.6, fallback.getPostureHoursExcellentThreshold().doubleValue(), 1e-6);
        assertEquals(500, fallback.getStepsGoodThreshold());
        assertEquals(1500, fallback.getStepsExcellentThreshold());

        // what getJudgement persists after a successful cloud answer
        new LKJudgementParameters(new BigDecimal("0.35"), new BigDecimal("0.7"), 300, 1200)
                .writeToSharedPrefs();

        // Compared through doubleValue with a tolerance, so the BigDecimal scale the preferences
        // give back does not matter.
        LKJudgementParameters stored = LKJudgementParameters.readJudgementParamsFromSharedPrefs();
        assertEquals(0.35, stored.getPostureHoursGoodThreshold().doubleValue(), 1e-6);
        assertEquals(0.7, stored.getPostureHoursExcellentThreshold().doubleValue(), 1e-6);
        assertEquals(300, stored.getStepsGoodThreshold());
        assertEquals(1200, stored.getStepsExcellentThreshold());
        // kept per application id
        assertEquals(1200, mgr.getContext()
                .getSharedPreferences("lumokit.judgementparams.LB0100-4", Context.MODE_PRIVATE)
                .getInt(LKJudgementParameters.STEPS_EXCELLENT_THRESHOLD, 0));
    }
}
