/*
 * Drives MainActivity's site screen under Robolectric: the device list of SiteViewFragment, its
 * rows and bubbles, and the CellData behind each bubble. Each test signs in as the owner in setUp,
 * may adjust stored preferences, and then calls start(), which launches the app and picks up the
 * shown fragment. Preferences must be written before start() because the list is built at that
 * point. Answers to operations arrive through the main looper, so tests advance it with idle() or
 * idleFor() before checking state. The later tests call CellData directly to pin its rules on
 * toggling, lockout, light levels, auto-event times and power settings.
 */
package com.calnelio.gtoaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bridge.sdk.core.data.DeviceAttributes.DeviceAttribute;
import bridge.sdk.core.data.DeviceAttributes.DeviceState;
import bridge.sdk.core.data.DeviceAttributes.PowerLevel;
import bridge.sdk.core.data.LocalDataStore;

import com.calnelio.gtoaccess.activity.MainActivity;
import com.calnelio.gtoaccess.adapter.DeviceListAdapter;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.DeviceViewFragment;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.calnelio.gtoaccess.view.BubbleView;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SiteScreenTest extends AppTestSupport {

    private MainActivity activity;
    private SiteViewFragment fragment;

    @Before
    public void setUp() {
        signIn(OWNER_ID);
    }

    /**
     * start() must run before row() or cell(), because both read the fragment it sets.
     */
    private void start() {
        activity = startApp();
        fragment = (SiteViewFragment) shownFragment(activity);
    }

    /**
     * Reads the adapter's built views by position. One row holds a door or gate together with its
     * light, not a single sub-device.
     */
    private View row(int position) {
        return fragment.getAdapter().mViews.get(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Finds a cell by device id and sub-device tag, such as "GDO", "Light" or "DSwing". It returns
     * null when nothing matches, so a wrong tag surfaces as a NullPointerException in the caller.
     */
    private CellData cell(String deviceId, String tag) {
        for (CellData cell : fragment.mSite.getCellDataList()) {
            if (cell.getDeviceId().equals(deviceId) && cell.getSubDeviceTag().equals(tag)) {
                return cell;
            }
        }
        return null;
    }

    @Test
    public void listShowsOneRowPerDoorOrGateWithItsLightStarAndMaintenance() {
        // Marks the gate as a favorite. The key is the prefix followed by the site id,
        // "site-home".
        GtoApplication.getSharedPreferences().edit().putStringSet(FavoriteUtil.PREFS_FAVORITE_DEVICES + "site-home",
                new HashSet<>(Collections.singletonList(GATE_ID))).commit();
        start();

        // There are two rows. The door's opener and its light share the first, and the gate has
        // the second, where the light area is hidden.
        assertEquals(2, fragment.getAdapter().getCount());
        assertEquals("Front Door", text(row(0), R.id.txt_device_name_operate));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.layout_light).getVisibility());
        assertEquals("Driveway Gate", text(row(1), R.id.txt_device_name_operate));
        assertEquals(View.GONE, row(1).findViewById(R.id.layout_light).getVisibility());
        // Only the favorite's row carries a star drawable.
        assertNull(((ImageView) row(0).findViewById(R.id.lbl_favorite)).getDrawable());
        assertNotNull(((ImageView) row(1).findViewById(R.id.lbl_favorite)).getDrawable());
        // The door has installer details and maintenance on; the gate has neither.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.img_maint).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.img_maint).getVisibility());
    }

    @Test
    public void maintenanceIconIsTheOwnersOnly() {
        // u-200 is a site user other than the owner, so the icon the owner sees on the door's row
        // stays hidden.
        signIn("u-200");
        start();
        assertEquals(View.GONE, row(0).findViewById(R.id.img_maint).getVisibility());
    }

    @Test
    public void noSignedInUserShowsNoSiteAndAnEmptySiteShowsThePlaceholder() {
        // Clearing every preference leaves no signed-in user, so the activity shows no fragment.
        GtoApplication.getSharedPreferences().edit().clear().commit();
        activity = startApp();
        assertNull(shownFragment(activity));

        signIn(OWNER_ID);
        Site site = SiteManager.getInstance().getSite(0);
        // Emptying the device list and rebuilding the cells leaves no cells. The adapter then
        // still has one row, a placeholder with no device name view.
        site.getSiteConfiguration().getDevices().clear();
        site.buildCells();
        start();
        assertEquals(1, fragment.getAdapter().getCount());
        assertNull(row(0).findViewById(R.id.txt_device_name_operate));
    }

    @Test
    public void tappingABubbleOperatesItsDeviceAndTheRowShowsTheNewState() {
        start();
        BubbleView door = row(0).findViewById(R.id.bv_gdo_device);
        BubbleView light = row(0).findViewById(R.id.bv_light_device);

        // A down and an up at x = 10 act as a tap. idleFor(400) lets the answer to the operation
        // reach the row.
        touch(door, MotionEvent.ACTION_DOWN, 10);
        touch(door, MotionEvent.ACTION_UP, 10);
        idleFor(400);
        assertEquals(CellView.State.DEFAULT_OPEN_OR_ON, door.getCellData().getCellViewState());
        assertTrue(door.getCellData().isOpen());
        assertEquals(CellView.COLOR_OPEN_OR_ON, door.getStateColor());

        tap(light);
        // After one tap the light is fully on: 100% and the open-or-on color.
        assertTrue(light.getCellData().isOn());
        assertEquals(100, light.getCellData().getLightDimPercent());
        assertEquals(CellView.COLOR_OPEN_OR_ON, light.getStateColor());

        // The answer cancelled the operation's timeout: the door is not taken offline later.
        idleFor(BubbleView.OPERATION_TIMEOUT_MS);
        assertFalse(door.getCellData().isOffline());
    }

    @Test
    public void aLightsAnswerLeavesItsDoorWaitingForItsOwn() {
        start();
        CellData door = cell(DOOR_ID, "GDO");
        // The door is put in action by hand, and then only the light is operated.
        door.setCellViewState(CellView.State.IN_ACTION);
        cell(DOOR_ID, "Light").operateDevice();
        idle();
        assertTrue(cell(DOOR_ID, "Light").isOn());
        // The light's answer updates only the light. The door stays IN_ACTION until it gets an
        // answer of its own.
        assertEquals(CellView.State.IN_ACTION, door.getCellViewState());
    }

    @Test
    public void anOperationWithNoAnswerTimesOutAndTheDeviceShowsOffline() {
        start();
        BubbleView door = row(0).findViewById(R.id.bv_gdo_device);
        // Unhooking the fragment from LocalDataStore drops every answer, so the operation can only
        // end by its timeout.
        LocalDataStore.getInstance().removeStateObserver(fragment);

        tap(door);
        // Until the timeout the bubble shows the in-action color.
        assertEquals(CellView.COLOR_IN_ACTION, door.getStateColor());
        idleFor(BubbleView.OPERATION_TIMEOUT_MS);
        assertTrue(door.getCellData().isOffline());
        assertEquals(CellView.COLOR_OFFLINE, door.getStateColor());
    }

    @Test
    public void rowsShowTheTimeSinceTheLastOperation() {
        // Stores the gate's last operation as 45 days and one minute ago, formatted with a literal
        // 'Z', under the key GATE_ID + "_lastOperate".
        GtoApplication.getSharedPreferences().edit().putString(GATE_ID + "_lastOperate",
                new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                        .format(new Date(System.currentTimeMillis() - 45L * 86400000 - 60000))).commit();
        start();
        idleFor(1500);
        // 45 days reads as "1mo 15d", so a month counts as 30 days here. The door has no stored
        // time, so it shows nothing.
        assertEquals("1mo 15d", text(row(1), R.id.txt_gdo_time));
        assertEquals("", text(row(0), R.id.txt_gdo_time));

        tap(row(0).findViewById(R.id.bv_gdo_device));
        tap(row(0).findViewById(R.id.bv_light_device));
        idleFor(6000);
        // Right after both taps, each time reads "0m".
        assertEquals("0m", text(row(0), R.id.txt_gdo_time));
        assertEquals("0m", text(row(0), R.id.txt_light_time));

        // The minute tick rebinds the rows; paused, it stops.
        CellData door = cell(DOOR_ID, "GDO");
        // 2 minutes and 1 second back gives "2m" after the next tick. The extra second keeps the
        // value clear of the minute boundary.
        door.lastOperateDate = new Date(System.currentTimeMillis() - 2 * 60000 - 1000);
        idleFor(60000);
        assertEquals("2m", text(row(0), R.id.txt_gdo_time));
        fragment.onPause();
        // If the tick still ran, this would read "5m" or more after the two minutes below.
        door.lastOperateDate = new Date(System.currentTimeMillis() - 5 * 60000 - 1000);
        idleFor(2 * 60000);
        assertEquals("2m", text(row(0), R.id.txt_gdo_time));
    }

    @Test
    public void infoAndDeviceAreasOpenTheDeviceViewOfTheirRow() {
        start();
        // The info icon opens DeviceViewFragment with the row's device id under "device_id".
        row(1).findViewById(R.id.img_info).performClick();
        Object shown = shownFragment(activity);
        assertTrue(shown instanceof DeviceViewFragment);
        assertEquals(GATE_ID, ((DeviceViewFragment) shown).getArguments().getString("device_id"));

        // After going back, the shown fragment is read again so that row() works on the current
        // list.
        activity.getSupportFragmentManager().popBackStackImmediate();
        fragment = (SiteViewFragment) shownFragment(activity);
        // The light area opens the device view under the door's id, not under a separate id for
        // the light.
        row(0).findViewById(R.id.layout_light).performClick();
        assertEquals(DOOR_ID, shownFragment(activity).getArguments().getString("device_id"));
    }

    @Test
    public void maintenanceIconShowsTheInstallersDetails() {
        start();
        // After idle(), the dialog is expected to name the device and give the installer's phone,
        // the web page and the model number.
        row(0).findViewById(R.id.img_maint).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Front Door") && message.contains("555-0142")
                && message.contains("doors.example.com") && message.contains("GD-480"));
    }

    @Test
    public void aRowSwipedSidewaysLeavesTheListWithoutOpeningTheDeviceView() {
        start();
        View area = row(1).findViewById(R.id.layout_gdo);
        // A 295-pixel move from x = 5 to x = 300 counts as a sideways swipe.
        touch(area, MotionEvent.ACTION_DOWN, 5);
        touch(area, MotionEvent.ACTION_MOVE, 300);
        touch(area, MotionEvent.ACTION_UP, 300);
        idle();
        // The swiped row's content is hidden, the other row is untouched, and no device view
        // opens.
        assertEquals(View.GONE, row(1).findViewById(R.id.rl_content).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.rl_content).getVisibility());
        assertTrue(shownFragment(activity) instanceof SiteViewFragment);

        // init() rebuilds the rows, which brings back the swiped row's content.
        fragment.getAdapter().init();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.rl_content).getVisibility());
    }

    @Test
    public void aHiddenCellLeavesItsLinkedCellAloneInTheRow() {
        start();
        CellData door = cell(DOOR_ID, "GDO");
        // With mShow false the garage cell drops out. After init() the first row keeps only its
        // light, and the list still has two rows.
        door.mShow = false;
        fragment.getAdapter().init();
        DeviceListAdapter.CellDataWrapper first = fragment.getAdapter().getItems().get(0);
        assertNull(first.gdoData);
        assertEquals(cell(DOOR_ID, "Light"), first.lightData);
        assertEquals(2, fragment.getAdapter().getCount());
    }

    @Test
    public void aDoorTogglesFromItsMainStateAndNotWhileInAction() {
        start();
        CellData door = cell(DOOR_ID, "GDO");
        // While IN_ACTION the door ignores the operation. From DEFAULT_CLOSE_OR_OFF each operation
        // flips it, closed to open and back again.
        door.setCellViewState(CellView.State.IN_ACTION);
        door.operateDevice();
        idle();
        assertFalse(door.isOpen());

        door.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
        door.operateDevice();
        idle();
        assertTrue(door.isOpen());
        door.operateDevice();
        idle();
        assertFalse(door.isOpen());

        door.initMainState();
        door.operateDevice();
        idle();
        assertFalse("an unknown state sends no command", door.isOpen());
    }

    @Test
    public void aPartlyOpenGateMovesAgainstItsOpenFlag() {
        start();
        CellData gate = cell(GATE_ID, "DSwing");
        // A gate at 40% moves according to its Open_B flag, not its percent. With the flag true it
        // goes to 0; with the flag false it goes to 100.
        gate.getDeviceStateValues().put(DeviceAttribute.Open_B, true);
        gate.setMainState(new DeviceState(DeviceAttribute.Open_P, 40));
        gate.operateDevice();
        idle();
        assertEquals(0, gate.getOpenPercent());

        gate.getDeviceStateValues().put(DeviceAttribute.Open_B, false);
        gate.setMainState(new DeviceState(DeviceAttribute.Open_P, 40));
        gate.operateDevice();
        idle();
        assertEquals(100, gate.getOpenPercent());
        assertEquals(CellView.State.DEFAULT_OPEN_OR_ON, gate.getCellViewState());
    }

    @Test
    public void aLockoutIsReportedOnceWhenItBegins() {
        start();
        CellData gate = cell(GATE_ID, "DSwing");
        final int[] reports = {0};
        // The count lives in an array cell so that the anonymous listener can change it.
        gate.setUlLockoutListener(new CellData.UlLockoutListener() {
            public void ulLockoutEnabled(CellData cellData) {
                reports[0]++;
            }
        });
        // An open percent on its own is not a lockout, so no report.
        gate.applyDeviceStateUpdate(Collections.singletonList(new DeviceState(DeviceAttribute.Open_P, 0)));
        assertEquals(0, reports[0]);
        // A positive LastObs_I on the gate begins a lockout, giving one report.
        gate.applyDeviceStateUpdate(Collections.singletonList(new DeviceState(DeviceAttribute.LastObs_I, 12)));
        assertEquals(1, reports[0]);
        // A further update while the gate is locked out does not report again.
        gate.applyDeviceStateUpdate(Collections.singletonList(new DeviceState(DeviceAttribute.Open_P, 0)));
        assertEquals(1, reports[0]);
        assertTrue(gate.isUlLockout());
        // Clearing the obstruction and setting UOpDis_B in the same update raises the count to 2.
        gate.applyDeviceStateUpdate(Arrays.asList(new DeviceState(DeviceAttribute.LastObs_I, -1),
                new DeviceState(DeviceAttribute.UOpDis_B, true)));
        assertEquals(2, reports[0]);

        // A door's lockout is its UOpDis_B alone.
        CellData door = cell(DOOR_ID, "GDO");
        door.getDeviceStateValues().put(DeviceAttribute.LastObs_I, 30);
        assertFalse(door.isUlLockout());
    }

    @Test
    public void aLightsFirstLevelIsAppliedToEmptyValues() {
        start();
        CellData light = cell(DOOR_ID, "Light");
        // With the values emptied, the first On_P update is accepted, so applyDeviceStateUpdate
        // returns true, and 40 is stored.
        light.resetDeviceStateValues();
        assertTrue(light.applyDeviceStateUpdate(Collections.singletonList(new DeviceState(DeviceAttribute.On_P, 40))));
        assertEquals(40, light.getDeviceStateValues().get(DeviceAttribute.On_P));
    }

    @Test
    public void autoEventTimesAreKeptInUtcAndShownInLocalTime() {
        TimeZone saved = TimeZone.getDefault();
        // Runs in GMT+2 and restores the saved zone in finally, so that other tests keep their
        // own.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            CellData cell = new CellData(DOOR_ID, "GDO-Light", "GDO");
            // A local 7:30 AM in GMT+2 is stored as 5:30 AM UTC and read back through
            // getAutoEventTime as 7:30 AM.
            cell.addAutoEvent("7:30 AM", 1, 2);
            assertEquals("5:30 AM", cell.mAutoEvents.get(0).event_time);
            assertEquals("7:30 AM", cell.getAutoEventTime(0));
            assertEquals(1, cell.getAutoEventSize());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void theGatesPowerLevelIsStoredAsTheDevicesSetting() {
        start();
        // Setting HIGH on the gate's cell is expected to show up in its sub-device proxy's power
        // settings.
        cell(GATE_ID, "DSwing").setPowerLevel(PowerLevel.HIGH);
        assertEquals(PowerLevel.HIGH, cell(GATE_ID, "DSwing").getSubDeviceProxy().getPowerSettings().powerLevel);
    }
}
