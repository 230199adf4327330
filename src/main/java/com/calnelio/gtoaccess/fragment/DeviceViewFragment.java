/*
 * Shows one device of one site in a RecyclerView driven by DeviceViewRecyclerAdapter. The site
 * comes from SiteManager by index and the device from that site by id. While resumed, the fragment
 * listens to LocalDataStore for state updates and event-log results, and it asks for recent events
 * on resume and after each state change. Bubble cells report themselves through cellInitListener
 * into cellViews, so that a state answer can end the matching cell's wait. Taps operate the
 * device, the info listener reads technical data from the device's Controller, and removeDevice
 * saves the smaller configuration and goes back.
 */
package com.calnelio.gtoaccess.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bridge.sdk.core.config.DeviceSettings;
import bridge.sdk.core.config.SiteConfiguration;
import bridge.sdk.core.data.DeviceAttributes;
import bridge.sdk.core.data.DeviceStateObserver;
import bridge.sdk.core.data.EventLog;
import bridge.sdk.core.data.EventObserver;
import bridge.sdk.core.data.LocalDataStore;
import bridge.sdk.core.proxy.Controller;
import bridge.sdk.core.proxy.DeviceProxy;

import com.calnelio.gtoaccess.adapter.DeviceListAdapter;
import com.calnelio.gtoaccess.adapter.DeviceViewRecyclerAdapter;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.BubbleView;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The device view: one device's cells, status and warnings, its recent activity, its technical
 * information and, for the site's owner, the remove button.
 */
public class DeviceViewFragment extends Fragment implements DeviceStateObserver, EventObserver {

    private static final String ARG_SITE_INDEX = "site_index";
    private static final String ARG_DEVICE_ID = "device_id";

    private Site site;
    private DeviceSettings deviceSettings;
    private DeviceViewRecyclerAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The bubble views the adapter has initialised, each held once; used to find the view that
     * shows a given CellData.
     */
    private final List<CellView> cellViews = new ArrayList<>();

    public static DeviceViewFragment newInstance(int siteIndex, String deviceId) {
        DeviceViewFragment fragment = new DeviceViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SITE_INDEX, siteIndex);
        args.putString(ARG_DEVICE_ID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Site and device are looked up again on every view creation, so they reflect
        // SiteManager's current list.
        site = SiteManager.getInstance().getSite(requireArguments().getInt(ARG_SITE_INDEX));
        deviceSettings = site.getHomeDevice(requireArguments().getString(ARG_DEVICE_ID));
        // Emptied because the adapter reports its cells again for the new view.
        cellViews.clear();
        recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Starts with an empty event list; it is filled when requestEvents is answered in
        // onEventsReceived.
        adapter = new DeviceViewRecyclerAdapter(requireContext(), site, deviceSettings,
                LocalDataStore.getSiteStore(), true, true, true, false, true,
                getChildFragmentManager(), new ArrayList<EventLog.EventRecord>(), tapListener,
                buildInfoListener, cellInitListener);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    public DeviceViewRecyclerAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added here and removed in onPause, so updates reach the fragment only
        // while it is visible.
        LocalDataStore.getEventLog().addListener(this);
        LocalDataStore.getInstance().addStateObserver(this);
        // Each resume fetches up to MAXIMUM_EVENT_REPORTS recent events for this device.
        LocalDataStore.getEventLog().requestEvents(site.getSiteId(), deviceSettings.getDeviceId(),
                DeviceListAdapter.MAXIMUM_EVENT_REPORTS);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalDataStore.getEventLog().removeListener(this);
        LocalDataStore.getInstance().removeStateObserver(this);
    }

    @Override
    public void onEventsReceived(String siteId, String deviceId, List<EventLog.EventRecord> eventRecords) {
        // The event log answers for every device; only this device's records reach the adapter.
        if (deviceId.equals(deviceSettings.getDeviceId())) {
            adapter.updateEventReports(eventRecords);
        }
    }

    /** Applies the device's answer to its cell, ends the cell's wait, and shows the new state. */
    @Override
    public void onDeviceStateUpdate(String deviceId, String subDeviceTag, List<DeviceAttributes.DeviceState> states) {
        // State updates for other devices are dropped here.
        if (!deviceId.equals(deviceSettings.getDeviceId())) {
            return;
        }
        // A cell must match both the device id and the sub-device tag, so only the cell that the
        // answer is for is changed.
        for (CellData cell : site.getCellDataList()) {
            if (cell.getDeviceId().equals(deviceId) && cell.getSubDeviceTag().equals(subDeviceTag)) {
                cell.applyDeviceStateUpdate(states);
                cell.updateCell();
                for (CellView cellView : cellViews) {
                    // Compared by identity: the view must hold this very CellData object, and
                    // Site.buildCells makes new objects each time it runs.
                    if (cellView.getCellData() == cell) {
                        ((BubbleView) cellView).removeTimeoutForDeviceState();
                    }
                }
                adapter.updateVisualState(deviceId);
                adapter.updateDeviceIcon(cell);
            }
        }
        // A new operation is a new event.
        LocalDataStore.getEventLog().requestEvents(site.getSiteId(), deviceId, DeviceListAdapter.MAXIMUM_EVENT_REPORTS);
    }

    /** The remove dialog's yes: the device leaves the site configuration, and the view closes. */
    public void removeDevice() {
        SiteConfiguration configuration = site.getSiteConfiguration();
        // The settings object came from this same configuration in onCreateView, so the removal
        // finds it.
        configuration.getDevices().remove(deviceSettings);
        // The SDK's site store receives the shortened device list, then buildCells rebuilds the
        // in-memory cells without the removed device.
        LocalDataStore.getSiteStore().saveSiteConfiguration(configuration);
        site.buildCells();
        // Returns to the screen that the site view put on the back stack when it opened this one.
        getParentFragmentManager().popBackStack();
    }

    /**
     * A single tap and a double tap both operate the device; a long press does nothing.
     */
    private final CellView.OnTapListener tapListener = new CellView.OnTapListener() {
        @Override
        public void onSingleTap(CellData cell) {
            cell.operateDevice();
        }

        @Override
        public void onDoubleTap(CellData cell) {
            cell.operateDevice();
        }

        @Override
        public void onLongPress(CellData cell) {
        }
    };

    private final DeviceViewRecyclerAdapter.OnBuildInfoListener buildInfoListener =
            new DeviceViewRecyclerAdapter.OnBuildInfoListener() {
        @Override
        public void onRequestBuildInfo(boolean scroll, int indexToStart) {
            // The proxy for this device id is cast to Controller to reach its technical info.
            Controller controller = (Controller) DeviceProxy.forId(deviceSettings.getDeviceId());
            // A key missing from the map gives null, and the adapter gets that null as the value.
            Map<String, String> info = controller.getTechnicalInfo();
            adapter.setBuildNumber(info.get("buildNumber"));
            adapter.setBuildDate(info.get("buildDate"));
            adapter.setProfileID(deviceSettings.getDeviceProfile());
            adapter.setProfileVersion(info.get("profileVersion"));
            adapter.setSerialNumber(info.get("serialNumber"));
            adapter.setDeviceID(deviceSettings.getDeviceId());
            adapter.setBSSID(info.get("bssid"));
            adapter.setSSID(info.get("ssid"));
            adapter.setIPAddress(info.get("ipAddress"));
            adapter.setMACAddress(info.get("macAddress"));
            adapter.updateTechnicalInfo();
            // Once the info rows are refreshed, the list scrolls to the position the adapter asked
            // for.
            recyclerView.scrollToPosition(indexToStart);
        }
    };

    private final DeviceViewRecyclerAdapter.OnCellInitListener cellInitListener =
            new DeviceViewRecyclerAdapter.OnCellInitListener() {
        @Override
        public void onCellInitialized(CellView bubbleView, boolean isMainDevice) {
            ((BubbleView) bubbleView).setUseGestureDetector(true);
            // The check keeps one entry per view, however often the adapter reports it.
            if (!cellViews.contains(bubbleView)) {
                cellViews.add(bubbleView);
            }
        }
    };
}
