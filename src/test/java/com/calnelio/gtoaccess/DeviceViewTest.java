/*
 * Robolectric tests of the device view. Each test signs in as the owner, starts MainActivity on
 * the stubbed site and opens a device from the site screen's info icon. It then checks the
 * RecyclerView rows: the main device's status and warnings, the connected light, power level,
 * activity and tech-info rows, and the remove button. Other tests build DeviceViewRecyclerAdapter
 * or its warning list adapter directly and drive them with values put into a cell's device state
 * map. The shared state is the SiteManager's first site, whose cells tests change in place before
 * opening the view so the rows bind with those values.
 */
package com.calnelio.gtoaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import bridge.sdk.core.config.DeviceSettings;
import bridge.sdk.core.config.SiteConfiguration;
import bridge.sdk.core.data.DeviceAttributes.DeviceAttribute;
import bridge.sdk.core.data.DeviceAttributes.PowerLevel;
import bridge.sdk.core.data.EventLog;
import bridge.sdk.core.data.LocalDataStore;
import bridge.sdk.core.data.SiteConfigStore;

import com.calnelio.gtoaccess.activity.MainActivity;
import com.calnelio.gtoaccess.adapter.DeviceViewRecyclerAdapter;
import com.calnelio.gtoaccess.adapter.DeviceViewRecyclerAdapter.ViewHolderMainDevice.ErrorAndWarningListAdapter;
import com.calnelio.gtoaccess.fragment.DeviceViewFragment;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.BubbleView;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The tall screen gives room to lay out the rows that item reads, since
 * findViewHolderForAdapterPosition returns null for positions not laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DeviceViewTest extends AppTestSupport {

    private MainActivity activity;
    /**
     * Set by open; it stays null until a test opens a device.
     */
    private DeviceViewFragment view;
    /**
     * The fragment's root view, cast to the RecyclerView that holds the rows.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        signIn(OWNER_ID);
        activity = startApp();
    }

    private SiteViewFragment siteScreen() {
        return (SiteViewFragment) shownFragment(activity);
    }

    /** Opens the device view from the site screen's info icon of the row. */
    private void open(int row) {
        // Row indices follow the site screen's list: here 0 opens the door and 1 opens the gate.
        siteScreen().getAdapter().mViews.get(row).findViewById(R.id.img_info).performClick();
        view = (DeviceViewFragment) shownFragment(activity);
        list = (RecyclerView) view.getView();
        // Lets the new list lay out before item is called.
        idle();
    }

    private View item(int position) {
        // Throws a NullPointerException for a position with no bound holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> texts(int viewType, int id) {
        List<String> texts = new ArrayList<>();
        // Walks adapter positions in order, so the list keeps the rows' top-to-bottom order; view
        // type 4 is the one the activity-row tests collect.
        for (int i = 0; i < view.getAdapter().getItemCount(); i++) {
            if (view.getAdapter().getItemViewType(i) == viewType) {
                texts.add(text(item(i), id));
            }
        }
        return texts;
    }

    private Site site() {
        // Index 0 of the SiteManager, the stubbed site the app starts with.
        return SiteManager.getInstance().getSite(0);
    }

    @Test
    public void mainDeviceShowsItsStatusAndTappingItOperatesIt() {
        open(0);
        // Before any tap the door reads Closed and its warning list is hidden.
        assertEquals("Closed", text(item(0), R.id.lbl_device_status));
        assertEquals(View.GONE, item(0).findViewById(R.id.lv_error_warning_list).getVisibility());

        // A real tap through the operable bubble's touch handling, not a direct call; after it the
        // status reads Open.
        tap(item(0).findViewById(R.id.bv_operable_device));
        assertEquals("Open", text(item(0), R.id.lbl_device_status));
    }

    @Test
    public void statusTextFollowsTheCellState() {
        open(0);
        DeviceViewRecyclerAdapter adapter = view.getAdapter();
        CellData door = site().getCellData(DOOR_ID);
        // getDeviceStatus is called directly, with a cell state set by hand and an empty fallback
        // string.
        door.setCellViewState(CellView.State.IN_ACTION_OPENING_OR_TURNING_ON);
        assertEquals("Opening", adapter.getDeviceStatus(true, door, ""));
        door.setCellViewState(CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF);
        assertEquals("Closing", adapter.getDeviceStatus(true, door, ""));
        // At 50 percent open, the open state reads Partly open rather than Open.
        door.getDeviceStateValues().put(DeviceAttribute.Open_P, 50);
        door.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
        assertEquals("Partly open", adapter.getDeviceStatus(true, door, ""));
        door.setCellViewState(CellView.State.NO_DEVICE_CONNECTED);
        assertEquals("No device connected", adapter.getDeviceStatus(true, door, ""));
        // Connected_B false gives Offline even though the state is still NO_DEVICE_CONNECTED, so
        // the connection is checked before the state.
        door.getDeviceStateValues().put(DeviceAttribute.Connected_B, false);
        assertEquals("Offline", adapter.getDeviceStatus(true, door, ""));
        door.getDeviceStateValues().put(DeviceAttribute.Connected_B, true);
        door.setCellViewState(CellView.State.IN_ACTION);
        // For plain IN_ACTION the status is the third argument, returned as given.
        assertEquals("kept", adapter.getDeviceStatus(true, door, "kept"));
    }

    @Test
    public void warningsFollowTheDevicesAttributes() {
        CellData door = site().getCellData(DOOR_ID);
        CellData gate = site().getCellData(GATE_ID);
        // Built directly on the application context; getData fills it from a cell and getCount
        // gives the number of warning rows.
        ErrorAndWarningListAdapter warnings = new ErrorAndWarningListAdapter(RuntimeEnvironment.getApplication());

        warnings.getData(door);
        // The stubbed door has no attribute that raises a warning.
        assertEquals(0, warnings.getCount());

        door.getDeviceStateValues().put(DeviceAttribute.VcnMode_B, true);
        door.getDeviceStateValues().put(DeviceAttribute.LastObs_I, 70);
        door.getDeviceStateValues().put(DeviceAttribute.ACDisc_B, true);
        door.getDeviceStateValues().put(DeviceAttribute.BatLvl_I, 2);
        door.getDeviceStateValues().put(DeviceAttribute.BatCond_I, 1);
        door.getDeviceStateValues().put(DeviceAttribute.BeamBlk_B, true);
        door.getDeviceStateValues().put(DeviceAttribute.UOpDis_B, true);
        door.getDeviceStateValues().put(DeviceAttribute.Connected_B, false);
        // Eight attributes are set and seven messages come back: the door's Connected_B false adds
        // none, and the rest come in the order asserted.
        warnings.getData(door);
        assertEquals(Arrays.asList("Vacation mode is on", "The door was obstructed", "AC power is disconnected",
                "The battery level is low", "Replace the battery now", "The safety beam is blocked",
                "Unattended operation is locked out"), messages(warnings));
        // The door's obstruction row, with LastObs_I 70, uses the red icon; the gate's, with 20
        // below, uses the yellow one.
        assertEquals(R.drawable.gdo_warning_lastobs_red, icon(warnings, 1));
        // Row 4, from BatCond_I 1, carries the critical-low battery icon.
        assertEquals(R.drawable.gdo_batt_cond_critical_low, icon(warnings, 4));

        // A gate's obstruction is also a lockout; only a gate's radio can be disconnected.
        gate.getDeviceStateValues().put(DeviceAttribute.LastObs_I, 20);
        gate.getDeviceStateValues().put(DeviceAttribute.Connected_B, false);
        warnings.getData(gate);
        assertEquals(Arrays.asList("The gate was obstructed", "Unattended operation is locked out",
                "The radio is disconnected"), messages(warnings));
        assertEquals(R.drawable.gdo_warning_lastobs_yellow, icon(warnings, 0));

        // Once the gate's operation has timed out, its attribute warnings give way to the single
        // bridge-offline message, though the attributes are still set.
        gate.currentOperationTimedOut();
        warnings.getData(gate);
        assertEquals(Arrays.asList("The bridge is offline"), messages(warnings));
    }

    private static List<String> messages(ErrorAndWarningListAdapter warnings) {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < warnings.getCount(); i++) {
            // Builds a fresh row view for each position, with no recycled view and no parent.
            messages.add(text(warnings.getView(i, null, null), R.id.lbl_error_warning));
        }
        return messages;
    }

    private static int icon(ErrorAndWarningListAdapter warnings, int position) {
        View row = warnings.getView(position, null, null);
        // The resource id the icon's drawable was created from, read through its Robolectric
        // shadow.
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void warningsShowInTheMainRow() {
        // Set before open, so the main row binds with the blocked beam and shows a visible list
        // with one row.
        site().getCellData(DOOR_ID).getDeviceStateValues().put(DeviceAttribute.BeamBlk_B, true);
        open(0);
        ListView warnings = item(0).findViewById(R.id.lv_error_warning_list);
        assertEquals(View.VISIBLE, warnings.getVisibility());
        assertEquals(1, warnings.getAdapter().getCount());
    }

    @Test
    public void aShowSwitchTurnedOffHidesTheCellAndIsKeptAcrossARestart() {
        open(0);
        // Row 2 is the connected light's row in the door's view.
        assertEquals("Show Light on Home", text(item(2), R.id.tv_show_connected_device));
        SwitchCompat show = item(2).findViewById(R.id.cb_show_connected_device);
        assertTrue(show.isChecked());
        // One click turns the switch off; popping the back stack returns to the site screen, where
        // the door's row hides its light.
        show.performClick();
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(View.GONE, siteScreen().getAdapter().mViews.get(0).findViewById(R.id.layout_light).getVisibility());

        // A new sign-in and activity rebuild the screen, so the hidden light must come from stored
        // data, while the door's own part stays visible.
        signIn(OWNER_ID);
        activity = startApp();
        assertEquals(View.GONE, siteScreen().getAdapter().mViews.get(0).findViewById(R.id.layout_light).getVisibility());
        assertEquals(View.VISIBLE, siteScreen().getAdapter().mViews.get(0).findViewById(R.id.layout_gdo).getVisibility());
    }

    @Test
    public void theConnectedLightShowsItsStatusAndItsSliderDimsIt() {
        open(0);
        assertEquals("Off", text(item(2), R.id.lbl_connected_device_status));
        SeekBar slider = item(2).findViewById(R.id.sb_connected_device_slider);
        // setProgress alone does not end a drag, so the listener's stop-tracking call is made by
        // hand, as a finished drag would make it.
        slider.setProgress(40);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle();
        // Cell index 1 of the site is the light; its dim percent takes the slider's 40.
        assertEquals(40, site().getCellData(1).getLightDimPercent());
        assertEquals("On, dimmed to 40%", text(item(2), R.id.lbl_connected_device_status));
        // The row read after idle shows the slider bound back at 40.
        assertEquals(40, ((SeekBar) item(2).findViewById(R.id.sb_connected_device_slider)).getProgress());
    }

    @Test
    public void theGatesPowerLevelShowsItsLevelWarnsAndStoresAPick() {
        // Row 1 opens the gate.
        open(1);
        Spinner spinner = item(0).findViewById(R.id.power_level_spinner);
        assertEquals(View.VISIBLE, item(0).findViewById(R.id.power_level_layout).getVisibility());
        // The gate's main row shows the power level picker and hides its show switch; the picker
        // starts at position 1.
        assertEquals(View.GONE, item(0).findViewById(R.id.cb_show_device).getVisibility());
        assertEquals(1, spinner.getSelectedItemPosition());
        idleFor(200);

        // A touch down on the spinner is enough to bring up the caution dialog, checked by its
        // text starting with CAUTION.
        touch(spinner, MotionEvent.ACTION_DOWN, 10);
        AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(caution.isShowing());
        assertTrue(text(caution.getWindow().getDecorView(), R.id.tv_caution).startsWith("CAUTION"));

        // Selecting position 2 stores HIGH in the gate's sub-device power settings.
        spinner.setSelection(2);
        idle();
        assertEquals(PowerLevel.HIGH, site().getCellData(GATE_ID).getSubDeviceProxy().getPowerSettings().powerLevel);
    }

    @Test
    public void activityRowsReadOutTheDevicesRecordedEvents() {
        CellData door = site().getCellData(DOOR_ID);
        // Both devices are operated before the view opens, so their events are there when the rows
        // are built.
        door.operateDevice();
        site().getCellData(1).operateDevice(40, true);
        idle();
        open(0);
        // Activity rows list the newest event first: the light was dimmed after the door opened,
        // and the door's event is labelled Garage.
        assertEquals(Arrays.asList("Light", "Garage"), texts(4, R.id.lbl_event));
        assertEquals(Arrays.asList("dimmed to 40%", "opened"), texts(4, R.id.lbl_platform));
        assertEquals(Arrays.asList("by Alex Morgan", "by Alex Morgan"), texts(4, R.id.lbl_initiator));

        // A tap in the open view closes the door, and its event joins the top of the list without
        // reopening the view.
        tap(item(0).findViewById(R.id.bv_operable_device));
        idle();
        assertEquals(Arrays.asList("closed", "dimmed to 40%", "opened"), texts(4, R.id.lbl_platform));
    }

    @Test
    public void gatesShowApprovedEventsOnly() {
        open(1);
        DeviceViewRecyclerAdapter adapter = view.getAdapter();
        // A plain open passes and a turn-on does not; E.BLVL with BatLvl_I 0 fails, while E.ACDIS
        // E.BLVL with BatLvl_I 1 passes, as does E.BCON with BatCond_I 2.
        assertTrue(adapter.isAGOApprovedEvent(record("E.OPEN", "")));
        assertFalse(adapter.isAGOApprovedEvent(record("E.ON", "On_P=100")));
        assertFalse(adapter.isAGOApprovedEvent(record("E.BLVL", "BatLvl_I=0")));
        assertTrue(adapter.isAGOApprovedEvent(record("E.ACDIS E.BLVL", "BatLvl_I=1")));
        assertTrue(adapter.isAGOApprovedEvent(record("E.BCON", "BatCond_I=2")));

        List<EventLog.EventRecord> events = Arrays.asList(record("E.ON", "On_P=100"), record("E.CLOSE", ""));
        // Of the turn-on and close records, only one row comes through.
        adapter.updateEventReports(events);
        idle();
        assertEquals(1, texts(4, R.id.lbl_platform).size());

        // A plain gate is filtered from its first list on, as its updates are.
        DeviceSettings plainGate = new DeviceSettings("dev-plain-gate", "Side Gate", "Gate", "", "", "", false);
        site().getSiteConfiguration().getDevices().add(plainGate);
        site().buildCells();
        // The two adapters differ only in the event list, so the one extra row shows that only one
        // of the two records was kept.
        int withEvents = new DeviceViewRecyclerAdapter(activity, site(), plainGate, LocalDataStore.getSiteStore(),
                true, true, false, false, false, null, events, null, null, null).getItemCount();
        int withoutEvents = new DeviceViewRecyclerAdapter(activity, site(), plainGate, LocalDataStore.getSiteStore(),
                true, true, false, false, false, null, new ArrayList<EventLog.EventRecord>(), null, null, null).getItemCount();
        assertEquals(1, withEvents - withoutEvents);
    }

    private static EventLog.EventRecord record(String codes, String attributes) {
        // Every record carries the gate's id, the owner as user and the current time, so only the
        // codes and attributes vary.
        return new EventLog.EventRecord("DSwing", OWNER_ID, GATE_ID, codes, attributes, new Date(), "ACP", "1.0");
    }

    @Test
    public void techInfoExpandsRightAfterItsHeaderWithTheDevicesValuesAndCollapses() {
        open(0);
        // The activity row comes in after the view is shown and moves the header down.
        tap(item(0).findViewById(R.id.bv_operable_device));
        idle();
        // Exactly one activity row, from the open.
        assertEquals(Arrays.asList("opened"), texts(4, R.id.lbl_platform));
        DeviceViewRecyclerAdapter adapter = view.getAdapter();
        int count = adapter.getItemCount();
        // Counting from the end keeps the header index right whatever rows come before it: the
        // tech-info header is second to last, of type 7, with type 9 last.
        int header = count - 2;
        assertEquals(7, adapter.getItemViewType(header));
        assertEquals(9, adapter.getItemViewType(count - 1));

        // Expanding inserts ten rows right after the header, leaving type 9 last at count + 9.
        item(header).findViewById(R.id.iv_tech_info).performClick();
        idle();
        assertEquals(count + 10, adapter.getItemCount());
        assertEquals(9, adapter.getItemViewType(count + 9));
        // Among the inserted rows, the build number comes first, the device id sixth and the MAC
        // address tenth.
        assertEquals("Build number: 4.2.17", text(item(header + 1), R.id.lbl_tech_info));
        assertEquals("Device ID: " + DOOR_ID, text(item(header + 6), R.id.lbl_tech_info));
        assertEquals("MAC address: 02:00:00:00:02:01", text(item(header + 10), R.id.lbl_tech_info));

        // A second click on the same icon removes the ten rows again.
        item(header).findViewById(R.id.iv_tech_info).performClick();
        idle();
        assertEquals(count, adapter.getItemCount());
        assertEquals(9, adapter.getItemViewType(count - 1));
    }

    @Test
    public void removeDeviceAsksThenTakesTheDeviceOutOfTheSiteAndClosesTheView() {
        open(0);
        int count = view.getAdapter().getItemCount();
        // For the owner, the last row holds the remove button.
        item(count - 1).findViewById(R.id.btn_remove_device).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Front Door from Home?", shadowOf(dialog).getMessage().toString());
        // Confirming takes the door out of the stored site configuration.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        List<DeviceSettings> devices = LocalDataStore.getSiteStore().getSiteConfigurations().get(0).getDevices();
        // Only the gate is left, and the view closes back to a site screen with one row, named for
        // the gate.
        assertEquals(1, devices.size());
        assertEquals(GATE_ID, devices.get(0).getDeviceId());
        assertTrue(shownFragment(activity) instanceof SiteViewFragment);
        assertEquals(1, siteScreen().getAdapter().getCount());
        assertEquals("Driveway Gate", text(siteScreen().getAdapter().mViews.get(0), R.id.txt_device_name_operate));
    }

    @Test
    public void deviceItemsAreSavedOnlyWhileEditing() {
        final List<SiteConfiguration> saved = new ArrayList<>();
        // Records every configuration handed to the store instead of keeping it.
        SiteConfigStore store = new SiteConfigStore() {
            @Override
            public void saveSiteConfiguration(SiteConfiguration configuration) {
                saved.add(configuration);
            }
        };
        DeviceSettings door = site().getHomeDevice(DOOR_ID);
        // The two adapters differ only in the fourth boolean argument; with it false, nothing is
        // saved.
        new DeviceViewRecyclerAdapter(activity, site(), door, store, true, false, false, false, false, null,
                new ArrayList<EventLog.EventRecord>(), null, null, null).saveDeviceItems();
        assertEquals(0, saved.size());
        new DeviceViewRecyclerAdapter(activity, site(), door, store, true, false, false, true, false, null,
                new ArrayList<EventLog.EventRecord>(), null, null, null).saveDeviceItems();
        // With it true, the site's configuration is saved exactly once.
        assertEquals(Arrays.asList(site().getSiteConfiguration()), saved);
    }

    @Test
    public void aBubblesTapsReachTheListenerAsTheyCame() {
        final List<String> taps = new ArrayList<>();
        CellView.OnTapListener listener = new CellView.OnTapListener() {
            public void onSingleTap(CellData cell) {
                taps.add("single");
            }

            public void onDoubleTap(CellData cell) {
                taps.add("double");
            }

            public void onLongPress(CellData cell) {
                taps.add("long");
            }
        };
        // No store is needed here; the listener passed to the constructor gets the taps.
        DeviceViewRecyclerAdapter adapter = new DeviceViewRecyclerAdapter(activity, site(), site().getHomeDevice(DOOR_ID),
                null, true, false, false, false, false, null, new ArrayList<EventLog.EventRecord>(), listener, null, null);
        CellData door = site().getCellData(DOOR_ID);
        // The adapter's own tap methods forward each call to that listener in the order made.
        adapter.onSingleTap(door);
        adapter.onDoubleTap(door);
        adapter.onLongPress(door);
        assertEquals(Arrays.asList("single", "double", "long"), taps);
    }

    @Test
    public void removeDeviceIsTheOwnersOnly() {
        // Signing in as another user replaces the owner's sign-in from setUp before the app
        // starts.
        signIn("u-200");
        activity = startApp();
        open(0);
        // For this user the tech-info header, type 7, is last, so no remove row is built.
        assertEquals(7, view.getAdapter().getItemViewType(view.getAdapter().getItemCount() - 1));
    }
}
