/*
 * Runs the connection handshake as a chain of echo-gated steps. begin sends a communication
 * setting, a first property request and an echo tagged with step 0. Each time the device echoes
 * the current tag back, the base class calls step, which reads the properties stored so far and
 * sends the next request and echo. The chain is: version check, a battery and update-metadata
 * request chosen by capability bits, clock set, communication state, then success. A missing
 * version or battery state, or a timeout, ends the task with a disconnect, and success stays
 * false.
 */
package com.zenvarix.devicelibrary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import timber.log.Timber;

public class LBHelloTask extends LBSequentialTask {

    /**
     * Step numbers travel in the low byte of the echo value and come back through deviceEcho's
     * 0xFF mask, so each must stay within 0..255.
     */
    static final int HelloStepGetVersion = 0;
    static final int HelloStepGetProperties = 1;
    static final int HelloStepSetTime = 2;
    static final int HelloStepSetCommunication = 3;

    /**
     * Set only in the final step; a task that ended early or timed out leaves it false.
     */
    boolean success;

    public boolean getSuccess() { return success; }

    public LBHelloTask(LBDevice device) {
        super(device);
    }

    @Override
    protected void begin() {
        Timber.d("About to begin Hello Task");
        // All three keys are sent as 0 here, before any property is read; the HelloStepSetTime
        // case later sends three 1s through txCommunicationState.
        HashMap<String, Integer> communication = new HashMap<String,Integer>();
        communication.put("upload", 0);
        communication.put("plugin", 0);
        communication.put("active", 0);
        device.txSetCommunication(communication);

        ArrayList<Byte> propList = new ArrayList<Byte>();

        // property ids requested in the first round
        propList.add((byte) LBConstants.PropertyVersion);
        propList.add((byte) LBConstants.PropertyHardwareID);
        propList.add((byte) LBConstants.PropertySoftID);
        propList.add((byte) LBConstants.PropertyRTC);
        propList.add((byte) LBConstants.PropertyQuiet);
        propList.add((byte) LBConstants.PropertyPluginInactive);
        propList.add((byte) LBConstants.PropertyTouchInactive);
        propList.add((byte) LBConstants.PropertyTouchSettings);
        device.txGetProperty(propList);
                 
        // The echo goes out after both requests, so step 0 runs only after the device has answered
        // up to this point; step then reads whatever the observer callbacks stored in the
        // properties.
        txStep(HelloStepGetVersion);
    }
    
    @Override
    public void timedOut() {
        // By the time this runs, the base class has already stopped the timer, removed the
        // observer and reported completion to the executor; this only drops the link.
        device.disconnect();
    }

    @Override
    protected void step(int step) {

        LBDeviceProperties properties = device.getProperties();
        Timber.d("step: %d", step);
        switch (step) {
            case HelloStepGetVersion: {
                // A null version means the first round produced no version, so later capability
                // checks are impossible; completed runs before disconnect and success stays false.
                if (properties.getVersion() == null) {
                    completed();
                    device.disconnect();
                } else {
                    ArrayList<Byte> propertyList = new ArrayList<Byte>();
                    // pick the diagnostic properties according to the device's capability bits
                    if ((properties.getVersion().getCapabilities() & LBConstants.CapabilityTemperature) != 0) {
                        propertyList.add((byte) LBConstants.PropertyBatteryStateV2);
                    } else {
                        propertyList.add((byte) LBConstants.PropertyBatteryState);
                    }
                    if ((properties.getVersion().getCapabilities() & LBConstants.CapabilityEncrypted) != 0) {
                        propertyList.add((byte) LBConstants.PropertyUpdateMetadataV2);
                    } else {
                        propertyList.add((byte) LBConstants.PropertyUpdateMetadata);
                    }
                    device.txGetProperty(propertyList);
                    txStep(HelloStepGetProperties);
                }
                break;
            }
            case HelloStepGetProperties:{
                // The battery state is stored by the deviceBatteryState callback; if it is still
                // null when this echo returns, the task ends unsuccessfully.
                if (properties.getBatteryState() == null) {
                    Timber.d("Hello Task did not receive battery state during Hello Sequence. Closing connection.");
                    completed();
                    device.disconnect();
                    break;
                }

                Date date = new Date();
                // Date.getTime() gives milliseconds since the Unix epoch, and that is the value
                // passed to txSetRTC.
                device.txSetRTC(date.getTime());
                txStep(HelloStepSetTime);
                break;
            }
            case HelloStepSetTime:{
                ArrayList<Integer> values = new ArrayList<Integer>();
                values.add(1);
                values.add(1);
                values.add(1);
                device.txCommunicationState(values);
                txStep(HelloStepSetCommunication);
                break;
            }
            // Reaching here means every earlier echo came back, so this is the only place success
            // becomes true.
            case HelloStepSetCommunication: {
                success = true;
                completed();
                break;
            }
        }
    }
}
