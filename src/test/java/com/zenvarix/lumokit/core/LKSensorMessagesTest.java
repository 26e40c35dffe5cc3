/*
 * Checks message traffic with a connected, owned sensor. Settings sent as commands are read back
 * through requests whose handler fills a map. Posture the sensor reports reaches the two real-time
 * delegates as judgements and as states. Some of this work runs on SDK threads, so results are
 * gathered in thread-safe lists and polled with await rather than read after a single idle.
 */
package com.zenvarix.lumokit.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvarix.lumokit.core.LKSensor.LKRealTimePostureJudgement;
import com.zenvarix.lumokit.core.LKSensor.LKRealTimePostureState;
import com.zenvarix.lumokit.core.LKSensor.LKSensorMessageType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import sensor.PostureSensor;

public class LKSensorMessagesTest extends SensorTestBase {

    @Test
    public void commandsAndRequestsRoundTrip() throws Exception {
        PostureSensor sensor = connectOwnedSensor();
        LKSensor connected = mgr.getConnectedSensor();
        // These set the values the requests below read back: ALERTLEN 30 is read through
        // AL_LEN_GET, and CHTOG 0 is read through CHTOG itself.
        connected.sendCommand(LKSensorMessageType.ALERTLEN, Collections.singletonList("30"));
        connected.sendCommand(LKSensorMessageType.CHTOG, Collections.singletonList("0"));
        connected.buzz();
        Map<LKSensorMessageType, JSONObject> replies = new HashMap<>();
        for (LKSensorMessageType request : Arrays.asList(LKSensorMessageType.AL_LEN_GET, LKSensorMessageType.CHTOG, LKSensorMessageType.BSE_GET)) {
            // Each request names the reply type it expects. The handler keeps only OK replies, so
            // a reply that is missing or not OK makes its lookup below return null and the test
            // fail.
            connected.sendRequest(request, null, new LKSensorMessageType[] {request}, 10, new LKSensor.LKSensorResponseHandler() {
                @Override
                public boolean handle(LKSensor.LKSensorResponseStatusCode status, JSONObject msg) {
                    if (status == LKSensor.LKSensorResponseStatusCode.OK) replies.put(request, msg);
                    return true;
                }
            });
        }
        // The map is read only after idle has let the queued replies be handled.
        idle();
        assertEquals(30, replies.get(LKSensorMessageType.AL_LEN_GET).getInt("val"));
        assertEquals(0, replies.get(LKSensorMessageType.CHTOG).getInt("val"));
        assertEquals(32000, replies.get(LKSensorMessageType.BSE_GET).getInt("val"));   // set while owning
        assertEquals(1, sensor.buzzes());
    }

    @Test
    public void livePostureIsJudgedForTheRealTimeDelegates() throws Exception {
        PostureSensor sensor = connectOwnedSensor();
        LKSensor connected = mgr.getConnectedSensor();
        // CopyOnWriteArrayList lets the delegates append from other threads while the test thread
        // reads.
        List<LKRealTimePostureJudgement> judgements = new CopyOnWriteArrayList<>();
        List<LKRealTimePostureState> states = new CopyOnWriteArrayList<>();
        connected.setRealTimePostureDelegate(judgements::add);
        connected.setRealTimePostureDetectionDelegate(states::add);

        // Four readings go in and four come out, in order. Sitting badly maps to FORWARD and
        // standing maps to BACK, and both are judged BAD.
        sensor.setPosture("sit_good", 88);
        sensor.setPosture("sit_bad", 70);
        sensor.setPosture("stand", 101);
        sensor.setPosture("not_worn", 0);
        // The lists fill asynchronously, so await polls until both hold four entries.
        await(() -> judgements.size() == 4 && states.size() == 4);
        assertEquals(Arrays.asList(LKRealTimePostureJudgement.GOOD, LKRealTimePostureJudgement.BAD,
                LKRealTimePostureJudgement.BAD, LKRealTimePostureJudgement.NOT_WORN), judgements);
        assertEquals(Arrays.asList(LKRealTimePostureState.GOOD, LKRealTimePostureState.FORWARD,
                LKRealTimePostureState.BACK, LKRealTimePostureState.NOT_WORN), states);

        connected.sendGetLiveCmd();                  // the day's totals, judged by LKJudge's thresholds
        // The hour's judgements are also set asynchronously. SLOUCHY and AT_REST result from the
        // sensor's totals measured against the thresholds.
        await(() -> connected.getCurrentHourPostureJudgement() == LKCommonConstants.LKPostureJudgement.SLOUCHY);
        assertEquals(LKCommonConstants.LKActivityJudgement.AT_REST, connected.getCurrentHourActivityJudgement());
        // The deltas preferences, keyed by sensor id and user, must hold a deltaDate once the live
        // totals are processed.
        String deltasKey = LKLumoKitMgr.getInstance().getDeltasSharedPrefsKey(connected.getSensorId(), EMAIL);
        assertTrue(app.getSharedPreferences(deltasKey, 0).contains("deltaDate"));
    }
}
