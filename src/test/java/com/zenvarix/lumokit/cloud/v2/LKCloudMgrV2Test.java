/*
 * Drives the v2 cloud manager end to end against the test cloud. Each test creates a fresh account
 * and passes the uuid and token from its session response to every later call, so account creation
 * or login has to succeed first. Each call is wrapped in answer, which gives the call a handler
 * (h::accept) and returns the response that handler receives. The tests then check the status the
 * SDK derived and the parsed fields. One separate test feeds hand-made connections straight into
 * LKCloudUtil's response processors to check how bare status codes map to statuses.
 */
package com.zenvarix.lumokit.cloud.v2;

import static com.zenvarix.lumokit.LKTestSupport.answer;
import static com.zenvarix.lumokit.LKTestSupport.tlocal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvarix.devicelibrary.LBFirmware;
import com.zenvarix.devicelibrary.LBFirmwareLoader;
import com.zenvarix.lumokit.LKTestSupport;
import com.zenvarix.lumokit.cloud.v2.request.LKActivityUploadRequest;
import com.zenvarix.lumokit.cloud.v2.request.LKProfileRequest;
import com.zenvarix.lumokit.cloud.v2.response.LKActivityResponse;
import com.zenvarix.lumokit.cloud.v2.response.LKFirmwareResponse;
import com.zenvarix.lumokit.cloud.v2.response.LKProfileResponse;
import com.zenvarix.lumokit.cloud.v2.response.LKResponse;
import com.zenvarix.lumokit.cloud.v2.response.LKSessionResponse;
import com.zenvarix.lumokit.util.LKCloudUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenvarix.lumokit.cloud.v2.response.LKNetworkResponseStatus.CLIENT_ERROR;
import static com.zenvarix.lumokit.cloud.v2.response.LKNetworkResponseStatus.OK;
import static com.zenvarix.lumokit.cloud.v2.response.LKNetworkResponseStatus.SERVER_ERROR;
import static com.zenvarix.lumokit.cloud.v2.response.LKNetworkResponseStatus.UNAUTHORIZED_ERROR;

/** The v2 calls of LKCloudMgrV2, run through the SDK against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LKCloudMgrV2Test {

    /**
     * Every account the tests create uses this password, so the login calls can reuse it.
     */
    private static final String PW = "pw";
    private final LKCloudMgrV2 cloud;

    /**
     * JUnit builds a new instance for each test method, so init runs before every test and before
     * the singleton is fetched.
     */
    public LKCloudMgrV2Test() {
        LKTestSupport.init();
        cloud = LKCloudMgrV2.getInstance();
    }

    /**
     * Fails the test at once unless the status is OK, so callers can rely on the uuid and token it
     * returns.
     */
    private LKSessionResponse newAccount(String email) {
        LKSessionResponse created = answer(h -> cloud.createAccount(email, PW, h::accept));
        assertEquals(OK, created.getStatus());
        return created;
    }

    @Test
    public void sessionProfileAndPasswordReset() throws Exception {
        // The nanoTime suffix gives each run a new address, so the first createAccount cannot
        // collide with an account left by an earlier run. The second call with the same address
        // must then come back CLIENT_ERROR.
        String email = "v2user" + System.nanoTime() + "@lumo.test";
        LKSessionResponse created = newAccount(email);
        LKSessionResponse taken = answer(h -> cloud.createAccount(email, PW, h::accept));
        assertEquals(CLIENT_ERROR, taken.getStatus());
        // A wrong password is refused as UNAUTHORIZED_ERROR. The right one yields a session whose
        // uuid matches the one account creation returned.
        LKSessionResponse refused = answer(h -> cloud.loginSession(email, "wrong", h::accept));
        assertEquals(UNAUTHORIZED_ERROR, refused.getStatus());
        LKSessionResponse session = answer(h -> cloud.loginSession(email, PW, h::accept));
        assertEquals(OK, session.getStatus());
        assertEquals(created.getUuid(), session.getUuid());
        String uuid = session.getUuid(), token = session.getToken();

        // Before any upload the profile call still succeeds, but its name fields are null.
        LKProfileResponse empty = answer(h -> cloud.getProfile(uuid, token, h::accept));
        assertEquals(OK, empty.getStatus());
        assertNull(empty.getFname());
        LKProfileRequest profile = new LKProfileRequest("Ann", "Lee", "1990-05-17", "female", 170.0, 60.5,
                new JSONObject("{\"onboardingStatus\":\"started\"}"));
        LKResponse up = answer(h -> cloud.uploadProfile(uuid, token, profile, h::accept));
        assertEquals(OK, up.getStatus());
        LKProfileResponse got = answer(h -> cloud.getProfile(uuid, token, h::accept));
        assertEquals(Arrays.asList("Ann", "Lee", "1990-05-17", "female", 170.0, 60.5), Arrays.asList(got.getFname(),
                got.getLname(), got.getBdate(), got.getGender(), got.getHeight(), got.getWeight()));
        // 642902400 is 1990-05-17 00:00 UTC: 20 years with 5 leap days make 7305 days, plus 136
        // days into 1990 gives 7441 days, and 7441 × 86400 s = 642902400.
        assertEquals(642902400, got.getBirthdateUTC());
        // The age is worked out from the birth date when the test runs, so only a lower bound can
        // be fixed.
        assertTrue(Integer.parseInt(got.getAge()) >= 34);
        assertEquals("started", got.getJsonData().get("onboardingStatus").getAsString());
        // A token the cloud did not issue is refused even when the uuid is valid.
        LKProfileResponse stale = answer(h -> cloud.getProfile(uuid, "not-a-token", h::accept));
        assertEquals(UNAUTHORIZED_ERROR, stale.getStatus());

        // Password reset needs only the address: a registered one gives OK, and one never
        // registered gives CLIENT_ERROR.
        LKResponse reset = answer(h -> cloud.resetPassword(email, h::accept));
        assertEquals(OK, reset.getStatus());
        LKResponse unknown = answer(h -> cloud.resetPassword("nobody" + System.nanoTime() + "@lumo.test", h::accept));
        assertEquals(CLIENT_ERROR, unknown.getStatus());
    }

    /** A connection that answered code with no body, so its error stream is null. */
    private static HttpURLConnection noBody(int code) throws Exception {
        // connect and disconnect do nothing, so the URL is never contacted, and only
        // getResponseCode carries information.
        return new HttpURLConnection(new URL("https://cloud-api.example/api/v1/lumoprofile")) {
            @Override public int getResponseCode() { return code; }
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        };
    }

    @Test
    public void anErrorWithNoBodyKeepsTheStatusOfItsCode() throws Exception {
        // The status comes from the code alone. 401 and 403 map to UNAUTHORIZED_ERROR, 404 maps to
        // CLIENT_ERROR and 503 maps to SERVER_ERROR, and this holds across the plain, activity and
        // firmware processors.
        assertEquals(UNAUTHORIZED_ERROR, LKCloudUtil.processResponse(new LKResponse(), noBody(401)).getStatus());
        assertEquals(CLIENT_ERROR, LKCloudUtil.processResponse(new LKResponse(), noBody(404)).getStatus());
        assertEquals(SERVER_ERROR, LKCloudUtil.processResponseForActs(new LKActivityResponse(), noBody(503)).getStatus());
        assertEquals(UNAUTHORIZED_ERROR, LKCloudUtil.processResponseForFirmware(new LKFirmwareResponse(), noBody(403)).getStatus());
    }

    /**
     * Builds one record whose t is set an hour before its tlocal, so the two timestamps differ.
     * The type and delta are the same for every record.
     */
    private static LKActivityUploadRequest.Record record(String act, long tlocal, int pct) {
        LKActivityUploadRequest.Record r = new LKActivityUploadRequest.Record();
        r.setAct(act);
        r.setType("ACT");
        r.setT(tlocal - 3600);
        r.setTlocal(tlocal);
        r.setDelta(300);
        r.setPct(pct);
        return r;
    }

    @Test
    public void activityUpAndDownAndFirmware() throws Exception {
        String email = "v2user" + System.nanoTime() + "@lumo.test";
        LKSessionResponse s = newAccount(email);
        // t1 and t2 fall on Jan 15 and t3 falls on Jan 16, so the Jan 15 window below should
        // return only the first two.
        long t1 = tlocal("2024-01-15 10:05"), t2 = tlocal("2024-01-15 10:10"), t3 = tlocal("2024-01-16 09:00");
        LKActivityUploadRequest request = new LKActivityUploadRequest();
        request.setUserId(email);
        request.setSensorId("v2-sensor-" + System.nanoTime());
        request.setRecords(Arrays.asList(record("C_STEPS", t1, 100), record("C_STEPS", t2, 40), record("C_STEPS", t3, 9)));
        // Uploads all three records under the new session. The email is also the user id that the
        // recovery calls pass.
        LKResponse up = answer(h -> cloud.dataUpload(s.getUuid(), s.getToken(), request, h::accept));
        assertEquals(OK, up.getStatus());

        // Jan 15 only, one page of one act from the start, then the rest
        LKActivityResponse first = answer(h -> cloud.dataRecovery(s.getUuid(), s.getToken(), email,
                (int) tlocal("2024-01-15 00:00"), (int) tlocal("2024-01-15 23:59"), 1, 0, h::accept));
        // After the window come the arguments 1,0 and then 10,1. The first call yields t1 alone,
        // and the second starts after it and yields t2. t3 never appears because it lies outside
        // the window.
        LKActivityResponse rest = answer(h -> cloud.dataRecovery(s.getUuid(), s.getToken(), email,
                (int) tlocal("2024-01-15 00:00"), (int) tlocal("2024-01-15 23:59"), 10, 1, h::accept));
        // Flattening both pages into tlocal and pct pairs checks order, content and the page split
        // in a single comparison.
        List<Long> acts = new ArrayList<>();
        for (LKActivityResponse.Act a : first.getActs()) acts.addAll(Arrays.asList((long) a.getTlocal(), (long) a.getPct()));
        for (LKActivityResponse.Act a : rest.getActs()) acts.addAll(Arrays.asList((long) a.getTlocal(), (long) a.getPct()));
        assertEquals(Arrays.asList(t1, 100L, t2, 40L), acts);
        assertEquals("C_STEPS", first.getActs().get(0).getAct());

        // Given a current base revision of 100, the cloud offers newer firmware. Its data, loaded
        // as base firmware, carries revision 200 at address 0x2000.
        LKFirmwareResponse base = answer(h -> cloud.checkAndDownloadBaseFirmware(s.getUuid(), s.getToken(), "100", h::accept));
        assertEquals(OK, base.getStatus());
        assertTrue(base.isNewFirmwareAvailable());
        LBFirmwareLoader loader = new LBFirmwareLoader();
        LBFirmware fw = loader.firmwareInfoFor(LBFirmware.FirmwareType.FirmwareBase);
        loader.load(fw, base.getFirmwareData());
        assertEquals(200, fw.getRevision());
        assertEquals(0x2000, fw.getAddress());
        // A plugin revision of 300 gets no newer firmware, yet the status is still OK.
        LKFirmwareResponse plugin = answer(h -> cloud.checkAndDownloadPluginFirmware(s.getUuid(), s.getToken(), "300", h::accept));
        assertEquals(OK, plugin.getStatus());
        assertFalse(plugin.isNewFirmwareAvailable());
    }
}
