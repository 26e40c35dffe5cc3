/*
 * Base class for tasks run by LBExecutor that advance step by step on device echo replies. start
 * registers the task as a device observer, arms a timeout and calls begin. A subclass sends
 * requests followed by txStep, and when the matching echo returns, deviceEcho re-arms the timer
 * and calls step with the low byte. completed, cancel and the timer all pass through redLight,
 * which stops the timer, unregisters the task and reports to the executor. Some observer callbacks
 * copy version, ids, clock and battery state into the device properties; the rest do nothing.
 */
package com.zenvarix.devicelibrary;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import timber.log.Timber;

/**
 * <p>
 *     This is the base class for a high level action. An action should have one or more steps that are a part of the task.
 * </p>
 */
public class LBSequentialTask implements LBExecutor.Task, LBDeviceObserver {
    /**
     * A random 24-bit value shifted left by 8, so its low byte is zero and can carry a step
     * number.
     */
    protected int uniqueId;
    protected LBDevice device;
    /**
     * Seconds. It is read on every startTimer call, so a change takes effect at the next start or
     * step.
     */
    public double timeout;
    LBExecutor.Task.Observer observer;
    Handler timerHandler;
    Runnable timerRunnable;

    public LBSequentialTask(LBDevice device) {
        // new Handler() binds to the calling thread's Looper, so the timer fires on the thread
        // that built the task.
        LBUtil.assertRunningOnUIThread();

        this.device = device;

        timeout = 10.0; // 10 seconds by default

        timerHandler= new Handler();
        // One runnable instance is kept so removeCallbacks can cancel exactly the pending timeout.
        timerRunnable = new Runnable(){
            @Override
            public void run() {
                sequenceTimedOut();
            }
        };
    }

    @Override
    public void setExecutorTaskObserver(LBExecutor.Task.Observer obs) {
        observer = obs;
    }

    @Override
    public LBExecutor.Task.Observer getExecutorTaskObserver() {
        return observer;
    }

    // register as an observer of device changes and schedule an action timeout
    private void greenLight() {
        // For example, nextInt returning 0xABCD gives uniqueId 0xABCD00; a new id on each start
        // keeps echoes from earlier runs from matching.
        uniqueId = (new Random().nextInt(0x01000000)) << 8;
        device.addObserver(this);
        startTimer();
    }

    private void redLight() {
        stopTimer();
        device.removeObserver(this);
        Timber.d("completing %s", this.getClass().getName());
        // Reported last, after the timer and observer are removed, so the executor sees a task
        // that will not react further.
        device.executor.completed(this);
    }

    protected void startTimer() {
        // Check if we already have an outstanding timer, and remove it
        stopTimer();
        Timber.d("Started Timer %f", timeout);
        // For example, the default 10.0 becomes a 10000 ms delay.
        timerHandler.postDelayed(timerRunnable, (long) (timeout*1000.0));
    }

    protected void stopTimer() {
        timerHandler.removeCallbacks(timerRunnable);
    }


    protected void step(int step) {

    }

    protected void begin() {

    }

    /**
     * Runs after redLight, so the executor already counts the task as completed when a subclass
     * reacts.
     */
    protected void timedOut() {

    }

    @Override
    public void start() {
        Timber.d("start %s", this.getClass().getName());
        greenLight();
        begin();
    }

    @Override
    public void cancel() {
        redLight();
    }

    private void sequenceTimedOut() {
        Timber.d("Sequence TimedOut");
        redLight();
        timedOut();
    }

    public void completed() {
        redLight();
    }

    public void txStep(int stepValue) {
        // For example, uniqueId 0xABCD00 with step 2 sends 0xABCD02; a step above 255 would spill
        // into the id bits.
        int echo = (uniqueId | stepValue);
        device.txEcho(echo);
    }

// ----- LBDeviceObserver --------------------------------------------------------------------------------------------------
    @Override
    public void deviceEcho(int echo) {

        // Echoes from other tasks or earlier runs differ in the upper 24 bits and are ignored.
        // Because the timer restarts for each matching echo, the timeout limits each step, not the
        // whole sequence.
        if ((echo & (0xFFFFFF00)) == uniqueId) {
            startTimer();
            step( echo & 0xFF);
        }
    }

    @Override
    public void deviceState(int connectionState, int disconnectReason) {

    }

    @Override
    public void deviceVersion(LBDeviceProperties.DeviceVersion version) {
        // The version is stored in the shared device properties, where LBHelloTask's step reads
        // it.
        device.getProperties().setVersion(version);
    }

    @Override
    public void deviceHardwareId(String hardwareId) {
        device.getProperties().setHardwareId(hardwareId);
    }

    @Override
    public void deviceSoftId(String softId) {
        device.getProperties().setSoftId(softId);
    }

    @Override
    public void deviceRTC(Date date, boolean setDate) {
        // The date is stored; the setDate argument is not used here.
        device.getProperties().setDate(date);
    }

    @Override
    public void deviceJSON(LBDeviceProperties.DeviceJson json) {

    }

    @Override
    public void deviceUpdateGetCRCs(int address, int length, int[] crcs) {

    }

    @Override
    public void deviceButton(LBDeviceProperties.DeviceButton button) {

    }

    @Override
    public void deviceQuiet(boolean quiet) {

    }

    @Override
    public void deviceSensingTime(Date time) {

    }

    @Override
    public void deviceBatteryState(LBDeviceProperties.DeviceBatteryState state) {
        // LBHelloTask checks this value for null to decide whether the handshake can continue.
        device.getProperties().setBatteryState(state);
    }

    @Override
    public void deviceStorageStates(ArrayList<LBDeviceProperties.DeviceStorageState> states) {

    }

    @Override
    public void deviceTouchSettings(LBDeviceProperties.DeviceTouchSettings settings) {

    }

    @Override
    public void deviceModeSettings(LBDeviceProperties.DeviceModeSettings settings) {

    }

    @Override
    public void deviceUpdateTransfer() {

    }

    @Override
    public void deviceUpdateReady(LBDevice device, LBFirmware base, LBFirmware plugin) {

    }

    @Override
    public void deviceUpdateMetadata(ArrayList<LBDeviceProperties.DeviceUpdateMetadata> metadata) {

    }

    @Override
    public void deviceCommunication(HashMap<String, Integer> activations) {

    }

    @Override
    public void devicePluginInactive(HashMap<String, Integer> deactivations) {

    }

    @Override
    public void deviceTouchInactive(HashMap<String, Integer> deactivations) {

    }

    @Override
    public void deviceDiagnosticUpload(List<LBDevice.Diagnostic> diagnostics) {

    }

}
