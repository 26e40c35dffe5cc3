package com.zenvarix.lumokit.core;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvarix.devicelibrary.LBDevice;
import com.zenvarix.devicelibrary.LBDeviceMonitor;
import com.zenvarix.devicelibrary.LBDeviceProperties;
import com.zenvarix.devicelibrary.LBFirmware;
import com.zenvarix.lumokit.cloud.LKLoginResponse;
import com.zenvarix.lumokit.db.LKActivityDBManager;
import com.zenvarix.lumokit.db.LKAggregateDBManager;
import com.zenvarix.lumokit.db.LKDataSource;
import com.zenvarix.lumokit.notifications.LKNotificationMgr;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sensor.PostureSensor;

/** Starts the SDK as the app does and records what its sensor manager delegate hears. */
@RunWith(RobolectricTestRunner.class)
public abstract class SensorTestBase {
    /**
     * EMAIL is the owner every login here uses; MAC is both the sensor's address and the one login
     * remembers.
     */
    protected static final String EMAIL = "ann@example.com", NAME = "LUMOlift", MAC = "C0:FF:EE:00:00:01";
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe, because delegate callbacks may arrive on SDK threads while the test reads.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final List<Double> progress = new CopyOnWriteArrayList<>();
    protected LKSensorMgr mgr;

    @Before
    public void startSdk() throws Exception {
        // Must run before init, or init would reuse the previous test's singletons and threads.
        resetSingletons();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        LKLumoKitMgr.getInstance().init(app, LKCommonConstants.ApplicationId.LUMO_LIFT, LKCommonConstants.LKPlatform.LUMO_LIFT, "1.0");
        mgr = LKLumoKitMgr.getInstance().getSensorMgr();
        // Set after init, because the sensor manager only exists from then on.
        mgr.setSensorManagerDelegate(new Recorder());
    }

    /** Logs the user in, as the cloud login does, remembering the sensor seen last (or none). */
    protected void login(String sensorMac) {
        // These fields feed the user setup sent while owning, e.g. gender "female" becomes
        // USER_GENDER "f".
        LKLoginResponse.Record profile = new LKLoginResponse.Record();
        profile.setGender("female");
        profile.setBdate("1990-05-01");
        profile.setHeight(new BigDecimal(168));
        profile.setWeight(new BigDecimal(60));
        LKLoginResponse login = new LKLoginResponse();
        login.setRecords(Collections.singletonList(profile));
        // A null sensorMac leaves no remembered sensor, so auto-connect has nothing to go to.
        LKLumoKitMgr.getInstance().setOwner(EMAIL, "secret", login, sensorMac);
    }

    /** A sensor this user already owns, auto-connected. */
    protected PostureSensor connectOwnedSensor() {
        // Created before login and auto-connect, so the sensor is there when the manager looks for
        // it.
        PostureSensor sensor = new PostureSensor(app, NAME, MAC).ownedBy(EMAIL);
        login(MAC);
        mgr.startAutoConnectToSensor();
        idle();
        return sensor;
    }

    protected static void idle() {
        // Runs only main-looper tasks; work on the SDK's threads needs await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For work the SDK hands to its own threads: idles the main looper until done (5 s at most). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give 5 s; the assertion rechecks, so a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The SDK keeps process-wide singletons; Robolectric keeps statics between tests. The local
     * broadcast manager goes too, or the receivers of earlier tests' screens, never paused, would
     * still hear this test's broadcasts. First the background work that earlier tests left ends,
     * so that none of it lands in this test: the SDK's serial queue runs dry, the sensor manager's
     * Bluetooth monitor stops scanning and closes its links (else they would still take this
     * test's sensor), the thread pools of the SDK, its sensor manager, its sensor and the databases stop
     * (the SDK's timer queue is replaced, as the SDK itself does), and the cloud calls in flight
     * end.
     */
    public static void resetSingletons() throws Exception {
        LKLumoKitMgr kit = LKLumoKitMgr.getInstance();
        // The serial queue is drained first, because its tasks may still use the sensor manager
        // and databases stopped below.
        awaitIdle((ThreadPoolExecutor) get(LKLumoKitMgr.class, kit, "serialExecutorQueue"));
        // Null when no earlier test created a sensor manager; then there is no monitor to close.
        Object sensors = get(LKSensorMgr.class, null, "s_instance");
        List<Object> owners = new ArrayList<>();
        if (sensors != null) {
            Object monitor = get(LKSensorMgr.class, sensors, "deviceMonitor");
            ((List<?>) get(LBDeviceMonitor.class, monitor, "observers")).clear();   // closing tells no earlier test
            // Each device's own observers are cleared as well, so closing a link reaches no
            // earlier delegate.
            for (Object device : ((Map<?, ?>) get(LBDeviceMonitor.class, monitor, "deviceByAddress")).values()) {
                ((List<?>) get(LBDevice.class, device, "observers")).clear();
            }
            Method shutdown = LBDeviceMonitor.class.getDeclaredMethod("shutdown");   // close() less the receiver, gone with its app
            shutdown.setAccessible(true);
            shutdown.invoke(monitor);
            // The sensor field may be null; stopThreadPools skips null owners.
            Collections.addAll(owners, sensors, get(LKSensorMgr.class, sensors, "sensor"));
        }
        for (Class<?> db : new Class<?>[] {LKAggregateDBManager.class, LKActivityDBManager.class}) {
            owners.addAll(((Map<?, ?>) get(db, null, "instances")).values());
        }
        // shutdownNow drops queued timer tasks; it is awaited after the other pools, then
        // replaced, since a terminated executor takes no work and the next init needs one.
        ExecutorService timer = (ExecutorService) get(LKLumoKitMgr.class, kit, "timerQueue");
        timer.shutdownNow();
        stopThreadPools(owners.toArray());
        assertTrue("the SDK's timer queue still runs", timer.awaitTermination(20, TimeUnit.SECONDS));
        set(LKLumoKitMgr.class, kit, "timerQueue", new ScheduledThreadPoolExecutor(2));
        // Only waited on, never shut down: this static pool is shared by every later test.
        awaitIdle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);

        // The names must match LKLumoKitMgr's fields exactly, or getDeclaredField throws; nulled
        // so the next init builds them anew.
        for (String name : new String[] {"state", "sensorMgr", "owner", "password", "aggregateDBManager", "activityDBManager"}) {
            set(LKLumoKitMgr.class, LKLumoKitMgr.getInstance(), name, null);
        }
        set(LKJudge.class, LKJudge.getInstance(), "judgement", null);
        set(LKSensorMgr.class, null, "s_instance", null);
        set(LKNotificationMgr.class, null, "s_instance", null);
        set(LocalBroadcastManager.class, null, "mInstance", null);
        set(LKDataSource.class, null, "s_instance", null);
        // The instance maps are cleared only now, after their pools have stopped.
        for (Class<?> db : new Class<?>[] {LKAggregateDBManager.class, LKActivityDBManager.class}) {
            ((Map<?, ?>) get(db, null, "instances")).clear();
        }
    }

    /** Shuts down the thread pools that the owners' own fields hold and waits until their work has ended. */
    public static void stopThreadPools(Object... owners) throws Exception {
        // All pools are shut down before any is awaited, so they end together instead of one after
        // another.
        List<ExecutorService> pools = new ArrayList<>();
        for (Object owner : owners) {
            // getDeclaredFields sees only the runtime class's own fields; pools held in a
            // superclass are not stopped.
            for (Field field : owner == null ? new Field[0] : owner.getClass().getDeclaredFields()) {
                // Static pools are skipped, because the next test's instances would share them and
                // a shut-down pool refuses work.
                if (ExecutorService.class.isAssignableFrom(field.getType()) && !Modifier.isStatic(field.getModifiers())) {
                    ExecutorService pool = (ExecutorService) get(owner.getClass(), owner, field.getName());
                    if (pool != null) pools.add(pool);
                }
            }
        }
        for (ExecutorService pool : pools) pool.shutdownNow();
        for (ExecutorService pool : pools) assertTrue("a thread pool still runs", pool.awaitTermination(20, TimeUnit.SECONDS));
    }

    /**
     * Waits, 20 s at most, until the pools have neither a running nor a queued task, twice in a
     * row with none done in between: a task just taken from a queue is not counted as running yet.
     */
    public static void awaitIdle(ThreadPoolExecutor... pools) throws InterruptedException {
        // 2000 rounds of 10 ms give 20 s; seen starts at -1, which no completed count can equal,
        // so a single idle sample never returns.
        for (long i = 0, seen = -1; i < 2000; i++, Thread.sleep(10)) {
            long done = 0;
            boolean idle = true;
            for (ThreadPoolExecutor pool : pools) {
                done += pool.getCompletedTaskCount();
                idle &= pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
            // A busy sample starts over; only two idle samples in a row with the same completed
            // total end the wait.
            if (!idle) seen = -1;
            else if (done == seen) return;
            else seen = done;
        }
        fail("a thread pool is still busy");
    }

    /**
     * A null target reads a static field; setAccessible opens private ones.
     */
    private static Object get(Class<?> type, Object target, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Tests compare exact event lists, so recording another callback here changes every expected
     * sequence; progress goes to its own list and unprocessed JSON is dropped.
     */
    private final class Recorder implements LKSensorManagerDelegate {
        @Override public void onConnect(LKSensor sensor) { events.add("connect"); }
        @Override public void onSensorOwn(LKSensor sensor) { events.add("own"); }
        @Override public void onDisconnect(LKSensor sensor, DisconnectReasonCode reasonCode) { events.add("disconnect"); }
        @Override public void onOwnerMismatch(String owner) { events.add("mismatch:" + owner); }
        @Override public void onDevicePress(LKSensor sensor) { events.add("press"); }
        @Override public void onFirmwareTransferComplete(LKSensor sensor) { events.add("transferComplete"); }
        @Override public void onFirmwareUpdateProgress(double fraction) { progress.add(fraction); }
        @Override public void onFirmwareTransferSuccess(LKSensor sensor, LBFirmware base, LBFirmware plugin) { events.add("transferSuccess"); }
        @Override public void onFirmwareCommitComplete(LKSensor sensor) { events.add("commitComplete"); }
        @Override public void onCalibration(LKSensor sensor) { events.add("calibration"); }
        @Override public void handleUnprocessedJson(LBDeviceProperties.DeviceJson payload) { }
    }
}
