package com.zenvarix.lumokit;

import com.google.gson.Gson;
import com.zenvarix.lumokit.cloud.LKActivityDownloadResponse.ActivityRecord;
import com.zenvarix.lumokit.cloud.LKLoginResponse;
import com.zenvarix.lumokit.core.LKCommonConstants;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKSensor;
import com.zenvarix.lumokit.util.LKUtil;

import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/** Shared setup: the SDK is joined through LKLumoKitMgr as the app does. */
public final class LKTestSupport {

    public static LKLumoKitMgr init() {
        return LKLumoKitMgr.getInstance().init(RuntimeEnvironment.getApplication(),
                LKCommonConstants.ApplicationId.LUMO_LIFT, LKCommonConstants.LKPlatform.LUMO_LIFT, "test");
    }

    /** Sets a new owner as a login answered with {"records":[]} does; returns the email. */
    public static String login() {
        String email = "user" + System.nanoTime() + "@lumo.test";
        LKLoginResponse login = new LKLoginResponse();
        login.setRecords(new ArrayList<LKLoginResponse.Record>());
        init().setOwner(email, "pw", login, null);
        return email;
    }

    /** A local wall-clock time ("yyyy-MM-dd HH:mm") in the device time zone. */
    public static Date local(String ymdHm) {
        try {
            return LKUtil.dateFromLocalDateStr("yyyy-MM-dd HH:mm", ymdHm);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static long tlocal(String ymdHm) {
        return LKUtil.getTLocalSecsInCurrTimeZone(local(ymdHm));
    }

    /** A CACT record as LKSensor.handleCact builds it (parseCact's format, then Gson). */
    public static ActivityRecord act(long t, long tlocal, String act, int pct) {
        return new Gson().fromJson(LKUtil.format(LKSensor.SHORT_ACT_FORMAT, t, tlocal, 300, act, pct),
                ActivityRecord.class);
    }

    private LKTestSupport() {
    }
}
