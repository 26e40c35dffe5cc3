/*
 * Wraps one connected sensor device: commands go out through sendCommand, and device JSON comes in
 * through handleJson. Every sent or received line is written to a 50-entry ring buffer, and
 * commands are transmitted only while the device is open. sendRequest registers a one-shot
 * response handler that a scheduled timer expires. Each incoming message is offered to those
 * handlers first, then dispatched by its type field to the posture, coaching, calibration,
 * tolerance and compressed-activity (CACT) paths. Every message is also queued on a single-thread
 * executor that, once the sensor is OWNED, reconciles sensor totals with database totals through
 * per-owner SharedPreferences deltas, resetting them when the local day or hour changes. onOwn
 * sets the preferences key those delta methods read, and CACT pages are expanded, staged until
 * their timeslot ends, stored and then acknowledged.
 */
package com.zenvarix.lumokit.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenvarix.devicelibrary.LBDevice;
import com.zenvarix.devicelibrary.LBDeviceProperties;
import com.zenvarix.devicelibrary.LBUtil;
import com.zenvarix.lumokit.cloud.LKActivityDownloadResponse;
import com.zenvarix.lumokit.db.LKActivityDBManager;
import com.zenvarix.lumokit.db.LKAggregateDBManager;
import com.zenvarix.lumokit.db.LKDataSource;
import com.zenvarix.lumokit.notifications.LKBroadcastEvent;
import com.zenvarix.lumokit.notifications.LKNotificationMgr;
import com.zenvarix.lumokit.util.LKRingBuffer;
import com.zenvarix.lumokit.util.LKRunnableWithErrorLogging;
import com.zenvarix.lumokit.util.LKUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class LKSensor {
    
    /**
     * Template for an expanded activity record built from a four-field CACT body entry. parseCact
     * fills t, tlocal and delta from the page header and act, pct, p2 and p3 from the entry; for
     * example, header values 500, 520 and 20 with entry "walk|10|2|1" give
     * {"type":"ACT","t":500,"tlocal":520,"delta":20,"act":"walk","pct":10,"p2":2,"p3":1}.
     */
    public static final String LONG_ACT_FORMAT = "{\"type\":\"ACT\",\"t\":%d,\"tlocal\":%d,\"delta\":%d,\"act\":\"%s\",\"pct\":%d,\"p2\":%d,\"p3\":%d}";

    /**
     * Same record without p2 and p3, used for two-field body entries such as "sit|30".
     */
    public static final String SHORT_ACT_FORMAT = "{\"type\":\"ACT\",\"t\":%d,\"tlocal\":%d,\"delta\":%d,\"act\":\"%s\",\"pct\":%d}";

    /**
     * Read through getFirmwareStatus and changed only through the package-level setter; it starts
     * as UNCHECKED.
     */
    public enum LKSensorFirmwareStatus {
        UNCHECKED,
        FIRMWARE_IS_UP_TO_DATE,
        NEW_FIRMWARE_TRANSFERRED,
        NEW_FIRMWARE_COMMITTED,
    }

    /**
     * SharedPreferences keys for the offsets added to sensor-reported totals. resetDailyDeltas
     * zeroes the daily ones when the local date string changes, and resetHourlyDeltas zeroes
     * K_DELTA_GOODSECS_IN_HR when the hour string changes.
     */
    private static final String K_DELTA_STEPS = "deltaSteps";
    private static final String K_DELTA_STEPSH = "deltaStepsTillHr";
    private static final String K_DELTA_CALS = "deltaCals";
    private static final String K_DELTA_DIST = "deltaDist";
    private static final String K_DELTA_DATE = "deltaDate";  // date of last daily delta update
    private static final String K_DELTA_DATETIME = "deltaDatetime";  // time of last hourly delta update
    private static final String K_DELTA_GOOD_SECS = "deltaGood";
    private static final String K_DELTA_GOOD_HRS = "deltaGoodHrs";
    private static final String K_DELTA_GOODSECS_IN_HR = "deltaGoodSecsInHr";
    /**
     * Current local time formatted with these patterns is compared with the stored K_DELTA_DATE
     * and K_DELTA_DATETIME strings to detect a day or hour rollover.
     */
    private static final String YYYYMMDD = "yyyy-MM-dd";
    private static final String YYYYMMDDHH = "yyyy-MM-dd-HH";

    private String pluginRevision;
    private String owner;
    /**
     * Only OWNED enables delta handling and CACT storage; isConnected treats CONNECTED and OWNED
     * alike.
     */
    private LKSensorState state = LKSensorState.DISCONNECTED;
    private LKRealTimePostureDelegate realTimePostureDelegate;
    private LKRealTimePostureDetectionDelegate realTimePostureDetectionDelegate;
    private LKSensorFirmwareStatus firmwareStatus = LKSensorFirmwareStatus.UNCHECKED;

    private final LBDevice device;
    final LKSensorMgr sensorMgr;
    private final ScheduledThreadPoolExecutor timerExecutor;
    /**
     * Handlers waiting for a reply, kept in insertion order. sendRequest adds them, and each is
     * removed on its first matching reply or when its timeout fires.
     */
    private final List<LKSensorResponseHandler> responseHandlerQueue;
    private final LKDataSource dataSource;
    private final Context context;
    private final LKCommonConstants.ApplicationId applicationId;
    private final LKNotificationMgr notificationMgr;
    /**
     * One worker thread delivering real-time posture callbacks in order, with a bounded queue so
     * that slow delegates cannot back up message handling.
     */
    private final ThreadPoolExecutor recMsgExecutor;
    /**
     * A single thread, so delta reconciliation and CACT expansion tasks run one at a time in
     * submission order.
     */
    private final ExecutorService cactMsgExecutor;

    /**
     * Raw text of the latest TGOOD, STEPS, STEPSH and CALS messages; computeDeltas runs only once
     * all four are non-null.
     */
    private String lastTGoodMsg = null;
    private String lastStepsMsg = null;
    private String lastStepshMsg = null;
    private String lastCalsMsg = null;
    /**
     * Seconds elapsed in the current local hour when the last TGOOD with a SECS field arrived; it
     * is the denominator of the hourly posture score.
     */
    private long currentHrSecs = 0;
    /**
     * Daily totals exposed by the getters, each computed as the sensor's value plus the stored
     * delta for that metric.
     */
    private long currentDailySteps = 0;
    /**
     * Steps up to the start of the current hour; currentDailySteps minus this gives the steps
     * taken in this hour.
     */
    private long currentDailyStepsh = 0;
    private long currentDailyDistance=0;
    private long currentDailyCalories= 0;
    private long currentDailyGoodPostureSecs = 0;
    private long currentDailyGoodPostureHrs = 0;
    private long currentHourGoodPostureSecs = 0;
    private LKSensorBatteryState batteryState;
    private LKCommonConstants.LKPostureJudgement currentHourPostureJudgement = LKCommonConstants.LKPostureJudgement.NO_DATA;
    private LKCommonConstants.LKActivityJudgement currentHourActivityJudgement = LKCommonConstants.LKActivityJudgement.NO_DATA;
    private double currentSitBackwardTolerance = 0;
    private double currentSitForwardTolerance = 0;
    private boolean isSensorWorn = false;
    /**
     * Holds the last 50 tx and rx log lines, returned as text by getMsgLog.
     */
    private final LKRingBuffer msgLog = new LKRingBuffer(50);
    /**
     * ACT records collected across CACT pages until an over record arrives; the list is then
     * stored and replaced with a new one.
     */
    private List<LKActivityDownloadResponse.ActivityRecord> stagedCacts = new ArrayList<>();
    /**
     * Set by detectSyncStartEnd so that SENSOR_ACT_SYNC_START is broadcast once per sync instead
     * of once per page.
     */
    private boolean isDataSyncInProgress = false;

    /**
     * Null until onOwn derives it from the sensor id and owner; it names the preferences file that
     * holds the deltas.
     */
    private String deltaSharedPreferenceKey;
    /**
     * Judgement parameters loaded lazily by computeDeltas and reloaded with the force flag on each
     * hourly reset.
     */
    private LKJudge.LKJudgementParameters judgement;

    // State vars for parseCact
    private long lastTimeslot = 0; // used to detect when a new timeslot is arriving
    /**
     * Taken from the last four-field CACT header and reused for continuation pages, whose header
     * carries only the timeslot.
     */
    private long tlocal = 0;
    private int delta = 0;
    /**
     * Pages still to come as reported by the last full header; handleCact uses it to drive sync
     * notifications.
     */
    private int pagesLeft = 0;
    
    // message parameter keys
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_TGOOD = "tgood";
    public static final String PARAM_STR = "str";
    public static final String PARAM_LRANGLE = "lrangle";
    public static final String PARAM_DUR = "dur";
    public static final String PARAM_ANGLE = "angle";
    public static final String PARAM_R = "r";
    public static final String PARAM_V = "v";
    public static final String PARAM_LEN = "len";
    public static final String PARAM_LEFT = "left";
    public static final String PARAM_ACT1 = "act1";
    public static final String PARAM_VAL = "val";
    /**
     * Upper-case keys read from TGOOD (SECS, HOURS) and STEPS (DIST) messages, unlike the
     * lower-case keys above.
     */
    public static final String PARAM_SECS = "SECS";
    public static final String PARAM_HOURS = "HOURS";
    public static final String PARAM_DIST = "DIST";


    /**
     * Package-private, so instances come from inside this package, such as from the sensor
     * manager. The timer pool has two threads used only for request timeouts.
     */
    LKSensor(LBDevice device, LKSensorMgr sensorMgr, Context context, LKCommonConstants.ApplicationId applicationId) {
        this.device = device;
        this.sensorMgr = sensorMgr;
        this.timerExecutor = new ScheduledThreadPoolExecutor(2);
        this.responseHandlerQueue = new ArrayList<>();
        this.dataSource = LKDataSource.getInstance(context);
        this.context = context;
        this.applicationId = applicationId;
        this.notificationMgr = LKNotificationMgr.getInstance(context);
        // Core and maximum size are both 1, so callbacks run on a single thread. The
        // ArrayBlockingQueue holds up to 100 pending tasks, and its fairness flag is true.
        this.recMsgExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100,true));
        // When the 100-slot queue is full, DiscardOldestPolicy drops the task at the head and
        // retries the new one. For example, a 101st posture update evicts the oldest pending
        // update, and the override only adds a log line.
        this.recMsgExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                super.rejectedExecution(r, e);
                LKUtil.loge(LKSensor.this, "rec msg queue is full so discarding oldest msg");
            }
        });

        this.cactMsgExecutor = Executors.newSingleThreadExecutor();
    }

    void setFirmwareStatus(LKSensorFirmwareStatus status) {
        firmwareStatus = status;
    }

    public LKSensorFirmwareStatus getFirmwareStatus() {
        return firmwareStatus;
    }

    /**
     * Fire-and-forget: no reply handler is registered, and nothing is sent unless the device state
     * is OPEN.
     */
    public synchronized void buzz() throws LKSensorException {
        this.sendCommand(LKSensorMessageType.BUZZ, null);
    }
    
    /**
     * Asks the sensor to report its live counters; the daily and hourly resets also send this
     * command so that the totals are refreshed after the deltas are zeroed.
     */
    public synchronized void sendGetLiveCmd() throws LKSensorException {
        this.sendCommand(LKSensorMessageType.GET_LIVE, null);
    }

    public synchronized void setRealTimePostureDelegate(LKRealTimePostureDelegate realTimePostureDelegate) {
        this.realTimePostureDelegate = realTimePostureDelegate;
    }

    synchronized LKRealTimePostureDelegate getRealTimePostureDelegate() {
        return this.realTimePostureDelegate;
    }

    public synchronized void setRealTimePostureDetectionDelegate(LKRealTimePostureDetectionDelegate realTimePostureDetectionDelegate) {
        this.realTimePostureDetectionDelegate = realTimePostureDetectionDelegate;
    }

    synchronized LKRealTimePostureDetectionDelegate getRealTimePostureDetectionDelegate() {
        return this.realTimePostureDetectionDelegate;
    }
    
    public synchronized LBDevice getDevice() {
        return this.device;
    }

    synchronized void setState(LKSensorState state) {
        this.state = state;
    }

    public synchronized String getPluginRevision() {
        return this.pluginRevision;
    }

    /**
     * The device's soft id is also stamped onto every stored ACT record and is one half of the
     * delta preferences key.
     */
    public synchronized String getSensorId() { return this.device.getProperties().getSoftId(); }

    public synchronized void setPluginRevision(String pluginRevision) {
        this.pluginRevision = pluginRevision;
    }
    
    /**
     * The base version's numeric revision, converted to a decimal string.
     */
    public synchronized String getBaseRevision() {
        return Integer.toString(this.device.getProperties().getBaseVersion().getRevision());
    }

    public synchronized String getOwner() {
        return this.owner;
    }

    public synchronized void setOwner(String owner) {
        this.owner = owner;
    }

    public synchronized long getCurrentDailyDistance(){ return this.currentDailyDistance;}

    public synchronized long getCurrentHrSecs() { return this.currentHrSecs; }

    public synchronized long getCurrentDailySteps() { return currentDailySteps; }

    public synchronized long getCurrentDailyStepsh() { return currentDailyStepsh; }

    public synchronized long getCurrentDailyCalories() {return currentDailyCalories; }

    public synchronized long getCurrentDailyGoodPostureSecs() { return currentDailyGoodPostureSecs; }

    public synchronized long getCurrentDailyGoodPostureHrs() { return currentDailyGoodPostureHrs; }
    
    public synchronized long getCurrentHourGoodPostureSecs() { return currentHourGoodPostureSecs; }

    public synchronized LKSensorBatteryState getBatteryState() {
        return this.batteryState;
    }

    synchronized void setBatteryState(LKSensorBatteryState batteryState) {
        this.batteryState = batteryState;
    }

    public synchronized double getCurrentSitBackwardTolerance() {
        return this.currentSitBackwardTolerance;
    }

    public synchronized double getCurrentSitForwardTolerance() {
        return this.currentSitForwardTolerance;
    }

    /**
     * OWNED counts as connected as well, since ownership is only reached over a live connection in
     * this state model.
     */
    public synchronized boolean isConnected() {
        return this.state == LKSensorState.CONNECTED || this.state == LKSensorState.OWNED;
    }

    public synchronized boolean isSensorWorn(){
        return this.isSensorWorn;
    }

    public synchronized String getMsgLog() {
        return this.msgLog.toString();
    }
    
    /**
     * Reply types are added to the handler before anything is sent. The handler is queued after
     * sendCommand returns but while this object's lock is still held, and handleJson needs the
     * same lock, so a reply cannot be dispatched before the handler is registered. If sendCommand
     * throws, the handler is neither queued nor timed.
     */
    public synchronized void sendRequest(LKSensorMessageType request,
                                  ArrayList<String> args,
                                  LKSensorMessageType[] expectedReplies,
                                  long timeoutInSecs,
                                  LKSensorResponseHandler handler) throws LKSensorException {
        
        // set the approrpiate handlers
        for(LKSensorMessageType t : expectedReplies)
            handler.addReplyType(t);
        
        // send the request
        this.sendCommand(request, args);
        
        // we need to do this in 2 stages
        // 1. 1st register the handler so it's immediately ready for messages
        // 2. start the timer to timeout
        
        this.responseHandlerQueue.add(handler);
        // The timer is started only after registration, and it is not cancelled when a reply
        // arrives. A late timeout is harmless because run() does nothing once the handler is
        // inactive.
        this.startTimerForHandler(handler, timeoutInSecs);

    }
    
    /**
     * Logs a tx line stamped with local HH:mm:ss and pushes it to the message log before any
     * transmission attempt, so commands that are not sent still appear in getMsgLog.
     */
    public synchronized void sendCommand(LKSensorMessageType cmd, List<String> args) throws LKSensorException {
        String logLine = LKUtil.format("tx[%s]:  %s[%s]", LKUtil.getLocalDateStr("HH:mm:ss"), cmd, args);
        LKUtil.logd(this, logLine);
        this.msgLog.push(logLine);
        // Transmission happens only when the device is open; in any other state the command is
        // still logged but silently not sent.
        if(this.device.getProperties().getDeviceState() == LBDeviceProperties.DeviceState.OPEN)
            this.device.txJSON(cmd.toString(), args);
    }

    /**
     * Same as the enum overload, for command names given as plain strings.
     */
    public synchronized void sendCommand(String cmd, List<String> args) throws LKSensorException {
        String logLine = LKUtil.format("tx[%s]:  %s[%s]", LKUtil.getLocalDateStr("HH:mm:ss"), cmd, args);
        LKUtil.logd(this, logLine);
        this.msgLog.push(logLine);
        if(this.device.getProperties().getDeviceState() == LBDeviceProperties.DeviceState.OPEN)
            this.device.txJSON(cmd, args);
    }
    
    /**
     * Lets other code add its own lines to the same 50-entry log that sendCommand and handleJson
     * write to.
     */
    public synchronized void pushToMsgLog(String msg) {
        this.msgLog.push(msg);
    }
    
    /**
     * The scheduled task does not call the handler on the timer thread; it hands the call to
     * LBUtil.post, so the TIMEOUT callback and the queue removal run wherever LBUtil.post delivers
     * work. Removing a handler that a reply already removed does nothing.
     */
    private synchronized void startTimerForHandler(final LKSensorResponseHandler handler, long secsDelay) {
        
        this.timerExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                LBUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(LKSensorResponseStatusCode.TIMEOUT, null);
                        removeHandlerFromResponseQueue(handler); 
                    }
                });
             }
        }, secsDelay, TimeUnit.SECONDS);
    }
    
    private synchronized void removeHandlerFromResponseQueue(LKSensorResponseHandler handler) {
        this.responseHandlerQueue.remove(handler);
    }
    
    /**
     * Steps run in this order: log the rx line, remember the latest counter messages, offer the
     * message to waiting request handlers, queue delta processing, and finally dispatch by type if
     * no handler claimed it.
     */
    synchronized void handleJson(LBDeviceProperties.DeviceJson json, LKSensorManagerDelegate delegate) {

        final JSONObject lumoMsg = json.getLumoMsg();
        String type = null;

        this.msgLog.push(LKUtil.format("rx[%s]:  %s", LKUtil.getLocalDateStr("HH:mm:ss"),
                lumoMsg.toString()));

        // The message is kept as a string so that each consumer, including tasks on other threads,
        // parses its own JSONObject instead of sharing lumoMsg.
        final String jsonStr = lumoMsg.toString();
        type = LKSensor.getMessageType(lumoMsg);

        // Holds the same value as type, because both come from getMessageType on the same object;
        // it is null when the message has no type field.
        final String msgType = LKSensor.getMessageType(lumoMsg);

        // store the last TGOOD/STEPS msgs
        if (LKSensorMessageType.TGOOD.toString().equals(msgType))
            this.lastTGoodMsg = lumoMsg.toString();
        else if (LKSensorMessageType.STEPS.toString().equals(msgType)){
            this.lastStepsMsg = lumoMsg.toString();
        }
        else if (LKSensorMessageType.STEPSH.toString().equals(msgType))
            this.lastStepshMsg = lumoMsg.toString();
        else if (LKSensorMessageType.CALS.toString().equals(msgType))
            this.lastCalsMsg = lumoMsg.toString();

        // let a pending request handler take the msg first
        boolean wasHandledByRequestHandler = this.findRequestHandlerForMsg(msgType, jsonStr);

        try {

            // The queued task takes this object's lock, so it cannot start until handleJson
            // returns and releases it.
            this.cactMsgExecutor.execute(new LKRunnableWithErrorLogging() {
                @Override
                public void runAndLogErrors() {
                    try {
                        synchronized (LKSensor.this) {
                            handleDeltas(new JSONObject(jsonStr), msgType);
                        }
                    } catch (Exception e) {
                        LKUtil.assertOrLog(this, "couldn't handle deltas", e);
                    }
                }
            });

            if (wasHandledByRequestHandler == false) {
                if (type.equals(LKSensorMessageType.STARTUP.toString())) {
                    try {
                        // Any STARTUP that no request handler claimed gets a STARTUP_RSP reply; a
                        // send failure is only reported through assertOrLog.
                        this.sendCommand(LKSensorMessageType.STARTUP_RSP, null);
                    }
                    catch (LKSensorException e) {
                        LKUtil.assertOrLog(this, "failed to respond to STARTUP msg", e);
                    }
                } else if (type.equals(LKSensorMessageType.CALIB_START.toString())) {
                    // The delegate is optional, but the CALIBRATED broadcast is sent either way.
                    if (delegate != null)
                        delegate.onCalibration(this);

                    LKBroadcastEvent broadcastEventCalibrated = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.CALIBRATED);
                    this.notificationMgr.sendBroadcastEvent(broadcastEventCalibrated);
                } else if (type.equals(LKSensorMessageType.BSE_START.toString())) {
                    this.handleBseStart(new JSONObject(jsonStr));
                } else if (type.equals(LKSensorMessageType.BSE_END.toString())) {
                    this.handleBseEnd(new JSONObject(jsonStr));
                }
                else if(type.equals(LKSensorMessageType.REC.toString())) {
                    // A REC message feeds both posture classifiers, and each receives its own
                    // freshly parsed copy.
                    this.handleRecMsg(new JSONObject(jsonStr));
                    this.handleRecMsgForPostureJudgement(new JSONObject(jsonStr));
                }
                else if(type.equals(LKSensorMessageType.SBB_GET.toString())) {
                    // The SBB value is read as a string and parsed, while SBF below uses
                    // getDouble. Both are stored as tolerances that handleRecMsg applies as
                    // offsets from 90.
                    String val = lumoMsg.getString(PARAM_VAL);
                    this.currentSitBackwardTolerance = Double.parseDouble(val);
                }
                else if(type.equals(LKSensorMessageType.SBF_GET.toString())) {
                    this.currentSitForwardTolerance = lumoMsg.getDouble(PARAM_VAL);
                }
                else if (type.equals(LKSensorMessageType.CACT.toString())) {
                    // handleCact takes the same lock, which this thread already holds.
                    this.handleCact(lumoMsg);
                }
                else if(type.equals(LKSensorMessageType.FLASH_EMPTY.toString())) {
                   LKBroadcastEvent flashEmptyEvent = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.FLASH_EMPTY);
                   this.notificationMgr.sendBroadcastEvent(flashEmptyEvent);
                }
                else if (delegate != null) {
                    // Types that no branch above covers are passed to the delegate only when one
                    // is supplied.
                    delegate.handleUnprocessedJson(json);
                }
            } 
        }
        catch(JSONException e) {
            LKUtil.assertOrLog(this, "error parsing json=" + jsonStr, false);
        }

    }

    /**
     * Gives GOOD when the angle lies in the window from 90 minus the forward tolerance to 90 plus
     * the backward tolerance. With tolerances of 10 forward and 5 backward, the window is 80 to
     * 95, so 97 is BAD. Activities not listed, such as the lie_* values, leave judgement null: no
     * callback is queued and isSensorWorn is not changed here.
     */
    private void handleRecMsg(final JSONObject recMsg) {
        try {
            String act = recMsg.getString(PARAM_ACT1);
            LKRealTimePostureJudgement judgement = null;
            double angle = recMsg.getDouble(PARAM_ANGLE);

            if(act == null || act.equals("inactive") || act.equals("not_worn")) {
                judgement = LKRealTimePostureJudgement.NOT_WORN;
                this.isSensorWorn = false;
            }
            else if(act.equals("sit_good") || act.equals("sit_bad") || act.equals("stand") || act.equals("car")){

                this.isSensorWorn = true;
                double judgementVertical = 90;
                double judgementForward = judgementVertical - this.currentSitForwardTolerance;
                double judgementBackward = judgementVertical + this.currentSitBackwardTolerance;

                if(angle >= judgementForward && angle <= judgementBackward) {
                    judgement = LKRealTimePostureJudgement.GOOD;
                }
                else {
                    judgement = LKRealTimePostureJudgement.BAD;
                }

            }

            if(judgement != null) {
                final LKRealTimePostureJudgement finalJudgement = judgement;
                // The delegate is looked up when the task runs, so a delegate set or cleared after
                // queuing affects updates that are still pending.
                this.recMsgExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final LKRealTimePostureDelegate delegate = LKSensor.this.getRealTimePostureDelegate();
                        if (delegate != null)
                            delegate.onPostureUpdate(finalJudgement);
                    }
                });
            }

        } catch (JSONException e) {
            LKUtil.loge(this,  "json parsing error",e );
        }
    }

    /**
     * Uses a fixed window of 85 to 95 that does not depend on the stored tolerances, and it also
     * accepts the four lie_* activities. For example, 80 gives FORWARD, 90 gives GOOD and 100
     * gives BACK. This method runs after handleRecMsg, so its isSensorWorn value is the one that
     * stays.
     */
    private void handleRecMsgForPostureJudgement(final JSONObject recMsg) {
        try {
            String act = recMsg.getString(PARAM_ACT1);
            LKRealTimePostureState realTimePostureDetection = null;
            double angle = recMsg.getDouble(PARAM_ANGLE);

            if(act == null || act.equals("inactive") || act.equals("not_worn")) {
                realTimePostureDetection = LKRealTimePostureState.NOT_WORN;
                this.isSensorWorn = false;
            }
            else if(act.equals("sit_good") || act.equals("sit_bad") || act.equals("stand") || act.equals("car") ||
                act.equals("lie_back") || act.equals("lie_front") || act.equals("lie_left") || act.equals("lie_right")){

                this.isSensorWorn = true;
                double judgementForward = 85;
                double judgementBackward = 95;

                if(angle >= judgementForward && angle <= judgementBackward) {
                    realTimePostureDetection = LKRealTimePostureState.GOOD;
                }else if(angle < judgementForward){
                    realTimePostureDetection = LKRealTimePostureState.FORWARD;
                }else {
                    realTimePostureDetection = LKRealTimePostureState.BACK;
                }

            }

            if(realTimePostureDetection != null) {
                final LKRealTimePostureState realTimePostureDetectionFin = realTimePostureDetection;
                this.recMsgExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final LKRealTimePostureDetectionDelegate delegate = LKSensor.this.getRealTimePostureDetectionDelegate();
                        if (delegate != null)
                            delegate.onPostureStateUpdate(realTimePostureDetectionFin);
                    }
                });
            }

        } catch (JSONException e) {
            LKUtil.loge(this,  "json parsing error",e );
        }
    }

    /**
     * Only the first handler, in registration order, whose reply types include msgType is run; a
     * null msgType matches none.
     */
    private boolean findRequestHandlerForMsg(String msgType, String jsonStr) {
        boolean wasHandledByRequestHandler = false;
        
        for(LKSensorResponseHandler handler : this.responseHandlerQueue) {

            boolean canHandle = handler.canHandleReplyType(msgType);
            if(canHandle) {

                try {
                    wasHandledByRequestHandler = handler.run(LKSensorResponseStatusCode.OK, new JSONObject(jsonStr));
                }
                catch(JSONException e) {
                    LKUtil.assertOrLog(this, "error parsing json=" + jsonStr, false);
                }
                finally {
                    // Removal is in finally, so the handler is dropped even if parsing the message
                    // fails, which keeps each handler to a single use.
                    this.removeHandlerFromResponseQueue(handler);
                }
                
                // Leaving the loop here is needed because the list has just been changed;
                // continuing the for-each after the removal could throw
                // ConcurrentModificationException.
                break;
            }
        }
        
        return wasHandledByRequestHandler;
    }

    /**
     * The val field is forwarded as the coaching session's total length, converted to a string
     * parameter.
     */
    private void handleBseStart(final JSONObject bseStart) {
        try {
            long val = bseStart.getLong("val");

            // broadcast a notification
            LKBroadcastEvent event = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.COACH_VIBRATION_START);
            event.addParam(LKBroadcastEvent.LKEventParamType.COACH_TOTAL_SESSION_LENGTH, Long.toString(val));
            this.notificationMgr.sendBroadcastEvent(event);
        }
        catch(JSONException e) {
            LKUtil.assertOrLog(this, "JSON parse error", e);
        }
    }

    /**
     * Both dur and tgood must be present; if either is missing, the JSONException is reported and
     * nothing is broadcast.
     */
    private void handleBseEnd(final JSONObject bseEnd) {
        try {
            long duration = bseEnd.getLong("dur");
            long tgood = bseEnd.getLong("tgood");

            // broadcast a notification
            LKBroadcastEvent event = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.COACH_VIBRATION_END);
            event.addParam(LKBroadcastEvent.LKEventParamType.COACH_DURATION_ELAPSED, Long.toString(duration));
            event.addParam(LKBroadcastEvent.LKEventParamType.COACH_GOOD_SECS_IN_SESSION, Long.toString(tgood));
            this.notificationMgr.sendBroadcastEvent(event);
        }
        catch(JSONException e) {
            LKUtil.assertOrLog(this, "JSON parse error", e);
        }
    }

    /**
     * CACT messages are ignored unless the sensor is OWNED. They are also dropped, without an ACK,
     * while the aggregate manager reports a data sync in progress. Otherwise parsing and storage
     * run on cactMsgExecutor under this object's lock, so pages are handled strictly in arrival
     * order.
     */
    public synchronized void handleCact(final JSONObject compressedCact){

        if(this.state == LKSensorState.OWNED) {
            final LKActivityDBManager activityDBManager;
            final LKAggregateDBManager aggregateDBManager;
            try {
                activityDBManager = LKLumoKitMgr.getInstance().getActivityDBManager();
                aggregateDBManager = LKLumoKitMgr.getInstance().getAggregateDBManager();
            } catch (LKLumoKitMgr.LKLumoKitMgrException e) {
                Timber.d("handleCact():can't store CACT before sensor is owned");
                LKUtil.logd(this, "handleCact():can't store CACT before sensor is owned");
                return;
            }


            if (aggregateDBManager.isDataSyncInProgress()) {
                Timber.d("handleCact():data sync in progress so ignoring CACT");
                LKUtil.logd(this, "handleCact():data sync in progress so ignoring CACT");
            } else {
                this.cactMsgExecutor.execute(new LKRunnableWithErrorLogging() {
                    @Override
                    public void runAndLogErrors() {
                        try {

                            synchronized (LKSensor.this) {
                                // parseCact returns null for a continuation page whose timeslot
                                // does not match the last full header, and then the whole page is
                                // dropped.
                                final List<String> uncompressedCacts = parseCact(compressedCact);

                                if (uncompressedCacts != null) {
                                    // parseCact gives every record on a page the same t, so the
                                    // first record's t is also the timeslot echoed in the ACK.
                                    LKActivityDownloadResponse.ActivityRecord firstRec = new Gson().fromJson(uncompressedCacts.get(0), LKActivityDownloadResponse.ActivityRecord.class);
                                    final long t = firstRec.getT();
                                    final Date tDate = new Date(t);

                                    final String sensorId = getSensorId();
                                    for (String uncompressedCact : uncompressedCacts) {
                                        Timber.d("RAW CACT received: " + uncompressedCact);
                                    }

                                    // Each record is stamped with this sensor's id and staged. The
                                    // over record that parseCact appends at a timeslot's end
                                    // triggers storage of everything staged so far, including that
                                    // record.
                                    for (String s : uncompressedCacts) {
                                        LKActivityDownloadResponse.ActivityRecord activityRecord = new Gson().fromJson(s, LKActivityDownloadResponse.ActivityRecord.class);
                                        activityRecord.setSensor_id(sensorId);
                                        final boolean isOver = activityRecord.getOver() == 1;

                                        LKSensor.this.stagedCacts.add(activityRecord);
                                        if (isOver) {
                                            Timber.d("RAW CACT: 'isOver' found!");

                                            /** Store this activity into the database. **/
                                            activityDBManager.insertRawActsInDB(LKSensor.this.stagedCacts);
                                            // The aggregate manager is fetched again from the
                                            // manager singleton here to get the writable database
                                            // for the aggregation.
                                            aggregateDBManager.aggregateAndInsertActivityData(LKSensor.this.stagedCacts, LKLumoKitMgr.getInstance().getAggregateDBManager().getWritableDatabase());
                                            Timber.d("RAW CACT: stored in the database.");

                                            /** Send ACK Back **/
                                            final ArrayList<String> args = new ArrayList<>();
                                            // The ACK's single argument is the timeslot t, in the
                                            // same units as the CACT header.
                                            args.add(Long.toString(t));

                                            // The ACK is posted, so sendCommand runs later on the
                                            // posting thread and takes this object's lock there.
                                            LBUtil.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        LKSensor.this.sendCommand(LKSensorMessageType.ACT, args);
                                                        Timber.d("ACK sent.");
                                                    } catch (LKSensorException e) {
                                                        Timber.e("ERROR sending ACK response.");
                                                        LKUtil.assertOrLog(this, "could send ACT response", e);
                                                    }
                                                }
                                            });

                                            // A new list is created instead of clearing the old
                                            // one, because the old list was just passed to both
                                            // database managers.
                                            LKSensor.this.stagedCacts = new ArrayList<>();

                                            /** trigger any data sync notifications **/
                                            if(LKSensor.this.pagesLeft != 0) {
                                                LKSensor.this.detectSyncStartEnd(LKSensor.this.pagesLeft);
                                                LKBroadcastEvent actRecvdEvent = LKSensor.this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.SENSOR_ACT_SYNC_RECVD);
                                                actRecvdEvent.addParam(LKBroadcastEvent.LKEventParamType.PAGES_LEFT, Integer.toString(LKSensor.this.pagesLeft));
                                                LKSensor.this.notificationMgr.sendBroadcastEvent(actRecvdEvent);
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            Timber.e("couldn't parse json");
                            LKUtil.assertOrLog(this, "Couldn't parse json.", e);
                        }

                    }
                });
            }
            }
    }

    /** helper method to scan thru the incoming cact to detect the beginning and end of a data sync **/
    private synchronized void detectSyncStartEnd(int pagesLeft) {
        // The caller only passes non-zero values, so 1 and 2 end the sync and 3 or more start one
        // if it is not already running. For example, pages of 12, 11, 10 and then 2 give one START
        // followed by one OVER.
        if(pagesLeft < 3) {
            LKBroadcastEvent event = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.SENSOR_ACT_SYNC_OVER);
            this.notificationMgr.sendBroadcastEvent(event);
            this.isDataSyncInProgress = false;
        }
        else {
            if(this.isDataSyncInProgress == false) {
                LKBroadcastEvent event = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.SENSOR_ACT_SYNC_START);
                this.notificationMgr.sendBroadcastEvent(event);
                this.isDataSyncInProgress = true;
            }
            else {
                LKUtil.logd(this, LKUtil.format("detectSyncStartEnd():data sync is in progress, pages=%d", pagesLeft));
            }
        }
    }

    /**
     * The v field reads header#body. The header is either t|tlocal|delta|pagesLeft or just t for a
     * continuation page. Body entries are separated by semicolons as act|pct or act|pct|p2|p3, and
     * a trailing @ ends the timeslot. For example, v="500|520|20|4#sit|30;walk|10|2|1;@" yields a
     * short ACT, a long ACT and an over record with pages 4.
     */
    List<String> parseCact(JSONObject msg) throws JSONException {

        // initialize stuff
        List<String> acts = new ArrayList<>();

        String v = msg.getString(PARAM_V);
        String[] words = v.split("#");
        String header = words[0];
        String body = words[1];
        
        // fields from the header
        long t;
        
        // tokenize the header to extract the timeslot,tlocal, delta
        String[] headerComps = header.split("\\|");
        if(headerComps.length == 4) // header wiht all the stuff
        {
            t = Long.parseLong(headerComps[0].trim());
            // The timeslot is remembered so that the continuation pages that follow can be checked
            // against it.
            this.lastTimeslot = t;
            this.tlocal = Long.parseLong(headerComps[1].trim());
            this.delta = Integer.parseInt(headerComps[2].trim());
            this.pagesLeft = Integer.parseInt(headerComps[3].trim());
        }
        else
        {
            t = Long.parseLong(headerComps[0].trim());
            // On a mismatch lastTimeslot is cleared and null is returned, so the caller skips the
            // page and nothing from it is staged.
            if(this.lastTimeslot != t) // this SHOULD never happen
            {
                this.lastTimeslot = 0;
                return null;
            } 
        }
        
        // see if the @ is at the end of the message, which means this timeslot is over
        boolean isTimeslotOver = false;
        // The check is on the whole v string; the lone @ entry it produces in the body is then
        // tolerated by the assertion below.
        if(v.endsWith("@"))
            isTimeslotOver = true;
        
        // split the body to harvest the acts
        String[] bodyComponents = body.split(";");
        for(String bodyComp : bodyComponents)
        {
            String[] params = bodyComp.split("\\|");
            if(params.length == 4)
            {
                String act = params[0].trim();
                int pct = Integer.parseInt(params[1]);
                int p2 = Integer.parseInt(params[2]);
                int p3 = Integer.parseInt(params[3]);
                String actMsg = LKUtil.format(LKSensor.LONG_ACT_FORMAT, t, this.tlocal, this.delta, act, pct, p2, p3);
                acts.add(actMsg);
            }
            else if(params.length == 2)
            {
                String act = params[0].trim();
                int pct = Integer.parseInt(params[1].trim());
                String actMsg = LKUtil.format(LKSensor.SHORT_ACT_FORMAT, t, this.tlocal, this.delta, act, pct);
                acts.add(actMsg);
            }
            else
            {
                // if the length is 1 it's possible we have the '@' this can be ignored as we already detected above.
                // any other length needs assertion!
                LKUtil.assertOrLog(this, LKUtil.format("unexpected parameter tokens in body=%s", Arrays.toString(params)),
                    params.length == 1 && params[0].trim().equals("@"));   
            }
         
        }    
        
        if(isTimeslotOver)
        {
            // The over record has no act fields; handleCact uses its over value of 1 as the signal
            // to store and acknowledge the staged records.
            String overMsg = LKUtil.format("{\"type\":\"ACT\",\"t\":%d,\"tlocal\":%d,\"over\":%d,\"pages\":%d}", t, this.tlocal,1,this.pagesLeft);
            acts.add(overMsg);
        }
        
        return acts;
    }

    /**
     * Returns null when the type field is missing, after logging the error; callers compare
     * against enum names with the constant on the left or after this check.
     */
    public static String getMessageType(JSONObject deviceJson) {
        String msgType = null;
        
        try {
            msgType =  deviceJson.getString(PARAM_TYPE);
        }
        catch(JSONException e) {
            LKUtil.loge(LKSensor.class, "got err while trying to extract msg type", e);
        }
        
        return msgType;
    }

    /**
     * The order of the three steps matters. A rollover zeroes stale deltas first, computeDeltas
     * then refreshes them from the database on a TGOOD message, and addDeltas finally applies
     * them, so the same message is reported with the updated offsets.
     */
    private synchronized void handleDeltas(JSONObject msg, String msgType) {

        // only handle deltas if the sensor is owned
        if(this.state == LKSensorState.OWNED)
        {
            String nowDateStr = LKUtil.getLocalDateStr(YYYYMMDD);
            String nowDatetimeStr = LKUtil.getLocalDateStr(YYYYMMDDHH);

            // The preferences file is named by the key set in onOwn.
            SharedPreferences prefs = this.getDeltasSharedPrefs();

            // check if daily or hour values have rolled over and reset deltas
            this.checkDeltasAndResetIfNecessary(prefs, nowDateStr, nowDatetimeStr);

            // compute deltas if it's time to do so
            this.computeDeltas(prefs, nowDateStr, nowDatetimeStr, msg, msgType);

            // add new deltas
            this.addDeltas(prefs, nowDateStr, nowDatetimeStr, msg, msgType);
        }
    }

    /**
     * The step thresholds are divided by 60 and compared with steps per minute for the elapsed
     * part of the hour. For example, thresholds of 1200 and 3000 give 20 and 50 per minute, and
     * 600 steps by 10:15 is 40 per minute, which is ACTIVE. Fewer than 100 steps in the hour is
     * always AT_REST. The posture score is good seconds divided by the hour's elapsed seconds, so
     * 600 out of 900 gives about 0.67, which is then checked against the two posture thresholds.
     */
    private void updateCurrentHourJudgements(){
        // fetch the current judgement thresholds
        LKJudge.LKJudgementParameters judgementParameters = LKLumoKitMgr.getInstance().getJudgement(false);
        double minute = 60;
        double lowerThreshold = judgementParameters.stepsGoodThreshold/minute;
        double excellentThreshold = judgementParameters.stepsExcellentThreshold/minute;
        long stepsInThisHr = this.currentDailySteps - this.currentDailyStepsh;
        long secsInHour = 3600;

        Date now = new Date();
        long secs = LKUtil.getTLocalSecsInCurrTimeZone(now);

        // The seconds elapsed in the current hour, from a local-time modulo. For example, at
        // 10:15:00 that is 900s, or 15 min.
        long elapsedSecsOfThisHr =  secs%secsInHour;

        double elapsedMinsOfThisHr = elapsedSecsOfThisHr/minute;
        double stepsPerMin = 0;
        // Below half a minute, stepsPerMin stays 0, which avoids dividing by a tiny elapsed time
        // just after the hour starts.
        if(elapsedMinsOfThisHr > 0.5)
            stepsPerMin = stepsInThisHr/elapsedMinsOfThisHr;

        if(stepsInThisHr < 100)
            this.currentHourActivityJudgement = LKCommonConstants.LKActivityJudgement.AT_REST;
        else if(stepsPerMin < lowerThreshold)
            this.currentHourActivityJudgement = LKCommonConstants.LKActivityJudgement.AT_REST;
        else if(stepsPerMin < excellentThreshold)
            this.currentHourActivityJudgement = LKCommonConstants.LKActivityJudgement.ACTIVE;
        else
            this.currentHourActivityJudgement = LKCommonConstants.LKActivityJudgement.SUPER_ACTIVE;

        double postureScore = 0;
        // When no seconds have been recorded for the hour, the score stays 0 instead of dividing
        // by zero.
        if(this.currentHrSecs > 0)
            postureScore = this.currentHourGoodPostureSecs/(this.currentHrSecs*1.0);
        LKUtil.logd(this,LKUtil.format("postureScore=%f",postureScore));

        // judge posture score based on this
        if(postureScore < judgementParameters.postureHoursGoodThreshold.doubleValue())
            this.currentHourPostureJudgement = LKCommonConstants.LKPostureJudgement.SLOUCHY;
        else if(postureScore < judgementParameters.postureHoursExcellentThreshold.doubleValue())
            this.currentHourPostureJudgement = LKCommonConstants.LKPostureJudgement.GOOD;
        else
            this.currentHourPostureJudgement = LKCommonConstants.LKPostureJudgement.REMARKABLE;

        LKUtil.logd(this, LKUtil.format("updated currentHourActivityJudgement=%s currentHourPostureJudgement=%s  at time %s",
                this.currentHourActivityJudgement,this.currentHourPostureJudgement,new Date()));

    }

    /**
     * Each counter message sets its total to the sensor value plus the stored delta and broadcasts
     * the result. For example, a STEPS val of 4000 with a stored delta of 1500 gives 5500. Types
     * other than the four handled here are ignored.
     */
    private synchronized void addDeltas(SharedPreferences prefs,
                           String nowDateStr,
                           String nowDatetimeStr,
                           JSONObject msg,
                           String msgType) {

        // handle steps deltas
        if(msgType.equals(LKSensorMessageType.STEPS.toString())) {

            try {

                // store the last STEPS message for later use in computing deltas
                this.lastStepsMsg = msg.toString();

                long stepsDelta = prefs.getLong(K_DELTA_STEPS, 0);
                long sensorSteps = msg.getLong(PARAM_VAL);
                this.currentDailySteps = sensorSteps + stepsDelta;
                this.updateCurrentHourJudgements();
                LKBroadcastEvent broadcastEventSteps = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.DAILY_STEPS_UPDATED);
                broadcastEventSteps.addParam(LKBroadcastEvent.LKEventParamType.DAILY_STEPS, Long.toString(this.currentDailySteps));
                this.notificationMgr.sendBroadcastEvent(broadcastEventSteps);

                // Distance comes from the DIST field of the same STEPS message. If it is missing,
                // the JSONException skips the distance update, but the steps update above has
                // already been broadcast.
                long distDelta = prefs.getLong(K_DELTA_DIST, 0);
                long sensorDist = msg.getLong(PARAM_DIST);
                this.currentDailyDistance = sensorDist + distDelta;

                LKBroadcastEvent broadcastEventDist = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.DAILY_DISTANCE_UPDATED);
                broadcastEventDist.addParam(LKBroadcastEvent.LKEventParamType.DAILY_DISTANCE, Long.toString(this.currentDailyDistance));
                this.notificationMgr.sendBroadcastEvent(broadcastEventDist);
            }
            catch(JSONException e) {

                LKUtil.assertOrLog(this, "couldn't get steps from msg="+msg, e);
            }
        }

        // handle steps till the hour'
        else if(msgType.equals(LKSensorMessageType.STEPSH.toString())) {
            
            // STEPSH sends no broadcast; it only moves the start-of-hour baseline used in the
            // hourly activity judgement.
            try {
                
                this.lastStepshMsg = msg.toString();
                long stepshDelta = prefs.getLong(K_DELTA_STEPSH, 0);
                long sensorStepsh = msg.getLong(PARAM_VAL);
                this.currentDailyStepsh = sensorStepsh + stepshDelta;
                this.updateCurrentHourJudgements();
                
            }
            catch(JSONException e) {
                LKUtil.assertOrLog(this, "couldn't get STEPSH value from msg="+msg, e);
            }
        }

        // handle calories deltas
        else if(msgType.equals(LKSensorMessageType.CALS.toString())) {

            try {

                // store the last CALS message for later use in computing deltas
                this.lastCalsMsg = msg.toString();

                long calsDelta = prefs.getLong(K_DELTA_CALS, 0);
                long sensorCalories = msg.getLong(PARAM_VAL);
                this.currentDailyCalories = sensorCalories + calsDelta;

                LKBroadcastEvent broadcastEventCals = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.DAILY_CALORIES_UPDATED);
                broadcastEventCals.addParam(LKBroadcastEvent.LKEventParamType.DAILY_CALORIES, Long.toString(this.currentDailyCalories));
                this.notificationMgr.sendBroadcastEvent(broadcastEventCals);
            }
            catch(JSONException e) {
                LKUtil.assertOrLog(this, "couldn't get val from msg="+msg, e);
            }
        }

        // handle posture deltas
        else if(msgType.equals(LKSensorMessageType.TGOOD.toString())) {
            
            try {

                // store the last TGOOD message for later use in computing deltas
                this.lastTGoodMsg = msg.toString();

                // update total for the day
                long deltaSecs  = prefs.getLong(K_DELTA_GOOD_SECS, 0);
                long sensorSecs = msg.getLong(PARAM_VAL);
                this.currentDailyGoodPostureSecs = sensorSecs + deltaSecs;

                LKBroadcastEvent broadcastEventSecs = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.DAILY_POSTURE_SECS_UPDATED);
                broadcastEventSecs.addParam(LKBroadcastEvent.LKEventParamType.DAILY_POSTURE_SECONDS, Long.toString(this.currentDailyGoodPostureSecs));
                this.notificationMgr.sendBroadcastEvent(broadcastEventSecs);

                // update total for the day as number of hours
                if(msg.has(PARAM_HOURS)) {
                    long deltaHrs = prefs.getLong(K_DELTA_GOOD_HRS, 0);
                    long sensorPostureHrs = msg.getLong(PARAM_HOURS);
                    this.currentDailyGoodPostureHrs = sensorPostureHrs + deltaHrs;

                    LKBroadcastEvent broadcastEventHrs = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.DAILY_POSTURE_HOURS_UPDATED);
                    broadcastEventHrs.addParam(LKBroadcastEvent.LKEventParamType.DAILY_POSTURE_HOURS, Long.toString(this.currentDailyGoodPostureHrs));
                    this.notificationMgr.sendBroadcastEvent(broadcastEventHrs);
                }

                // hour
                if(msg.has(PARAM_SECS)) {
                    long deltaSecsInCurrHr = prefs.getLong(K_DELTA_GOODSECS_IN_HR, 0);
                    long sensorSecsInCurrHr = msg.getLong(PARAM_SECS);
                    this.currentHourGoodPostureSecs = sensorSecsInCurrHr + deltaSecsInCurrHr;
                    // Seconds elapsed in the current local hour, taken from mm and ss; for
                    // example, 10:15:30 gives 15*60+30 = 930.
                    this.currentHrSecs = Long.parseLong(LKUtil.getLocalDateStr("ss")) + Long.parseLong(LKUtil.getLocalDateStr("mm"))*60;
                    LKBroadcastEvent broadcastEventHourlySecs = this.notificationMgr.createBroadcastEvent(LKBroadcastEvent.LKNotificationType.HOURLY_POSTURE_SECS_UPDATED);
                    broadcastEventHourlySecs.addParam(LKBroadcastEvent.LKEventParamType.HOURLY_POSTURE_SECONDS, Long.toString(this.currentHourGoodPostureSecs));
                    broadcastEventHourlySecs.addParam(LKBroadcastEvent.LKEventParamType.HOURLY_TOTAL_SECONDS, Long.toString(this.currentHrSecs));
                    this.notificationMgr.sendBroadcastEvent(broadcastEventHourlySecs);
                }

                // Runs after every TGOOD so that the hourly posture judgement uses the good
                // seconds and elapsed seconds just updated.
                this.updateCurrentHourJudgements();
            }
            catch(JSONException e) {
                LKUtil.assertOrLog(this, "parse error with msg="+msg, e);
            }
        }  
    }

    /**
     * Each delta is the database total minus the sensor's last reported value, and the larger of
     * that and the stored delta is kept, so deltas only grow within a period. For example, 5000
     * steps in the database with a last sensor value of 3500 gives 1500, and a stored 1800 is kept
     * instead. Daily totals are read from the start of the day to now, hourly baselines from the
     * start of the day to the start of the hour, and hourly good seconds from the start of the
     * hour to now.
     */
    private synchronized void computeDeltas(SharedPreferences prefs,
                               String nowDateStr,
                               String nowDatetimeStr,
                               JSONObject msg,
                               String msgType) {

        // we only compute deltas on receiving a TGOOD message
        if(LKSensorMessageType.TGOOD.toString().equals(msgType)
            && this.lastStepsMsg != null
            && this.lastCalsMsg != null
            && this.lastStepshMsg != null
            && this.lastTGoodMsg != null) {

            // we need the judgement parameters to compute deltas
            if(this.judgement == null)
                this.judgement = LKJudge.getInstance().getJudgement(this.applicationId, false);

            // start editing the preferences now
            SharedPreferences.Editor editor = prefs.edit();

            try {

                // calculate daily deltas as soon as we have the 3 totals plus the new daily good posture msg
                Date todayStart = LKUtil.dateFromLocalDateStr(YYYYMMDD, nowDateStr);

                Date endDate = new Date();
                LKUtil.logd(this, LKUtil.format("computeDeltas: querying DB for today's data, startdate=%s enddate =%s",
                        todayStart, endDate));
                List<LKDataSource.LKPeriodActivity> periodActs = this.dataSource.getPeriodActivities(
                        this.owner, todayStart, endDate, LKDataSource.AggregationPeriod.BY_DAY);

                // With no row for today, nothing is written at all, including the hourly part
                // below.
                if(periodActs == null || periodActs.size() == 0)
                    LKUtil.logd(this, LKUtil.format("computeDeltas:No data in DB for today. Skipping delta computation " +
                            "period acts=%s", periodActs));
                else {

                    // If there is more than one row, this is only asserted or logged, and the
                    // first row is still used.
                    LKUtil.assertOrLog(this, LKUtil.format("computeDeltas:expected just one daily row but got=%d", periodActs.size()),
                            periodActs.size() == 1);

                    // steps
                    long oldStepsDelta = prefs.getLong(K_DELTA_STEPS, 0);
                    long dbSteps = periodActs.get(0).steps;
                    long newStepsDelta = dbSteps - new JSONObject(this.lastStepsMsg).getLong(PARAM_VAL);
                    newStepsDelta = Math.max(oldStepsDelta, newStepsDelta);
                    LKUtil.logd(this, LKUtil.format("computeDeltas: oldStepsDelta=%d newStepsDelta=%d dbSteps=%d", oldStepsDelta, newStepsDelta, dbSteps));
                    editor.putLong(K_DELTA_STEPS, newStepsDelta);
                    
                    // calories
                    long oldCaloriesDelta = prefs.getLong(K_DELTA_CALS, 0);
                    long dbCalories = periodActs.get(0).calories;
                    long newCaloriesDelta = dbCalories - new JSONObject(this.lastCalsMsg).getLong(PARAM_VAL);
                    newCaloriesDelta = Math.max(oldCaloriesDelta, newCaloriesDelta);
                    LKUtil.logd(this, LKUtil.format("computeDeltas:oldCaloriesDelta=%d newCaloriesDelta=%d dbCalories=%d", oldCaloriesDelta,newCaloriesDelta,dbCalories));
                    editor.putLong(K_DELTA_CALS, newCaloriesDelta);

                    //distance
                    long oldDistanceDelta = prefs.getLong(K_DELTA_DIST, 0);
                    long dbDistance = periodActs.get(0).distance;
                    // The distance delta is measured against the DIST field of the last STEPS
                    // message, not a separate message.
                    long newDistanceDelta = dbDistance - new JSONObject(this.lastStepsMsg).getLong(PARAM_DIST);
                    newDistanceDelta = Math.max(oldDistanceDelta, newDistanceDelta);
                    LKUtil.logd(this, LKUtil.format("computeDeltas:oldDistanceDelta=%d newDistanceDelta=%s", oldDistanceDelta,newDistanceDelta));
                    editor.putLong(K_DELTA_DIST, newDistanceDelta);

                    // good posture secs for the day
                    long oldDeltaGoodSecs = prefs.getLong(K_DELTA_GOOD_SECS, 0);
                    long dbGoodSecs = periodActs.get(0).goodPostureSecs;
                    // This local variable shadows the field of the same name; the message is
                    // parsed once and reused for the HOURS and SECS deltas below.
                    JSONObject lastTGoodMsg = new JSONObject(this.lastTGoodMsg);
                    long newDeltaGoodSecs = dbGoodSecs - lastTGoodMsg.getLong(PARAM_VAL);
                    newDeltaGoodSecs = Math.max(oldDeltaGoodSecs, newDeltaGoodSecs);
                    LKUtil.logd(this, LKUtil.format("computeDeltas:oldDeltaGoodSecs=%d newDeltaGoodSecs=%d", oldDeltaGoodSecs, newDeltaGoodSecs));
                    editor.putLong(K_DELTA_GOOD_SECS, newDeltaGoodSecs);

                    // now steps and good posture till the hour beginning
                    
                    // start of the current hour
                    Date thisHourStart = LKUtil.dateFromLocalDateStr(YYYYMMDDHH, nowDatetimeStr);

                    List<LKDataSource.LKPeriodActivity> uptoTheHrAct = this.dataSource.getPeriodActivities(
                            this.owner, todayStart, thisHourStart, LKDataSource.AggregationPeriod.BY_DAY);
                    // Before any data exists for earlier hours of the day, the stepsh and
                    // good-hours deltas keep their stored values.
                    if(uptoTheHrAct != null && uptoTheHrAct.size() != 0) {

                        // good posture hours
                        if(lastTGoodMsg.has(PARAM_HOURS)) {
                            long oldDeltaGoodHrs = prefs.getLong(K_DELTA_GOOD_HRS, 0);
                            long dbGoodHrs = uptoTheHrAct.get(0).goodPostureHrs;
                            long sensorGoodHrs = lastTGoodMsg.getLong(PARAM_HOURS);
                            long newDeltaGoodHrs = dbGoodHrs - sensorGoodHrs;
                            LKUtil.logd(this, LKUtil.format("computeDeltas:oldDeltaGoodHrs=%d newDeltaGoodHrs=%d dbGoodHrs=%d sensorGoodHrs=%d",
                                    oldDeltaGoodHrs, newDeltaGoodHrs, dbGoodHrs,sensorGoodHrs));
                            newDeltaGoodHrs = Math.max(oldDeltaGoodHrs, newDeltaGoodHrs);
                            editor.putLong(K_DELTA_GOOD_HRS, newDeltaGoodHrs);
                        }
                        // steps till the hour
                        long oldDeltaStepsh = prefs.getLong(K_DELTA_STEPSH, 0);
                        long dbStepsh = uptoTheHrAct.get(0).steps;
                        long sensorStepsh = new JSONObject(this.lastStepshMsg).getLong(PARAM_VAL);
                        long newDeltaStepsh = dbStepsh - sensorStepsh;
                        newDeltaStepsh = Math.max(oldDeltaStepsh, newDeltaStepsh);
                        LKUtil.logd(this, LKUtil.format("computeDeltas:oldDeltaStepsh=%d newDeltaStepsh=%d dbStepsh=%d sennsorStepsh=%d",
                                oldDeltaStepsh, newDeltaStepsh, dbStepsh,sensorStepsh));
                        editor.putLong(K_DELTA_STEPSH, newDeltaStepsh);
                    }

                    // date housekeeping...then commit
                    editor.putString(K_DELTA_DATE,nowDateStr);
                    editor.apply();

                    // hourly good posture deltas
                    // remember to separate the editing to guard state only within the hour       
                    editor = prefs.edit();
                    LKUtil.logd(this, LKUtil.format("computeDeltas: about to calculate hourly deltas thisHourStart=%s endDate=%s",
                            thisHourStart, endDate));
                    List<LKDataSource.LKPeriodActivity> hourlyAct = this.dataSource.getPeriodActivities(
                        this.owner, thisHourStart, endDate, LKDataSource.AggregationPeriod.BY_HOUR);

                    if(hourlyAct != null && hourlyAct.size() != 0) {

                        LKUtil.assertOrLog(this, LKUtil.format("computeDeltas:expected just one hourly row but got=%d rows,periodActs=%s",
                                hourlyAct.size(), hourlyAct), hourlyAct.size() == 1);

                        if(lastTGoodMsg.has(PARAM_SECS)) {
                            long oldDeltaGoodSecsInHr = prefs.getLong(K_DELTA_GOODSECS_IN_HR, 0);
                            long dbGoodSecsInHr = hourlyAct.get(0).goodPostureSecs;
                            long newDeltaGoodSecsInHr = dbGoodSecsInHr - lastTGoodMsg.getLong(PARAM_SECS);
                            newDeltaGoodSecsInHr = Math.max(oldDeltaGoodSecsInHr, newDeltaGoodSecsInHr);
                            LKUtil.logd(this, LKUtil.format("computeDeltas:oldDeltaGoodSecsInHr=%d newDeltaGoodSecsInHr=%d",
                                    oldDeltaGoodSecsInHr, newDeltaGoodSecsInHr));
                            editor.putLong(K_DELTA_GOODSECS_IN_HR, newDeltaGoodSecsInHr);

                            // write the last good posture time
                            editor.putString(K_DELTA_DATETIME, nowDatetimeStr);
                        }

                        editor.apply();
                    }
                }
            }
            catch(ParseException e) {
                LKUtil.loge(this, "failed to parse date", e);
                LKUtil.assertOrLog(this, "failed to parse date", false);
            }
            catch(JSONException e) {
                LKUtil.loge(this, "failed to parse json", e);
                LKUtil.assertOrLog(this, "failed to parse json", false);
            }
        }
    }

    private synchronized void checkDeltasAndResetIfNecessary(SharedPreferences prefs,
                                                String nowDateStr,
                                                String nowDatetimeStr) {

        // retrieve the previous date/datetime at the time of the last deltas update
        String thenDate = prefs.getString(K_DELTA_DATE, "1970-01-01");
        String thenDatetime = prefs.getString(K_DELTA_DATETIME, "1970-01-01-00");

        // see if we need to reset daily deltas
        if(!nowDateStr.equals(thenDate))
            this.resetDailyDeltas(prefs, nowDateStr);

        // see if we need to reset hourly deltas
        if(!nowDatetimeStr.equals(thenDatetime))
           this.resetHourlyDeltas(prefs, nowDatetimeStr);
    }

    /**
     * Zeroes every daily offset, including stepsh and good-posture hours, and leaves the hourly
     * good-seconds offset to resetHourlyDeltas. It then asks the sensor for live values so that
     * the totals are rebuilt on the new zero base.
     */
    private synchronized void resetDailyDeltas(SharedPreferences prefs, String nowDateStr) {

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(K_DELTA_DATE, nowDateStr);
        editor.putLong(K_DELTA_STEPS, 0L);
        editor.putLong(K_DELTA_STEPSH, 0L);
        editor.putLong(K_DELTA_DIST, 0L);
        editor.putLong(K_DELTA_CALS, 0L);
        editor.putLong(K_DELTA_GOOD_SECS, 0L);
        editor.putLong(K_DELTA_GOOD_HRS, 0L);

        editor.apply();

        // get the freshest data
        LBUtil.post(new Runnable() {
            @Override
            public void run() {
                try {
                    sendCommand(LKSensorMessageType.GET_LIVE, null);
                } catch (LKSensorException e) {
                    LKUtil.loge(this, "couldn;t send GET_LIVE after resetting daily deltas", e);
                }
            }
        });


    }

    /**
     * Clears both hourly judgements to NO_DATA until the next counter message recomputes them,
     * zeroes the hourly good-seconds offset, force-reloads the judgement parameters, and asks for
     * live values.
     */
    private synchronized void resetHourlyDeltas(SharedPreferences prefs, String nowTimeStr) {

        LKUtil.logd(this, "resetting hourly deltas and current hour judgements");

        // clear out current hour judgements
        this.currentHourActivityJudgement = LKCommonConstants.LKActivityJudgement.NO_DATA;
        this.currentHourPostureJudgement = LKCommonConstants.LKPostureJudgement.NO_DATA;

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(K_DELTA_DATETIME, nowTimeStr);
        editor.putLong(K_DELTA_GOODSECS_IN_HR, 0L);

        editor.apply();

        // get the freshest data
        this.judgement = LKLumoKitMgr.getInstance().getJudgement(true);
        LBUtil.post(new Runnable() {
            @Override
            public void run() {
                try {
                    sendCommand(LKSensorMessageType.GET_LIVE, null);
                }
                catch (LKSensorException e) {
                    LKUtil.loge(this, "couldn;t send GET_LIVE after resetting hourly deltas", e);
                }
            }
        });

    }

    /**
     * Formats the current date with a pattern that has no time fields and parses it back, so the
     * parsed Date has a zero time of day in the default time zone. Its epoch seconds are sent as
     * the MIDNIGHT argument, and both parse and send failures are only logged.
     */
    void updateSensorMidnight() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-DD", Locale.US);
        Date currDate = new Date();
        String todayStr = sdf.format(currDate);
        try {
            Date midnight = sdf.parse(todayStr);
            long tSecs = midnight.getTime()/1000;
            ArrayList<String> params = new ArrayList<>();
            params.add(String.valueOf(tSecs));
            this.sendCommand(LKSensorMessageType.MIDNIGHT, params);
        } catch (ParseException e) {
            Timber.e(e,"failed to parse date");
        } catch (LKSensorException e) {
            Timber.e(e,"failed to send midnight command");
        }
    }

    /**
     * Opens a private preferences file named by the key that onOwn sets.
     */
    private SharedPreferences getDeltasSharedPrefs() {
        return this.context.getSharedPreferences(this.deltaSharedPreferenceKey, Context.MODE_PRIVATE);
    }

    /**
     * Combines the device soft id with the owner value held at call time, so each sensor and owner
     * pair keeps its own delta file.
     */
    synchronized void onOwn() {
        this.deltaSharedPreferenceKey = LKLumoKitMgr.getInstance().getDeltasSharedPrefsKey(this.device.getProperties().getSoftId(), this.owner);
    }

    /**
     * Logs the value on each read; the value is NO_DATA until the first counter message of the
     * hour arrives.
     */
    public synchronized LKCommonConstants.LKPostureJudgement getCurrentHourPostureJudgement() {
        LKUtil.logd(this, LKUtil.format("getCurrentHourPostureJudgement():currentHourPostureJudgement=%s",
                this.currentHourPostureJudgement));
        return this.currentHourPostureJudgement;
    }

    public synchronized LKCommonConstants.LKActivityJudgement getCurrentHourActivityJudgement() {
        LKUtil.logd(this, LKUtil.format("getCurrentHourActivityJudgement():currentHourActivityJudgement=%s",
                this.currentHourActivityJudgement));
        return this.currentHourActivityJudgement;
    }

    /**
     * Reports identity and connection fields only, without the counters, deltas or message log.
     */
    @Override
    public String toString() {
        return "LKSensor{" +
                "pluginRevision='" + pluginRevision + '\'' +
                ", owner='" + owner + '\'' +
                ", state=" + state +
                ", device=" + device +
                ", applicationId=" + applicationId +
                ", batteryState=" + batteryState +
                ", deltaSharedPreferenceKey='" + deltaSharedPreferenceKey + '\'' +
                '}';
    }

    /**
     * One-shot reply callback: handle() runs at most once through run(), either for a matching
     * reply with OK or for the timeout with TIMEOUT and a null message. Its boolean result tells
     * handleJson whether to skip the normal dispatch by message type.
     */
    public static abstract class LKSensorResponseHandler {
        
        private boolean isActive = true;
        private List<LKSensorMessageType> expectedReplies;
        
        public LKSensorResponseHandler() {
            this.expectedReplies = new ArrayList<>();
        }
        
        public synchronized boolean isActive() {
            return this.isActive;
        }

        public synchronized void addReplyType(LKSensorMessageType t) {
            this.expectedReplies.add(t);
        }
        
        /**
         * isActive is cleared in finally, so even a handle() that throws cannot run again. Later
         * calls, such as a timeout after a reply, return false.
         */
        final synchronized boolean run(LKSensorResponseStatusCode statusCode, JSONObject msg) {
            boolean retval = false;
            
            if(this.isActive) {
                try {
                    retval = this.handle(statusCode, msg);
                }
                finally {
                    this.isActive = false;
                }
            }
            
            return retval;
        }
        
        /**
         * A reply type matches when it equals an expected type's name string; a null reply type
         * never matches.
         */
        final synchronized boolean canHandleReplyType(String replyType) {
            boolean canHandle = false;
            
            if(replyType == null)
                return canHandle;
            
            for(LKSensorMessageType t : this.expectedReplies) {
                if(replyType.equals(t.toString())) {
                    canHandle = true;
                    break;
                }
            }
            
            return canHandle;
        }
    
        /**
         * Called on the thread that delivered the reply or the timeout; msg is null for TIMEOUT.
         */
        public abstract boolean handle(LKSensorResponseStatusCode statusCode, JSONObject msg);
    }

    public static class LKSensorBatteryState {
        private final int batteryCharge;
        private final boolean isCharging;

        /**
         * Turns a charge fraction into a whole percentage rounded to the nearest unit and capped
         * at 100. For example, 0.456 becomes 45.6 + 0.5, truncated to 46, and 1.02 becomes 102,
         * capped to 100.
         */
        public static int toPercentage(double charge)
        {
            return Math.min(100, (int)((charge * 100.0) + 0.5));
        }

        public LKSensorBatteryState(int batteryCharge, boolean isCharging) {
            this.batteryCharge = batteryCharge;
            this.isCharging = isCharging;
        }

        /**
         * Builds the percentage from the device library's battery state through toPercentage.
         */
        public LKSensorBatteryState(LBDeviceProperties.DeviceBatteryState state) {
            this(LKSensorBatteryState.toPercentage(state.getBatteryCharge()), state.isCharging());
        }

        public int getBatteryCharge() {
            return this.batteryCharge;
        }

        public boolean isCharging() {
            return this.isCharging;
        }

        @Override
        public String toString() {
            return "LKSensorBatteryState{" +
                    "batteryCharge=" + batteryCharge +
                    ", isCharging=" + isCharging +
                    '}';
        }
    }
    
    public static enum LKSensorState {
        DISCONNECTED,
        CONNECTED,
        OWNED,
    }
    
    /**
     * Only OK, for matched replies, and TIMEOUT, for expired handlers, are passed here.
     */
    public static enum LKSensorResponseStatusCode {
        OK,
        DISCONNECTED,
        TIMEOUT,
        GENERIC_ERROR
    }
    
    /**
     * The enum names are used on the wire, both as the type field compared in handleJson and as
     * the command name sent by sendCommand.
     */
    public static enum LKSensorMessageType {
        ECHO,
        BUZZ,
        REVISION,
        CALIB_START,
        OWNER_GET,
        NOT_OWNED,
        STARTUP,
        STARTUP_RSP,
        OWN,
        OWN_OK,
        OWN_NOTOK,
        MIDNIGHT,
        GET_LIVE,
        TGOOD,
        STEPS,
        STEPSH,
        CALS,
        BS,
        BE,
        BSE_START,
        BSE_END,
        BSE_GET,
        BSE_SET,
        BSE_KILL,
        REC,
        SBB_GET,
        SBF_GET,
        CACT,
        ACT,
	    BPSM,
	    AL_LEN,
	    AL_OFF,
	    AL_LEN_GET,
	    USER_HEIGHT_CM,
	    USER_WEIGHT_KG,
	    USER_GENDER,
	    USER_AGE,
        FLASH_EMPTY,
        LOGGING_OFF,
        CHTOG,
        CSLEN,
        ALERTLEN,
        BUZZSTR,
        ALERT,
        COACHCALIB,
    }

    /**
     * Produced by handleRecMsg using the stored sit tolerances.
     */
    public enum LKRealTimePostureJudgement {
        GOOD,
        BAD,
        NOT_WORN,
    }

    /**
     * Produced by handleRecMsgForPostureJudgement using the fixed 85 to 95 window.
     */
    public enum LKRealTimePostureState {
        GOOD,
        BACK,
        FORWARD,
        NOT_WORN
    }
    
    /**
     * Called on the recMsgExecutor thread, not on the thread that received the message.
     */
    public interface LKRealTimePostureDelegate {
        public void onPostureUpdate(LKRealTimePostureJudgement judgement);
    }

    /**
     * Also called on the recMsgExecutor thread, in the same queue as the other delegate.
     */
    public interface LKRealTimePostureDetectionDelegate {
        public void onPostureStateUpdate(LKRealTimePostureState judgement);
    }
}
