/*
 * Robolectric tests for the sensor details screen, for adding a replacement sensor through
 * DeviceConnectActivity's pages, and for the firmware update dialog on the home screen. The tests
 * drive simulated PostureSensor objects and the Bluetooth adapter, and use ActivityController so
 * that screens are paused, stopped and resumed as on a device. details joins the status, battery
 * and two firmware texts into one pipe-separated string, so the screen is checked in one compare.
 * The update tests replace the base class's sensor before startHome, so the home screen connects
 * to a sensor running older firmware.
 */
package com.zenvarix.lumolift.screen;

import static com.zenvarix.lumokit.LKTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.zenvarix.lumokit.core.LKLumoKitMgr;
import com.zenvarix.lumolift.HomeTestBase;
import com.zenvarix.lumolift.R;
import com.zenvarix.lumolift.custom.CustomViewPager;
import com.zenvarix.lumolift.screen.firmwareupdate.FwUpdateDialogFragment;
import com.zenvarix.lumolift.screen.firmwareupdate.FwUpdateProgressBar;
import com.zenvarix.lumolift.screen.home.LiftActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.DeviceConnectActivity;
import com.zenvarix.lumolift.screen.settings.navigationDrawerMenu.DeviceDetailsActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sensor.PostureSensor;

/** The sensor's screens: its details, adding a sensor with its pages, and a firmware update on the home screen. */
public class SensorScreensTest extends HomeTestBase {

    /**
     * The order is status, battery, base firmware, plugin firmware, e.g.
     * "Connected|50%|100000|102588".
     */
    private static String details(DeviceDetailsActivity screen) {
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.tvStatus, R.id.tvBattery, R.id.tvBaseFW, R.id.tvPluginFW}) {
            texts.append(id == R.id.tvStatus ? "" : "|").append(((TextView) screen.findViewById(id)).getText());
        }
        return texts.toString();
    }

    @Test
    public void detailsShowTheSensorAndAnAddedSensorIsConnectedUpdatedAndFollowed() throws Exception {
        LiftActivity home = startHome(newEmail("lumo.test"));
        ((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        ((NavigationView) home.findViewById(R.id.navigation_view_header)).getHeaderView(0).findViewById(R.id.llDeviceStatus).performClick();
        // open returns a controller, so the details screen can later be paused, stopped and
        // brought back.
        ActivityController<DeviceDetailsActivity> details = open(home, DeviceDetailsActivity.class);
        assertEquals("Connected|50%|100000|102588", details(details.get()));

        // A second sensor, with an address different from the connected one.
        PostureSensor added = new PostureSensor(app, "LUMOlift", "C0:FF:EE:00:00:02").runningFirmware(100, 200);
        details.get().findViewById(R.id.btnAddSensor).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();   // replace the current one
        idle();
        // Confirming the replacement disconnects the current sensor before the connect screen
        // opens.
        assertFalse(sensor.isConnected());
        ActivityController<DeviceConnectActivity> connect = open(details.get(), DeviceConnectActivity.class);
        // Pausing and stopping details puts it behind the connect screen, as on a device.
        details.pause().stop();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();                                                    // the screen's Bluetooth reset turns it back on
        // STATE_OFF is broadcast by hand. The connect screen reacts by enabling the adapter again,
        // and the STATE_ON broadcast then completes the reset.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertTrue(adapter.isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        CustomViewPager pages = (CustomViewPager) connect.get().findViewById(R.id.vPager);
        connect.get().findViewById(R.id.NextButton).performClick();           // it's awake
        idle();
        // Next moves the pager to the connect page, where the new sensor's button press is
        // awaited.
        assertEquals(DeviceConnectActivity.SCREEN.SCREEN_CONNECT_LIFT.value, pages.getCurrentItem());
        added.pressButton();
        // Once connected, the pager moves on to the firmware page by itself, and the screen
        // finishes when the update is done.
        await(() -> pages.getCurrentItem() == DeviceConnectActivity.SCREEN.SCREEN_FW_UPDATE.value ? true : null);
        await(() -> connect.get().isFinishing() ? true : null);               // connected, its firmware updated
        back(connect, details);
        // The battery may be any percentage, but both firmware fields must show the new revisions.
        assertTrue(details(details.get()).matches("Connected\\|\\d+%\\|200\\|300"));

        // With the added sensor out of range, details shows the connecting text again, so the
        // screen follows the new sensor and not the old one.
        added.leaveRange();
        idle();
        assertEquals(details.get().getString(R.string.str_connecting_sensor), ((TextView) details.get().findViewById(R.id.tvStatus)).getText());
    }

    @Test
    public void anUpdateSentToTheSensorIsInstalledOnceTheUserAgrees() throws Exception {
        // Set before startHome, so the home screen connects to a sensor whose base revision is
        // 100.
        sensor = new PostureSensor(app, "LUMOlift", MAC).runningFirmware(100, 200);
        LiftActivity lift = startHome(newEmail("lumo.test"));
        home.pause().stop();                         // away from the app for a while; back, LumoKit
        home.restart().resume();                // finds newer firmware in the cloud and sends it over
        // The lambda gives the fragment once it is attached and null before that.
        await(() -> lift.getFragmentManager().findFragmentByTag("fw_update_dialog"));
        FwUpdateDialogFragment update = (FwUpdateDialogFragment) lift.getFragmentManager().findFragmentByTag("fw_update_dialog");
        AlertDialog dialog = (AlertDialog) update.getDialog();
        TextView detail = (TextView) dialog.findViewById(R.id.dialog_detail);
        assertEquals(100, sensor.baseRevision());                 // nothing installed before the user agrees

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();       // installed, restarted, back
        // The detail text changes to the success string when the update has finished.
        await(() -> detail.getText().equals(lift.getString(R.string.str_Success_and_complete)) ? true : null);
        assertEquals(200, sensor.baseRevision());
        assertEquals("200", LKLumoKitMgr.getInstance().getSensorMgr().getConnectedSensor().getBaseRevision());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);                   // the bar fills and stays full, OK is back as DONE
        // A progress of 1.0 is a full bar.
        assertEquals(1.0f, ((FwUpdateProgressBar) dialog.findViewById(R.id.progress_bar)).getProgress(), 0);
        // Pressed now, the same positive button closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anUpdateLeftWhileItRunsAndAfterItsSuccessIsClosedByDoneOnReturn() throws Exception {
        // As in the test above, the sensor starts on older firmware, so the update is offered on
        // return.
        sensor = new PostureSensor(app, "LUMOlift", MAC).runningFirmware(100, 200);
        LiftActivity lift = startHome(newEmail("lumo.test"));
        home.pause().stop();
        home.restart().resume();
        await(() -> lift.getFragmentManager().findFragmentByTag("fw_update_dialog"));
        AlertDialog dialog = (AlertDialog) ((FwUpdateDialogFragment) lift.getFragmentManager().findFragmentByTag("fw_update_dialog")).getDialog();
        TextView detail = (TextView) dialog.findViewById(R.id.dialog_detail);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        home.pause().stop();                                                  // away from the app while the update runs
        home.restart().resume();
        await(() -> detail.getText().equals(lift.getString(R.string.str_Success_and_complete)) ? true : null);
        // Five seconds of looper time let the bar finish filling before the app is left again.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        home.pause().stop();                                                  // away again, then back to press DONE
        home.restart().resume();
        // The dialog held from before leaving is still the one shown; DONE must close it and leave
        // the bar full.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1.0f, ((FwUpdateProgressBar) dialog.findViewById(R.id.progress_bar)).getProgress(), 0);
    }
}
