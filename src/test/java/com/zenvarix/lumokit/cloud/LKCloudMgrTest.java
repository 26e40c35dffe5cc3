/*
 * Exercises LKCloudMgr's cloud jobs end to end through the SDK instance that LKTestSupport.init
 * joins. Each test makes its own account with a nanoTime-based email, so earlier accounts cannot
 * get in the way. Jobs that take a handler are run through answer(), which idles the main looper
 * until the handler has stored a non-null response. Calls that return a response, and the firmware
 * check, are asserted straight after the call. Several tests then read back what the job left in
 * the SDK: the logged-in user, the goals, the aggregate DB or the shared preferences.
 */
package com.zenvarix.lumokit.cloud;

import static com.zenvarix.lumokit.LKTestSupport.act;
import static com.zenvarix.lumokit.LKTestSupport.answer;
import static com.zenvarix.lumokit.LKTestSupport.await;
import static com.zenvarix.lumokit.LKTestSupport.local;
import static com.zenvarix.lumokit.LKTestSupport.tlocal;
import static com.zenvarix.lumokit.core.LKCommonConstants.ApplicationId.LUMO_LIFT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.zenvarix.devicelibrary.LBFirmware;
import com.zenvarix.lumokit.LKTestSupport;
import com.zenvarix.lumokit.cloud.LKActivityDownloadResponse.ActivityRecord;
import com.zenvarix.lumokit.cloud.LKOwnSensorResponse.StatusCode;
import com.zenvarix.lumokit.core.LKCommonConstants.LKGender;
import com.zenvarix.lumokit.core.LKGoalsManager;
import com.zenvarix.lumokit.core.LKJudge.LKJudgementParameters;
import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumokit.core.LKLumoKitMgr.LKLoggedInUserDetails;
import com.zenvarix.lumokit.db.LKActivityDBManager;
import com.zenvarix.lumokit.db.LKAggregateDBManager;
import com.zenvarix.lumokit.db.LKAggregateDBManager.KVStoreKey;
import com.zenvarix.lumokit.db.LKDBConstants;
import com.zenvarix.lumokit.db.LKDataSource;
import com.zenvarix.lumokit.db.LKDataSource.AggregationPeriod;
import com.zenvarix.lumokit.db.LKDataSource.LKPeriodActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/** The v1 cloud jobs of LKCloudMgr, run through the SDK against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LKCloudMgrTest {

    private static final String PW = "pw";
    /**
     * JUnit builds a new instance for each test, so init runs once per test. It clears leftover
     * singletons only when the SDK's context is not the current Robolectric application.
     */
    private final LKLumoKitMgr mgr = LKTestSupport.init();
    private final LKCloudMgr cloud = mgr.getCloudMgr();

    /**
     * System.nanoTime makes each email different from those of earlier calls, so registration
     * never runs into an existing account by chance.
     */
    private static String newEmail() {
        return "user" + System.nanoTime() + "@lumo.test";
    }

    private StatusCode register(String email, String pw) {
        // "lumolift" and LUMO_LIFT are the app values the register call takes; only the status
        // code is returned.
        LKRegistrationResponse r = answer(h -> cloud.registerUser(email, pw, "lumolift", h::accept, LUMO_LIFT));
        return r.getStatusCode();
    }

    private LKLoginResponse login(String email, String pw) {
        return answer(h -> cloud.loginUser(email, pw, h::accept));
    }

    /** A new account, registered and logged in through the SDK; returns its email. */
    private String account() {
        String email = newEmail();
        // An account must be both registered and logged in, because later jobs use the owner set
        // by the login.
        assertEquals(StatusCode.OK, register(email, PW));
        assertEquals(LKLoginResponse.Status.OK, login(email, PW).getStatus());
        return email;
    }

    @Test
    public void registerGivesANewAccountAndRefusesATakenEmail() {
        String email = newEmail();
        assertEquals(StatusCode.OK, register(email, PW));
        // what the app shows as "account exists"
        assertEquals(StatusCode.WRONG_PASSWORD_ERROR, register(email, "other"));
    }

    @Test
    public void loginOfANewAccountHasNoRecordsAndAWrongPasswordIsRefused() {
        String email = newEmail();
        assertEquals(StatusCode.OK, register(email, PW));

        // The wrong password is tried first, so the owner checked below can only have come from
        // the successful login.
        assertEquals(LKLoginResponse.Status.BAD_LOGIN, login(email, "wrong").getStatus());
        LKLoginResponse first = login(email, PW);
        assertEquals(LKLoginResponse.Status.OK, first.getStatus());
        assertTrue(first.getRecords().isEmpty());
        assertEquals(email, mgr.getOwner());
        assertEquals(email, mgr.fetchLoggedInUser().getEmail());
    }

    @Test
    public void ownerMetadataIsWhatALaterLoginGetsAndTheStoredSensorMacSurvivesIt() {
        String email = account();
        String mac = "C4:BE:84:12:34:56"; // stored by the app once it owns a sensor
        // The stored user is rebuilt with a sensor MAC, so the test can show the metadata upload
        // keeps it.
        mgr.storeLoggedInUser(new LKLoggedInUserDetails(mgr.fetchLoggedInUser().getLoginResponse(), email, PW, mac));

        JsonObject data = new JsonObject();
        data.addProperty("onboardingStatus", "completed");
        // The birthdate is midnight UTC, and the later login returns it as "1990-05-17".
        LKUploadOwnerMetadataRequest request = new LKUploadOwnerMetadataRequest(new LKUploadOwnerMetadataRequest.Record()
                .setOwner(email).setPasswd(PW).setFname("Ann").setLname("Lee").setGender("male")
                .setBirthdate(Date.from(LocalDate.of(1990, 5, 17).atStartOfDay(ZoneOffset.UTC).toInstant()))
                .setHeight(new BigDecimal("180")).setWeight(new BigDecimal("72.5")).setJson_data(data));
        LKUploadOwnerMetadataResponse up = answer(h -> cloud.uploadOwnerMetadata(request, h::accept));
        assertEquals(LKUploadOwnerMetadataResponse.Status.OK, up.getStatus());
        assertEquals(mac, mgr.fetchLoggedInUser().getSensorMacAddr());
        // The uploaded gender string "male" becomes LKGender.MALE in the SDK.
        assertEquals(LKGender.MALE, mgr.getGender());

        LKLoginResponse later = login(email, PW);
        assertEquals(1, later.getRecords().size());
        LKLoginResponse.Record rec = later.getRecords().get(0);
        assertEquals(Arrays.asList("Ann", "Lee", "1990-05-17", "male"),
                Arrays.asList(rec.getFname(), rec.getLname(), rec.getBdate(), rec.getGender()));
        // compareTo is used because BigDecimal.equals also compares scale: 180 and 180.0 are not
        // equal, but they compare as 0.
        assertEquals(0, new BigDecimal("180").compareTo(rec.getHeight()));
        assertEquals(0, new BigDecimal("72.5").compareTo(rec.getWeight()));
        assertEquals("completed", rec.getJson_data().get("onboardingStatus").getAsString());
    }

    @Test
    public void aLoginRecordThatLeavesOutKeysIsReadAsIfTheyWereNull() {
        // The JSON leaves out bdate and height. RecordDeserializer has to map the missing keys to
        // null, not fail or use defaults.
        LKLoginResponse resp = new GsonBuilder()
                .registerTypeAdapter(LKLoginResponse.Record.class, new LKLoginResponse.RecordDeserializer())
                .create().fromJson("{\"records\":[{\"fname\":\"Ann\",\"gender\":\"male\"}]}", LKLoginResponse.class);
        LKLoginResponse.Record rec = resp.getRecords().get(0);
        assertEquals(Arrays.asList("Ann", null, "male", null), Arrays.asList(rec.getFname(), rec.getBdate(), rec.getGender(), rec.getHeight()));
        // Setting an owner from this partial response still yields a gender, taken from the one
        // record.
        mgr.setOwner(newEmail(), PW, resp, null);
        assertEquals(LKGender.MALE, mgr.getGender());
    }

    @Test
    public void passwordResetTakesALoginWithAHash() {
        // An email with '#' must survive the encoding of the reset request.
        String email = "ann#" + System.nanoTime() + "@lumo.test";
        assertEquals(StatusCode.OK, register(email, PW));
        LKResetPasswordResponse reset = answer(h -> cloud.resetPassword(email, h::accept));
        assertEquals(LKResetPasswordResponse.Status.OK, reset.getStatus());
    }

    @Test
    public void passwordResetKnowsItsLoginsAndAChangedPasswordIsTheOneThatWorks() {
        String email = account();
        LKResetPasswordResponse reset = answer(h -> cloud.resetPassword(email, h::accept));
        assertEquals(LKResetPasswordResponse.Status.OK, reset.getStatus());
        // An email that was never registered gets UNKNOWN_LOGIN_ERROR instead of OK.
        LKResetPasswordResponse unknown = answer(h -> cloud.resetPassword(newEmail(), h::accept));
        assertEquals(LKResetPasswordResponse.Status.UNKNOWN_LOGIN_ERROR, unknown.getStatus());

        LKChangePasswordResponse wrong = answer(h -> cloud.changePassword(email, "wrong", "pw2", h::accept));
        assertEquals(LKChangePasswordResponse.Status.BAD_LOGIN, wrong.getStatus());
        // A successful change also updates the password held by mgr and by the stored user, and
        // only the new password logs in afterwards.
        LKChangePasswordResponse changed = answer(h -> cloud.changePassword(email, PW, "pw2", h::accept));
        assertEquals(LKChangePasswordResponse.Status.OK, changed.getStatus());
        assertEquals("pw2", mgr.getPassword());
        assertEquals("pw2", mgr.fetchLoggedInUser().getPassword());
        assertEquals(LKLoginResponse.Status.BAD_LOGIN, login(email, PW).getStatus());
        assertEquals(LKLoginResponse.Status.OK, login(email, "pw2").getStatus());
    }

    @Test
    public void goalsGoUpToTheCloudAndCloudGoalsComeIntoTheDb() {
        String email = account();
        LKGoalsManager goals = mgr.getGoalsManager();
        LKGoal today = new LKGoal();
        today.setSteps(9000);
        today.setPosture(3600);
        goals.addGoal(today);
        // After a successful upload, the PENDING_GOALS_MERGE flag reads "false".
        goals.uploadLocalGoalsToCloud();
        LKAggregateDBManager agg = mgr.getAggregateDBManager();
        assertEquals("false", agg.getFromKVStore(KVStoreKey.PENDING_GOALS_MERGE));

        // getGoalsForOwner returns its response directly, so no answer() wait is needed.
        LKRetrieveGoalsResponse stored = cloud.getGoalsForOwner(email, PW, 0);
        assertEquals(LKRetrieveGoalsResponse.Status.OK, stored.getStatus());
        assertEquals(1, stored.getGoals().size());
        LKGoal got = stored.getGoals().get(0);
        // Steps and posture are cast to double so one list compare covers tlocal and both values.
        assertEquals(Arrays.asList(today.getTlocal(), 9000.0, 3600.0),
                Arrays.asList(got.getTlocal(), (double) got.getSteps(), (double) got.getPosture()));

        // a goal set on another phone reaches this one's DB at the next merge
        LKGoal jan10 = new LKGoal();
        jan10.setT(tlocal("2024-01-10 08:00"));
        jan10.setTlocal(tlocal("2024-01-10 00:00"));
        jan10.setSteps(5000);
        jan10.setPosture(1800);
        // Storing got again along with jan10 keeps today's goal on the cloud while adding the
        // older one.
        assertEquals(LKStoreGoalsResponse.Status.OK,
                cloud.storeGoalsForUser(email, PW, 0, LUMO_LIFT, Arrays.asList(got, jan10)).getStatus());
        goals.mergeCloudGoalsWithDBGoals(email, PW, agg);
        // After the merge, the goal for Jan 15 is the Jan 10 one. Today's goal is later than Jan
        // 15, so Jan 10 is the latest goal not after that day.
        LKGoal forJan15 = goals.getGoalForDay(local("2024-01-15 12:00"));
        assertEquals(Arrays.asList((double) tlocal("2024-01-10 00:00"), 5000.0, 1800.0),
                Arrays.asList(forJan15.getTlocal(), (double) forJan15.getSteps(), (double) forJan15.getPosture()));
    }

    /** One 5-minute slot of sensor records, as the activity DB stores them. */
    private static List<ActivityRecord> slot(String sensor, long t, String localTime, int steps, int goodSecs) {
        long tl = tlocal(localTime);
        // Three records share one t and tlocal: SG with 60, a step count and good-posture seconds.
        // Each is marked with the sensor id below.
        List<ActivityRecord> recs = Arrays.asList(act(t, tl, "SG", 60), act(t, tl, "C_STEPS", steps), act(t, tl, "C_BGSEC", goodSecs));
        for (ActivityRecord r : recs) r.setSensor_id(sensor);
        return recs;
    }

    /** The hourly steps and good-posture seconds of 2024-01-15 in the owner's aggregate DB, once it holds n hours. */
    private static List<Long> hoursOnJan15(String email, int n) {
        // The supplier returns null until n hours are present, so await keeps idling the main
        // looper while aggregation catches up.
        return await(() -> {
            List<Long> out = new ArrayList<>();
            for (LKPeriodActivity a : LKDataSource.getInstance(LKLumoKitMgr.getInstance().getContext()).getPeriodActivities(
                    email, local("2024-01-15 00:00"), local("2024-01-15 23:00"), AggregationPeriod.BY_HOUR)) {
                // Each hour adds three values: its start in epoch seconds, its steps and its
                // good-posture seconds.
                out.addAll(Arrays.asList(a.slotTime.getTime() / 1000, a.steps, a.goodPostureSecs));
            }
            return out.size() == 3 * n ? out : null;
        });
    }

    @Test
    public void uploadedActivityComesBackByRecoveryAtLoginAndBySyncLater() {
        // No register call comes first. The later login with this email and PW is expected to
        // succeed once the sensor is owned.
        String email = newEmail(), sensor = "sensor-" + System.nanoTime();
        // The explicit type argument is needed because getStatusCode is chained onto answer, and
        // Java cannot infer T from the lambda in that position.
        StatusCode owned = LKTestSupport.<LKOwnSensorResponse>answer(h -> cloud.ownSensor(email, PW, "lumolift", sensor, h::accept, LUMO_LIFT)).getStatusCode();
        assertEquals(StatusCode.OK, owned);
        // recorded and uploaded before this login, e.g. on another phone
        LKActivityDBManager before = LKActivityDBManager.getInstance(mgr.getContext(), LKDBConstants.LATEST_VERSION, email);
        before.insertRawActsInDB(slot(sensor, 1705313100L, "2024-01-15 10:05", 100, 200));
        before.startActDataUpload();
        // After the upload, the rows are deleted from the act table, so an empty table shows they
        // were sent.
        assertEquals(0, DatabaseUtils.queryNumEntries(before.getReadableDatabase(), "act")); // sent, so removed

        assertEquals(LKLoginResponse.Status.OK, login(email, PW).getStatus());
        long h10 = local("2024-01-15 10:00").getTime() / 1000, h11 = local("2024-01-15 11:00").getTime() / 1000;
        // The slot at 10:05 comes back through the recovery that the login starts, as the 10:00
        // hour with 100 steps and 200 good seconds.
        assertEquals(Arrays.asList(h10, 100L, 200L), hoursOnJan15(email, 1));

        LKAggregateDBManager agg = mgr.getAggregateDBManager();
        // This waits for the login's own sync to finish, so the explicit sync below runs on its
        // own.
        await(() -> agg.isDataSyncInProgress() ? null : true); // the login's own sync has run
        mgr.getActivityDBManager().insertRawActsInDB(slot(sensor, 1705316700L, "2024-01-15 11:05", 7, 300));
        mgr.getActivityDBManager().startActDataUpload();
        agg.startDataSyncInAsyncMode(email, PW);
        // The later sync adds the 11:00 hour while keeping the 10:00 hour unchanged.
        assertEquals(Arrays.asList(h10, 100L, 200L, h11, 7L, 300L), hoursOnJan15(email, 2));
    }

    @Test
    public void appMetadataReplacesTheStoredThresholds() {
        // These thresholds are written first, so the assertions can only pass if the cloud's
        // values replace them.
        new LKJudgementParameters(new BigDecimal("0.35"), new BigDecimal("0.7"), 300, 1200).writeToSharedPrefs();

        // Passing true makes getJudgement take the app metadata from the cloud; the returned
        // thresholds are the cloud's 0.4, 0.6, 500 and 1500.
        LKJudgementParameters judged = mgr.getJudgement(true);
        assertEquals(0, new BigDecimal("0.4").compareTo(judged.getPostureHoursGoodThreshold()));
        assertEquals(0, new BigDecimal("0.6").compareTo(judged.getPostureHoursExcellentThreshold()));
        assertEquals(Arrays.asList(500, 1500), Arrays.asList(judged.getStepsGoodThreshold(), judged.getStepsExcellentThreshold()));
        // The replacement is also written back to shared preferences, and a fresh read returns it.
        LKJudgementParameters kept = LKJudgementParameters.readJudgementParamsFromSharedPrefs();
        assertEquals(0.4, kept.getPostureHoursGoodThreshold().doubleValue(), 1e-6);
        assertEquals(1500, kept.getStepsExcellentThreshold());
    }

    /** Which of the three firmware answers came, and the files offered. */
    private static class FirmwareAnswer implements LKCloudMgr.LKNewFirmwareHandler {
        String answer;
        LBFirmware base, plugin;
        /**
         * Each callback prefixes the sensor string it gets, so a test can tell which callback
         * fired and for which sensor.
         */
        @Override public void firmwareUpdateAvailable(String s, LBFirmware b, LBFirmware p) { answer = "new " + s; base = b; plugin = p; }
        @Override public void firmwareIsUpToDate(String s) { answer = "current " + s; }
        @Override public void firmwareCheckFailed(String s) { answer = "failed " + s; }
    }

    @Test
    public void olderFirmwareIsOfferedAndLoadedWhileTheCloudsOwnOrNewerIsUpToDate() {
        account();
        String sensor = "AA:BB:" + System.nanoTime();
        FirmwareAnswer older = new FirmwareAnswer();
        // The check is asserted right after the call, so the handler has run before it returns. A
        // base revision of 100 is below the cloud's 200, which is enough to offer both files, with
        // the base at 0x2000 and the plugin at 0x10000.
        cloud.checkForNewFirmwareAndExecute("100", "300", sensor, older);
        assertEquals("new " + sensor, older.answer);
        assertEquals(Arrays.asList(200, 0x2000, 300, 0x10000), Arrays.asList(older.base.getRevision(),
                older.base.getAddress(), older.plugin.getRevision(), older.plugin.getAddress()));
        assertNotNull(older.base.getData());
        assertNotNull(older.plugin.getDigest());

        // Revisions equal to the cloud's, or above them, both count as up to date.
        for (String[] revs : new String[][] {{"200", "300"}, {"201", "301"}}) {
            FirmwareAnswer same = new FirmwareAnswer();
            cloud.checkForNewFirmwareAndExecute(revs[0], revs[1], sensor, same);
            assertEquals("current " + sensor, same.answer);
        }
    }

    @Test
    public void firmwareAndGoalsTakeAPasswordWithAPlusAndAnAmpersand() {
        // '+' and '&' change meaning in form or query encoding, so the password must be encoded
        // for the firmware and goals requests to authenticate.
        String email = newEmail(), pw = "pass+word&1", sensor = "AA:BB:" + System.nanoTime();
        assertEquals(StatusCode.OK, register(email, pw));
        assertEquals(LKLoginResponse.Status.OK, login(email, pw).getStatus());
        FirmwareAnswer older = new FirmwareAnswer();
        cloud.checkForNewFirmwareAndExecute("100", "300", sensor, older);
        assertEquals("new " + sensor, older.answer);
        assertEquals(LKStoreGoalsResponse.Status.OK,
                cloud.storeGoalsForUser(email, pw, 0, LUMO_LIFT, new ArrayList<LKGoal>()).getStatus());
    }

    @Test
    public void aProfileImageComesBackAsUploadedAndAnUnknownLabelHasNone() throws Exception {
        // With invalid image data refused, a download whose body is not an image cannot be taken
        // for one.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a text body is no image
        String email = account();
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        // The downloaded file goes into the cache directory beside the uploaded one, so the two
        // can be compared byte for byte.
        File image = new File(mgr.getContext().getCacheDir(), "me.png"), got = new File(image.getParent(), "got");
        Files.write(image.toPath(), png);

        LKUploadImageResponse up = answer(h -> cloud.uploadImage(email, PW, "profile", image.getPath(), h::accept));
        assertEquals(LKUploadImageResponse.Status.OK, up.getStatus());
        LKDownloadImageResponse down = answer(h -> cloud.downloadImage(email, PW, "profile", got.getPath(), h::accept));
        assertEquals(LKDownloadImageResponse.Status.OK, down.getStatus());
        assertArrayEquals(png, Files.readAllBytes(got.toPath()));
        // Nothing was uploaded under "cover", so that label answers NO_IMAGE.
        LKDownloadImageResponse none = answer(h -> cloud.downloadImage(email, PW, "cover", got.getPath(), h::accept));
        assertEquals(LKDownloadImageResponse.Status.NO_IMAGE, none.getStatus());
    }

    @Test
    public void inAppFeedbackIsTakenFromTheLoggedInUser() {
        account();
        // giveFeedback takes no email; it sends the feedback as the user logged in by account().
        LKAppRatingResponse sent = answer(h -> cloud.giveFeedback("Comfortable to wear all day", h::accept));
        assertEquals(LKAppRatingResponse.Status.OK, sent.getStatusCode());
    }
}
