/*
 * Lists one site's devices in a plain ListView through a DeviceListAdapter, finding the site by
 * index in SiteManager. While resumed, the fragment observes LocalDataStore, passes state updates
 * to the adapter, and on resume asks each device's main cell for its state. Selecting a row
 * replaces this fragment with a DeviceViewFragment for that row's device and puts the change on
 * the back stack, so back returns here. The swipe listener hides a row's content once the finger
 * has moved more than a third of the list's width.
 */
package com.calnelio.gtoaccess.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import bridge.sdk.core.data.DeviceAttributes;
import bridge.sdk.core.data.DeviceStateObserver;
import bridge.sdk.core.data.LocalDataStore;

import com.calnelio.gtoaccess.R;
import com.calnelio.gtoaccess.adapter.DeviceListAdapter;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.CellData;

import java.util.List;

/**
 * The site screen: the site's devices in a list, one row per door or gate with its light.
 */
public class SiteViewFragment extends Fragment implements DeviceStateObserver {

    /**
     * The part of a row that was selected; onDeviceListSelected treats every value the same way.
     */
    public enum SelectAction {
        Info,
        Maint,
        Gdo,
        Light
    }

    private static final String ARG_SITE_INDEX = "site_index";

    public Site mSite;
    public View.OnTouchListener mSwipeDismissListViewTouchListener;

    private ListView listView;
    private DeviceListAdapter adapter;

    public static SiteViewFragment newInstance(int siteIndex) {
        SiteViewFragment fragment = new SiteViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SITE_INDEX, siteIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSite = SiteManager.getInstance().getSite(requireArguments().getInt(ARG_SITE_INDEX));
        listView = new ListView(getActivity());
        // Made with each view, because it measures and searches the current listView.
        mSwipeDismissListViewTouchListener = new SwipeDismissTouchListener();
        adapter = new DeviceListAdapter(getActivity(), this);
        listView.setAdapter(adapter);
        return listView;
    }

    public DeviceListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.onResume();
        LocalDataStore.getInstance().addStateObserver(this);
        // mTag 0 is each device's first, main cell, so each device is asked for its state once.
        for (CellData cell : mSite.getCellDataList()) {
            if (cell.mTag == 0) {
                cell.requestDeviceState();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.onPause();
        LocalDataStore.getInstance().removeStateObserver(this);
    }

    @Override
    public void onDeviceStateUpdate(String deviceId, String subDeviceTag, List<DeviceAttributes.DeviceState> states) {
        adapter.updateBubbleViews(deviceId, subDeviceTag, states);
        // Only an update for a light changes the row's visual state; other tags update just the
        // bubbles.
        if (subDeviceTag.equals("Light")) {
            adapter.updateVisualState(deviceId);
        }
    }

    /** Every row action but Maint opens the device view of the row's device. */
    public void onDeviceListSelected(int position, SelectAction action) {
        // A row holds a door or gate cell and a light cell. The door or gate cell is used, and the
        // light cell only when the row has no door or gate cell.
        DeviceListAdapter.CellDataWrapper row = (DeviceListAdapter.CellDataWrapper) adapter.getItem(position);
        CellData cell = row.gdoData != null ? row.gdoData : row.lightData;
        // replace uses this fragment's own container id, so the device view takes this fragment's
        // place.
        getParentFragmentManager().beginTransaction()
                .replace(getId(), DeviceViewFragment.newInstance(requireArguments().getInt(ARG_SITE_INDEX), cell.getDeviceId()))
                .addToBackStack(null)
                .commit();
    }

    /** A tapped cell operates its device. */
    public void onDoubleTap(CellData cell) {
        cell.operateDevice();
    }

    /**
     * A row swiped sideways over a third of the list's width leaves the list until the list is
     * built again. The touch is cancelled for the view it started on, so that it is no click.
     */
    private class SwipeDismissTouchListener implements View.OnTouchListener {
        /**
         * Raw x of the last ACTION_DOWN, in screen coordinates, so the distance does not change
         * when the row itself moves.
         */
        private float downX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Example: on a list 900 pixels wide the threshold is 300, so a move of 301
                    // pixels in either direction counts, and a move of 300 does not.
                    if (Math.abs(event.getRawX() - downX) > listView.getWidth() / 3f) {
                        // A copy changed to ACTION_CANCEL ends the view's pressed state, so
                        // lifting the finger does not also count as a click.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        v.onTouchEvent(cancel);
                        // Returns the copy made by obtain above to the event pool.
                        cancel.recycle();
                        // INVALID_POSITION when the view is no longer a child of the list, and
                        // then nothing is hidden.
                        int position = listView.getPositionForView(v);
                        if (position != AdapterView.INVALID_POSITION) {
                            adapter.mViews.get(position).findViewById(R.id.rl_content).setVisibility(View.GONE);
                        }
                    }
                    break;
            }
            // Returning false lets the list keep handling the touch, so scrolling and clicks still
            // work.
            return false;
        }
    }
}
