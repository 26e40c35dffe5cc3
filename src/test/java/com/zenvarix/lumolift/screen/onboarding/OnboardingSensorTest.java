/*
 * Robolectric tests take onboarding from waking a simulated PostureSensor to the page that follows
 * a successful link. They cover Bluetooth being off, a sensor owned by another account, a link
 * that times out and is retried, and a firmware update whose progress the page shows. The step
 * helper runs the main looper one task at a time so the update can be caught halfway.
 */
package com.zenvarix.lumolift.screen.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenvarix.lumolift.OnboardingTestBase;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.common.Common;
import com.zenvarix.lumolift.common.SensorMgrDelegate;
import com.zenvarix.lumolift.screen.onboarding.OnboardingActivity.SCREEN;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import sensor.PostureSensor;

/** Waking the sensor up, connecting and owning it, and updating its firmware. */
public class OnboardingSensorTest extends OnboardingTestBase {

    @Test
    public void connectsAndOwnsThePressedSensorOnceBluetoothIsOn() throws Exception {
        PostureSensor sensor = toWakeUp(new PostureSensor(app, "LUMOlift", MAC));
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth starts off so the Next tap raises the turn-it-on dialog; after OK the
        // state-change broadcast is sent by hand so the activity sees it come on.
        shadowOf(adapter).setEnabled(false);
        tap(R.id.NextButton);
        assertEquals("Bluetooth is off. Turn it on to connect your sensor.", dialogText());
        answer(R.id.dialogButtonOK);                                  // Enable
        assertTrue(adapter.isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();

        tap(R.id.NextButton);
        assertPage(SCREEN.SCREEN_CONNECT_LIFT);
        assertEquals("Searching for your sensor…", text(R.id.btnConnecting));
        // The button press moves the label from searching to connected, then the sensor gets this
        // user's email as owner and its MAC is saved under LAST_SEEN_SENSOR_MAC_ADDR.
        sensor.pressButton();
        idle();
        assertEquals("Connected!", text(R.id.btnConnecting));
        await(() -> page() == SCREEN.SCREEN_MEET_YOUR_LUMO_LIFT.value);
        assertEquals(email, sensor.owner());
        assertEquals(MAC, Common.getStringFromPreference(app, "LAST_SEEN_SENSOR_MAC_ADDR"));
    }

    @Test
    public void takesOverASensorOwnedByAnotherUser() throws Exception {
        // The sensor already belongs to another email; accepting the dialog must relink it to this
        // user and leave no dialog open.
        PostureSensor sensor = toWakeUp(new PostureSensor(app, "LUMOlift", MAC).ownedBy("bob@lumo.test"));
        tap(R.id.NextButton);
        sensor.pressButton();
        idle();
        assertEquals("This sensor belongs to another account. Reset it and link it to yours?", dialogText());
        answer(R.id.dialogButtonOK);
        await(() -> page() == SCREEN.SCREEN_MEET_YOUR_LUMO_LIFT.value);
        assertEquals(email, sensor.owner());
        assertNull(dialog());                                         // "Resetting your sensor" is gone
    }

    @Test
    public void aLinkThatTimesOutCanBeTriedAgain() throws Exception {
        PostureSensor sensor = toWakeUp(new PostureSensor(app, "LUMOlift", MAC));
        tap(R.id.NextButton);
        sensor.pressButton();
        sensor.leaveRange();                                          // before the phone reaches it
        idle();
        assertEquals("Connecting your sensor…", text(R.id.btnConnecting));
        // Once later(30) has passed without the sensor, the try-again dialog appears and OK
        // returns to the wake-up page.
        later(30);
        assertEquals("We could not link your sensor. Please try again.", dialogText());
        answer(R.id.dialogButtonOK);
        assertPage(SCREEN.SCREEN_WAKE_UP_LIFT);

        // With the sensor back in range, a new Next tap starts a fresh search with no leftover
        // dialog.
        sensor.returnToRange();
        tap(R.id.NextButton);
        assertNull(dialog());
        assertEquals("Searching for your sensor…", text(R.id.btnConnecting));
        sensor.pressButton();
        await(() -> page() == SCREEN.SCREEN_MEET_YOUR_LUMO_LIFT.value);
    }

    @Test
    public void updatesOlderFirmwareShowingItsProgress() throws Exception {
        // The sensor starts on revisions 100 and 200, older than the cloud's, so connecting starts
        // an update that leaves it on 200 and 300.
        PostureSensor sensor = toWakeUp(new PostureSensor(app, "LUMOlift", MAC).runningFirmware(100, 200));
        tap(R.id.NextButton);
        sensor.pressButton();
        SensorMgrDelegate delegate = SensorMgrDelegate.getInstance();
        step(() -> delegate.getFwUpdateProgress() >= 0.5);   // the cloud's revisions 200 and 300 halfway sent
        assertPage(SCREEN.SCREEN_FW_UPDATE);
        Thread.sleep(2100);                                    // the page looks at the progress every few seconds
        TextView percent = fragment(SCREEN.SCREEN_FW_UPDATE.value).getView().findViewById(R.id.progress_label);
        // The label shows the whole-number percentage, e.g. a progress of 0.57 reads "57%".
        step(() -> percent.getText().toString().equals((int) (100 * delegate.getFwUpdateProgress()) + "%"));   // a look shows it
        // Progress still below 1 proves the label was read during the update, not after it.
        assertTrue(delegate.getFwUpdateProgress() < 1);

        await(() -> page() == SCREEN.SCREEN_MEET_YOUR_LUMO_LIFT.value);   // installed, restarted, reconnected
        // The update page's footer is read after onboarding moves on and should show its final
        // message.
        assertEquals("Adding finishing touches…", ((TextView) fragment(SCREEN.SCREEN_FW_UPDATE.value).getView()
                .findViewById(R.id.fwupdate_label_footer)).getText().toString());
        assertEquals(200, sensor.baseRevision());
        assertEquals(300, sensor.pluginRevision());
    }

    /** Runs the main looper's due tasks one at a time until done. */
    private static void step(BooleanSupplier done) throws InterruptedException {
        // Running one due task at a time lets the condition be checked between tasks; when the
        // looper is idle, a 5 ms sleep gives background threads time, and after 10 seconds the
        // final assert fails.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        }
        assertTrue(done.getAsBoolean());
    }
}
