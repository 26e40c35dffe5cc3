package com.zenvarix.lumokit.core;

import com.zenvarix.devicelibrary.LBConstants;
import com.zenvarix.lumokit.cloud.LKLoginResponse;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Represents the own sequence for a sensor.  This is where the app sets the owner for
 * the sensor.
 *
 * The messages of each step are sent in quick succession, disregarding responses.
 */
public class LKOwnTask extends LKSequentialJsonTask {

    final LKSensor sensor;
    final LKLumoKitMgr.LKLoggedInUserDetails userDetails;
    final boolean takeOwnership;
    /**
     * Set by the OWN_OK and NOT_OWNED replies and read only in stepSetOwner, so one of those
     * replies must come before the SetOwner step runs. Until then it stays false.
     */
    boolean ownOk;

    // holds the plugin revision
    int revision;

    // true if the plugin revision is 102588 or newer; older plugins need the OWNER_GET response to advance a step
    boolean hasEcho;

    // holds whatever the current owner is
    String owner;

    // set once the sequence finished
    boolean success;

    static final int StepGetOwner           = 0;
    static final int StepSetupUser          = 1;
    static final int StepSetupSettings      = 2;
    static final int StepSetupComplete      = 3;
    static final int StepMint               = 4;
    static final int StepSetOwner           = 5;

    /**
     * Constructs a new instance.
     *
     * @param sensor The sensor that will be owned.
     * @param userDetails The details of the current user, including login response
     * @param takeOwnership if the sensor is owned by a different user, Set to true to take ownership
     */
    public LKOwnTask(LKSensor sensor, LKLumoKitMgr.LKLoggedInUserDetails userDetails, boolean takeOwnership) {
        super(sensor.getDevice());
        this.timeout = 30;

        this.sensor = sensor;
        this.userDetails = userDetails;
        this.takeOwnership = takeOwnership;
    }

    @Override
    protected void begin() {

        // send both revision and owner messages
        txJson(LKSensor.LKSensorMessageType.REVISION);
        // REVISION goes first so that hasEcho is set by the time the OWNER_GET reply checks it to
        // decide whether to advance.
        txJson(LKSensor.LKSensorMessageType.OWNER_GET);

        // update the step
        txStep(StepGetOwner);

    }

    public void jsonREVISION(JSONObject msg) {

        try {

            String revisionStr = msg.getString("val");
            this.sensor.setPluginRevision(revisionStr);

            this.revision = Integer.parseInt(revisionStr);
            // For example, "102588" and "102600" give true, while "102587" gives false and the old
            // sequence is used.
            this.hasEcho = this.revision >= 102588;

            if(!hasEcho) {
                Timber.w("plugin revision %d detected - using old own sequence", this.revision);
            }

        } catch (JSONException e) {
            // On a parse failure hasEcho stays false, so the old sequence is used.
            Timber.e(e, "exception parsing revision");
        }

    }

    public void jsonOWNER_GET(JSONObject msg) {

        try {
            this.owner = msg.getString("str");
            // An empty owner string becomes null so that stepGetOwner treats the sensor as
            // unowned. If "str" is absent, the previous owner stays.
            if(this.owner.isEmpty()) {
                this.owner = null;
            }
        } catch (JSONException e) {
            Timber.e(e, "exception parsing owner");
        }

        // on older plugins only
        if(!hasEcho) {
            // Re-runs the handler for the current step instead of moving to a new one. The step
            // itself was already recorded by txStep.
            step(this.step);
        }

    }

    public void jsonNOT_OWNED(JSONObject msg) {

        this.ownOk = false;

        // on older plugins only
        if(!hasEcho) {
            step(this.step);
        }

    }

    public void jsonOWN_OK(JSONObject msg) {
        this.ownOk = true;
    }

    /**
     * Generates a sensor ID string from a random UUID, without dashes and in lower case.
     *
     * @return the generated sensor ID
     */
    public static String generateSensorId() {

        UUID id = UUID.randomUUID();
        String str = id.toString();
        // A 36-character UUID minus its 4 dashes gives a 32-character id.
        str = str.replaceAll("-", "");
        str = str.toLowerCase();
        return str;
    }

    /**
     * Perform a MINT operation
     */
    void mint() {

        String id = generateSensorId();
        this.device.txMint(id);
        this.txStep(StepMint);

    }

    void setOwner() {

        this.txJson(LKSensor.LKSensorMessageType.CHTOG, "0");
        this.txJson(LKSensor.LKSensorMessageType.OWN, this.userDetails.getEmail(), this.userDetails.getPassword());
        // On older plugins, the reply to this OWNER_GET is what triggers stepSetOwner.
        this.txJson(LKSensor.LKSensorMessageType.OWNER_GET);

        this.txStep(StepSetOwner);

    }

    void setupStart() {

        this.sensor.updateSensorMidnight();

        // older plugins don't echo back the OWNER_GET JSON payload
        if(!hasEcho) {
            this.txJson(LKSensor.LKSensorMessageType.OWNER_GET);
        }

        this.txStep(StepSetupUser);

    }

    void stepSetupUser() {

        // Only the first record is used, and an empty record list throws here.
        LKLoginResponse.Record record = this.userDetails.getLoginResponse().getRecords().get(0);

        this.txJson(LKSensor.LKSensorMessageType.USER_HEIGHT_CM, Double.toString(record.getHeight().doubleValue()));
        this.txJson(LKSensor.LKSensorMessageType.USER_WEIGHT_KG, Double.toString(record.getWeight().doubleValue()));
        // The check is case-sensitive, so "M", "male " with a leading capital, or any other value
        // ends up as "f".
        this.txJson(LKSensor.LKSensorMessageType.USER_GENDER, record.getGender().trim().startsWith("m") ? "m" : "f");
        this.txJson(LKSensor.LKSensorMessageType.USER_AGE, Integer.toString(record.calculateAge()));

        // older plugins don't echo back the OWNER_GET JSON payload
        if(!hasEcho) {
            this.txJson(LKSensor.LKSensorMessageType.OWNER_GET);
        }

        this.txStep(StepSetupSettings);

    }

    void stepSetupSettings() {

        this.txJson(LKSensor.LKSensorMessageType.LOGGING_OFF);
        this.txJson(LKSensor.LKSensorMessageType.AL_OFF);
        this.txJson(LKSensor.LKSensorMessageType.BPSM, "1");
        this.txJson(LKSensor.LKSensorMessageType.BSE_SET, "32000");
        this.txJson(LKSensor.LKSensorMessageType.COACHCALIB, "0");

        // older plugins don't echo back the OWNER_GET JSON payload
        if(!hasEcho) {
            this.txJson(LKSensor.LKSensorMessageType.OWNER_GET);
        }

        this.txStep(StepSetupComplete);

    }

    /**
     * Compares the owner with the email exactly, including case.
     */
    void stepGetOwner() {

        // if the owner doesn't exist, own it
        if(this.owner == null) {

            // owner not set
            Timber.d("sensor is not owned");
            setOwner();

        } else if(this.owner.equals(this.userDetails.getEmail())) {

            // the sensor is already owned by this user
            Timber.d("sensor is owned by user");
            setupStart();

        } else {

            Timber.d("sensor owner/user mismatch");

            if(this.takeOwnership) {
                mint();
            } else {
                // success only means the sequence ended. It is true here even though the sensor
                // stays owned by someone else.
                this.success = true;
                completed();
            }

        }

    }

    void stepMint() {
        // nothing to do after a mint
    }

    void stepSetOwner() {

        if(!this.ownOk) {

            Timber.d("not able to set owner");
            // success stays false when the OWN request was refused.
            completed();

        } else {
            this.device.txIndicatorOn(10, LBConstants.LedStyleBreathe, 0, 0, 255, 32);
            // The indicator lights only after ownership is confirmed, and the same setup path then
            // runs as for an already-owned sensor.
            setupStart();
        }
    }

    void stepSetupComplete() {
        this.success = true;
        completed();
    }

    @Override
    protected void step(int step) {

        Timber.d("step: %d", step);

        switch (step) {

            case StepGetOwner:
                stepGetOwner();
                break;

            case StepMint:
                stepMint();
                break;

            case StepSetOwner:
                stepSetOwner();
                break;

            case StepSetupUser:
                stepSetupUser();
                break;

            case StepSetupSettings:
                stepSetupSettings();
                break;

            case StepSetupComplete:
                stepSetupComplete();
                break;

            // Unknown step numbers are ignored.
            default:
                break;
        }
    }
}
