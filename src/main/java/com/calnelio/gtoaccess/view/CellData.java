/*
 * Holds the state of one grid cell bound to a sub device: layout and display fields, a map of
 * device attribute values, a main state, and the cell view state used for drawing. Attribute
 * batches enter through applyDeviceStateUpdate, which stores each value, tracks the main state,
 * raises the UL lockout callback on a transition, snapshots the map into lastStateValues and
 * recomputes the view state. The operateDevice overloads drive a LightProxy sub device directly;
 * for any other device they pick a direction from the main state and queue a command in
 * LocalDataStore. Callers are expected to run initMainState and to supply or reset the attribute
 * map before reading state.
 */
package com.calnelio.gtoaccess.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import bridge.sdk.core.proxy.Controller;
import bridge.sdk.core.proxy.DeviceProxy;
import bridge.sdk.core.proxy.LightProxy;
import bridge.sdk.core.proxy.SubDeviceProxy;
import bridge.sdk.core.proxy.VacationProxy;
import bridge.sdk.core.data.DeviceAttributes;
import bridge.sdk.core.data.LocalDataStore;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.util.FirebaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Public m-prefixed fields are read and written directly by the view code; the private fields
 * change only through the methods below.
 */
@SuppressWarnings("FieldCanBeLocal")
public class CellData {
    /**
     * Tag for every Log call in this class.
     */
    private static final String TAG = "CellData";
    public static final float CALCULATED_TEXT_SIZE = -1;
    /**
     * deviceId and subDeviceTag are the only link to the live device: each proxy lookup resolves
     * deviceId with DeviceProxy.forId and then asks the Controller for subDeviceTag.
     */
    private final String deviceId;
    private final String profileId;
    private final String subDeviceTag;
    public String mText;
    public float mTextSize;
    public int mTextColor;
    public Bitmap mIcon;
    public Bitmap mDeviceIcon;
    public CellView.DrawingSize mSize;
    public boolean mIsLaunchPad;
    public boolean mFavorite;
    public String mLinked;
    public int mLinkedTo = -1;
    public boolean mShow;
    public int mGroup;
    public int mPosition;
    public int mTag;
    public int mIndex;
    public int mTimeLight;
    public int mTimeOpen;
    public int mTimeClose;
    public int mTimeClosePulse;
    public boolean mIsCommandInitiator;
    public String mFriendlyName;
    public boolean mReceiveNotification;
    public int mIndicatorIconAlign;
    public boolean mGeofenceStatus;
    public boolean mGeofenceCloseGarageOnLeave;
    public boolean mGeofenceOpenGarageOnArrival;
    public boolean mGeofenceAskWhenActivating;
    public long mAnimationStartTime;
    public long mAnimationClosePulseStartTime;
    public long mAnimationCompleteStartTime;
    public long mOperatingStartTime;
    public long mTimeOutForOperationStarts;
    public Date lastOperateDate = null;
    public int mSlideToDimPercent;
    /**
     * Written by applyDeviceStateUpdate with the stored On_P value when an incoming On_P replaces
     * it.
     */
    public int mPreviousDimPercent;
    /**
     * Open_P value taken at the start of each applyDeviceStateUpdate, before the batch overwrites
     * it.
     */
    public int mPreOpenPValue;
    String label;
    /**
     * Centre of the cell; getLeft and getTop subtract halfSize from these to get the top-left
     * corner.
     */
    float x, y;
    float halfSize;
    float width;
    float height;
    float scale;
    /**
     * Last state whose attribute is one of those accepted by setMainState; it stays null until
     * initMainState or setMainState runs, and operateDevice, isDeviceStateKnown, isOpenOrOn and
     * updateCell read it without a null check.
     */
    private DeviceAttributes.DeviceState mainState;
    private CellView.State cellViewState = CellView.State.DEFAULT_CLOSE_OR_OFF;
    private boolean cellHit;
    public CellView.DeviceType mDeviceType = CellView.DeviceType.UNKNOWN;
    public ArrayList<AutoEvent> mAutoEvents = new ArrayList<>();
    /**
     * Copy of the attribute map taken after every successful update, so isUlLockoutTransition can
     * compare the previous batch with the current one.
     */
    private Map<DeviceAttributes.DeviceAttribute, Object> lastStateValues;
    /**
     * Null until setDeviceStateValues or resetDeviceStateValues is called; several readers return
     * a default while it is null.
     */
    private Map<DeviceAttributes.DeviceAttribute, Object> deviceStateValues;
    private boolean operableByUser = true;

    /**
     * Optional; applyDeviceStateUpdate calls it only when isUlLockoutTransition reports a change
     * into lockout.
     */
    private CellData.UlLockoutListener ulLockoutListener;

    public CellData(final String deviceId, final String profileId, final String tag) {
        this.deviceId = deviceId;
        this.profileId = profileId;
        this.subDeviceTag = tag;
    }

    /**
     * Set the own cell viewState
     *
     * @param state state to set.
     * @return  the new state
     */
    public CellView.State setCellViewState(final CellView.State state) {
        // The assignment is returned, so callers can set and use the state in one expression.
        return this.cellViewState = state;
    }

    /**
     * Compute the viewState of this cell based on the type of device
     * and then the state of that device.
     *
     * @return the cell viewState
     */
    private CellView.State computeCellViewState() {
        // These states do not depend on the device, so they are returned as set, with no proxy
        // lookup.
        if ( cellViewState == null || cellViewState == CellView.State.NO_DEVICE_CONNECTED || cellViewState == CellView.State.EMPTY_NEW_GROUP || cellViewState == CellView.State.ENTER_EMPTY_NEW_GROUP)
        {
            return cellViewState;
        }

        // Get the device attached to this cell data.
        final SubDeviceProxy subDeviceProxy = this.getSubDeviceProxy();

        // Light cells take their state from the proxy's current status; all other devices keep the
        // stored state unless they are offline.
        if ( subDeviceProxy instanceof LightProxy)
        {
            final LightProxy lightProxy = (LightProxy) subDeviceProxy;

            // Get the current light status.
            LightProxy.Status status = lightProxy.statusFor(lightProxy.currentStatusKey());

            // The operation phase selects the family of states, and within the idle and finished
            // phases the light level selects on versus off.
            switch (status.operation)
            {
                case OperationNone: {
                    switch (status.light)
                    {
                        case LightOn:
                        case LightPartiallyOn:
                        {
                            return CellView.State.DEFAULT_OPEN_OR_ON;
                        }
                        default:
                        {
                            return CellView.State.DEFAULT_CLOSE_OR_OFF;
                        }
                    }
                }

                // A request that has not started yet has no direction, so only the generic
                // in-action state is shown.
                case OperationRequested: {
                    return CellView.State.IN_ACTION;
                }

                case OperationStarted: {
                    return status.direction == LightProxy.Direction.TurningOn ? CellView.State.IN_ACTION_OPENING_OR_TURNING_ON : CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF;
                }

                // A failed and a completed operation map the same way, both to the IN_ACTION
                // variants of the light's final level.
                case OperationFailed:
                case OperationCompleted:
                {
                    // Base the state on the current state of the light.
                    switch ( status.light )
                    {
                        case LightOn:
                        case LightPartiallyOn:
                        {
                            return CellView.State.IN_ACTION_OPEN_OR_ON;
                        }

                        default:
                        {
                            return CellView.State.IN_ACTION_CLOSE_OR_OFF;
                        }
                    }
                }

            }

        }
        else
        {
            // Offline icon.
            if (this.isOffline()) {
                // An offline non-light cell is stored as closed or off, so later reads see the
                // same state until something sets it again.
                this.cellViewState = CellView.State.DEFAULT_CLOSE_OR_OFF;
            }
        }

        // Non-light cells that are online return whatever updateCell or setCellViewState last
        // stored.
        return cellViewState;
    }

    /**
     * Reads an "h:mm a" string as UTC and formats it in the default zone; for example "3:00 PM"
     * with a default zone of UTC+2 gives "5:00 PM". Null or empty input gives an empty string.
     */
    private String toLocalTime(String utcTime) {
        // check if string is null
        if (utcTime == null || utcTime.isEmpty()) {
            return "";
        }

        // Both formatters are built on each call, so no SimpleDateFormat instance is shared
        // between calls.
        SimpleDateFormat localFormatter = new SimpleDateFormat("h:mm a");
        localFormatter.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat utcFormatter = new SimpleDateFormat("h:mm a");
        utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        try {
            date = utcFormatter.parse(utcTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        calendar.setTime(date);

        return localFormatter.format(calendar.getTime());
    }

    /**
     * Inverse of toLocalTime: reads "h:mm a" in the default zone and formats it as UTC, so "5:00
     * PM" at UTC+2 becomes "3:00 PM".
     */
    private String toUtcTime(String localTime) {
        // check if LocalEventTime is null
        if (localTime == null || localTime.isEmpty()) {
            return "";
        }

        SimpleDateFormat utcFormatter = new SimpleDateFormat("h:mm a");
        utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat localFormatter = new SimpleDateFormat("h:mm a");
        localFormatter.setTimeZone(TimeZone.getDefault());
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        try {
            date = localFormatter.parse(localTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        calendar.setTime(date);

        return utcFormatter.format(calendar.getTime());
    }

    /**
     * Add an autoEvent to this CellData.
     * @param event_time sting time of the event as per the cell itself.
     * @param event_device the event device.
     * @param event_action the event action.
     */
    public void addAutoEvent(String event_time,
                             int event_device, int event_action)
    {
        AutoEvent autoEvent = new AutoEvent();
        // Times are stored in UTC and converted back on every read by getAutoEventTime, so callers
        // always pass and receive local time.
        autoEvent.event_time = toUtcTime(event_time);
        autoEvent.event_device = event_device;
        autoEvent.event_action = event_action;
        mAutoEvents.add(autoEvent);
    }

    /**
     * Get the number of auto events for this cell.
     * @return the size of the AutoEvents list.
     */
    public int getAutoEventSize() {
        return mAutoEvents.size();
    }

    /**
     * Get the event time as seen by the user.
     * @param index index of the event itself
     * @return the event time
     */
    public String getAutoEventTime(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getAutoEventSize() - 1, as do
        // the other index getters.
        return toLocalTime(mAutoEvents.get(index).event_time);
    }

    /**
     * Get the event device.
     * @param index of the event.
     * @return the target device.
     */
    public int getAutoEventDevice(int index) {
        return mAutoEvents.get(index).event_device;
    }

    /**
     * Get the event action for the event.
     * @param index index of the event itself.
     * @return the event action.
     */
    public int getAutoEventAction(int index) {
        return mAutoEvents.get(index).event_action;
    }

    /**
     * Clear the list of events.
     */
    public void clearAutoEvents() {
        mAutoEvents.clear();
    }

    /**
     * Returns false and changes nothing when no attribute map has been set; otherwise it applies
     * the whole batch in order, so a later entry for the same attribute overwrites an earlier one.
     */
    public boolean applyDeviceStateUpdate(List<DeviceAttributes.DeviceState> states) {
        Log.v(TAG, "applyDeviceStateUpdate: current state: " + this);

        if (getDeviceStateValues() == null) {
            return false;
        }

        // Taken once per batch, before the loop, so it holds the value from the previous update.
        if (getDeviceStateValues().containsKey(DeviceAttributes.DeviceAttribute.Open_P)) {
            mPreOpenPValue = (int) getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.Open_P);
        }

        for (DeviceAttributes.DeviceState deviceState : states) {
            DeviceAttributes.DeviceAttribute attributeUpdate = deviceState.getAttribute();
            Object currentAttributeValue = getDeviceStateValues().get(attributeUpdate);

            if (attributeUpdate == DeviceAttributes.DeviceAttribute.On_P) {
                // The old value is kept only when a stored On_P differs from the incoming one.
                if (currentAttributeValue != null && currentAttributeValue != deviceState.getValue()) {
                    // For example, a stored On_P of 40 replaced by an incoming 70 leaves
                    // mPreviousDimPercent at 40; the cast assumes On_P values are Integers.
                    mPreviousDimPercent = (int) currentAttributeValue;
                }
            }

            // The put happens after the old value is read above, so the previous dim level is not
            // lost.
            getDeviceStateValues().put(attributeUpdate, deviceState.getValue());

            // Update our main state
            setMainState(deviceState);
        }

        if (ulLockoutListener != null) {
            // Runs after the new values are stored but before lastStateValues is refreshed, so it
            // compares the previous snapshot with the current map.
            if (isUlLockoutTransition()) {
                ulLockoutListener.ulLockoutEnabled(this);
            }
        }

        // The snapshot is a separate map filled with putAll, so later writes to deviceStateValues
        // do not change it until the next update.
        if (lastStateValues == null) {
            lastStateValues = new HashMap<>();
        } else {
            lastStateValues.clear();
        }
        lastStateValues.putAll(getDeviceStateValues());

        // The result is discarded; the call is made because getCellViewState also stores the
        // computed state in cellViewState.
        this.getCellViewState();

        Log.v(TAG, "applyDeviceStateUpdate: update cell:   " + this);
        return true;
    }

    /**
     * Before the first snapshot any current lockout counts as a transition. After that only gate
     * types can transition: the result is true when LastObs_I moves away from -1 (for example from
     * -1 to 3) or UOpDis_B goes from false to true. The casts assume both maps hold both keys.
     */
    private boolean isUlLockoutTransition() {
        if (getDeviceStateValues() == null) {
            return false;
        } else if (lastStateValues == null) {
            return isUlLockout();
        }

        if (mDeviceType != CellView.DeviceType.GATE && mDeviceType != CellView.DeviceType.DUAL_SWING_GATE && mDeviceType != CellView.DeviceType.SWING_GATE) {
            return false;
        }

        int lastObstruction = (int) lastStateValues.get(DeviceAttributes.DeviceAttribute.LastObs_I);
        int currentObstruction = (int) deviceStateValues.get(DeviceAttributes.DeviceAttribute.LastObs_I);

        boolean lastUlLockoutStatus = (boolean) lastStateValues.get(DeviceAttributes.DeviceAttribute.UOpDis_B);
        boolean currentUlLockoutStatus = (boolean) deviceStateValues.get(DeviceAttributes.DeviceAttribute.UOpDis_B);

        return lastObstruction == -1 && currentObstruction != -1 || !lastUlLockoutStatus && currentUlLockoutStatus;
    }

    public CellView.State getCellViewState() {
        return this.cellViewState = this.computeCellViewState();
    }

    public void setPowerLevel(DeviceAttributes.PowerLevel powerLevel) {
        // Queues a command under the fixed sub device tag "vImpulse" with level 0; the sub device
        // tag of this cell is not used.
        LocalDataStore.getInstance().storeCommand(deviceId, "vImpulse", powerLevel, 0);
    }

    /**
     * Needs initMainState or setMainState to have run, since mainState is read without a null
     * check.
     */
    public boolean isDeviceStateKnown() {
        return mainState.getAttribute() != DeviceAttributes.DeviceAttribute.Unknown && mainState.getValue() != null;
    }

    public void currentOperationTimedOut()
    {
        // Instruct the current subDeviceProxy to timeout.
        final SubDeviceProxy subDeviceProxy = this.getSubDeviceProxy();
        if ( subDeviceProxy != null ) {
            // Without a controller or a matching sub device there is nothing to time out, and the
            // call does nothing.
            subDeviceProxy.timeOutOperation();
        }
    }

    /**
     * Gates count as locked out when LastObs_I is not -1 or UOpDis_B is set; other types check
     * only UOpDis_B. The map must hold the keys read here, since the casts unbox them.
     */
    public boolean isUlLockout() {
        if (getDeviceStateValues() == null) {
            return false;
        }

        if (mDeviceType == CellView.DeviceType.GATE || mDeviceType == CellView.DeviceType.DUAL_SWING_GATE || mDeviceType == CellView.DeviceType.SWING_GATE) {
            int obstruction = (int) getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.LastObs_I);
            boolean uLockout = (boolean) getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.UOpDis_B);
            return obstruction != -1 || uLockout;
        }

        return (boolean) getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.UOpDis_B);
    }

    public int getOpenPercent() {
        if (getDeviceStateValues() == null) {
            return 0;
        }
        // The cast assumes Open_P is present whenever a map exists.
        return (int) getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.Open_P);
    }

    /**
     * True when any listed condition is set: an obstruction code other than -1, AC disconnected,
     * BatLvl_I above 0, BatCond_I of 1 or 2, a blocked beam, UL lockout, or, for gates only,
     * Connected_B explicitly false. Every key except Connected_B must be present.
     */
    public boolean isAbnormalOperation()
    {
        if (getDeviceStateValues() == null)
        {
            return false;
        }

        int obs = (int) getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.LastObs_I);
        boolean acDisc = (boolean) getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.ACDisc_B);
        int batLvl = (int) getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.BatLvl_I);
        int batCond = (int) getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.BatCond_I);
        boolean beamBl = (boolean) getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.BeamBlk_B);
        boolean uLockout = (boolean) getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.UOpDis_B);
        Object connected = getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.Connected_B);

        boolean isConnected = true;
        // Connected_B counts only for gates, and a missing value leaves isConnected true.
        if (mDeviceType == CellView.DeviceType.GATE || mDeviceType == CellView.DeviceType.DUAL_SWING_GATE || mDeviceType == CellView.DeviceType.SWING_GATE)
        {
            if (connected != null)
            {
                isConnected = (boolean) connected;
            }
        }

        return obs != -1 || acDisc || (batLvl > 0) || (batCond == 1 || batCond == 2) || beamBl || uLockout || !isConnected;
    }

    /**
     * @return whether this cell is offline based on it's state and type
     */
    public boolean isOffline() {

        // If our proxy says we're offline then we're offline
        if (this.isProxyOffline()) {
            // The proxy is checked before the map, so a proxy reporting offline wins even if
            // Connected_B says true.
            return true;
        }

        Map<DeviceAttributes.DeviceAttribute, Object> deviceAttributes = getDeviceStateValues();
        if (deviceAttributes == null) {
            return false;
        }

        Object connected = deviceAttributes.get(DeviceAttributes.DeviceAttribute.Connected_B);
        // A missing connected value counts as online.
        return connected != null  && !(boolean)connected;
    }

    /**
     * @return whether the deviceProxy linked to this Cell is offline.
     */
    public boolean isProxyOffline() {
        // Get the subDeviceProxy
        final SubDeviceProxy proxy = this.getSubDeviceProxy();

        // If our proxy says we're offline then we're offline
        return (proxy != null && proxy.isOffline());
    }

    /**
     * @return the subDeviceProxy for this cell, or null if the device is not a controller.
     */
    public SubDeviceProxy getSubDeviceProxy() {

        // Pull up the proxy
        DeviceProxy device = DeviceProxy.forId(this.deviceId);
        if (device instanceof Controller) {
           return ((Controller)device).getSubDevice(this.subDeviceTag);
        }

        return null;
    }

    /**
     * Power level Unknown with no slider makes operateDevice toggle the device relative to its
     * current state.
     */
    public void operateDevice() {
        // Operate the device, the full way.
        operateDevice(0, false);
    }

    public void operateDevice(int slideToDimPercent, boolean isSliding) {
        operateDevice(DeviceAttributes.PowerLevel.Unknown, slideToDimPercent, isSliding);
    }

    public void requestDeviceState() {
        requestDeviceState(false);
    }

    /**
     * Devices that are not a Controller are skipped with no request sent.
     */
    public void requestDeviceState(boolean preventConnection)
    {
        DeviceProxy proxy = DeviceProxy.forId(this.deviceId);
        if (proxy instanceof Controller)
        {
            ((Controller) proxy).requestState(preventConnection);
        }
    }

    /**
     * Replaces any shared map with an empty one, so the null checks pass but the unboxing readers
     * need their keys stored first.
     */
    public void resetDeviceStateValues() {
        this.deviceStateValues = new HashMap<>();
    }

    public void setCellHit(boolean cellHit) {
        Log.d(TAG, deviceId + " setCellHit: " + subDeviceTag + ": " + cellHit);
        this.cellHit = cellHit;
    }

    /**
     * Only state-bearing attributes replace mainState; any other attribute, such as LastObs_I or
     * Fault_I, leaves it unchanged.
     */
    public void setMainState(DeviceAttributes.DeviceState deviceState) {
        DeviceAttributes.DeviceAttribute attributeUpdate = deviceState.getAttribute();

        switch(attributeUpdate) {
            case Unknown:
            case Open_B:
            case Open_P:
            case Opening_P:
            case CloseWarning_P:
            case Closing_P:
            case On_B:
            case On_P:
                this.mainState = deviceState;
            break;

        }
    }

    public void operateDevice(DeviceAttributes.PowerLevel powerLevel) {
        operateDevice(powerLevel, 0, false);
    }

    /**
     * Lights are handled first and return early; for other devices an explicit power level is sent
     * as given, while Unknown is resolved from the main state. If no direction can be chosen, no
     * command is sent.
     */
    public void operateDevice(DeviceAttributes.PowerLevel powerLevel, int deviceLevel, boolean useSlider) {
        DeviceAttributes.DeviceState deviceState = getMainState();
        DeviceAttributes.PowerLevel operateWith = powerLevel;
        Log.d(TAG, "operateDevice: action: " + operateWith + " value: " + deviceLevel +
                " useSlider: " + useSlider + " current state: " + this);

        // Get our subDeviceProxy
        final SubDeviceProxy subDeviceProxy = this.getSubDeviceProxy();

        // See what sort of device we're dealing with.
        if ( subDeviceProxy instanceof LightProxy)
        {
            // To operate a light is to really directly effect it.
            LightProxy lightProxy = (LightProxy) subDeviceProxy;
            // The slider path ignores powerLevel and sends only the dim level.
            if ( useSlider )
            {
                // Instruct us to dim to the required level.
                lightProxy.dimTo(deviceLevel);
            }
            else
            {
                if ( operateWith == DeviceAttributes.PowerLevel.On )
                {
                    lightProxy.turnOn();
                }
                else if ( operateWith == DeviceAttributes.PowerLevel.Off )
                {
                    lightProxy.turnOff();
                }
                else
                {
                    // Toggle the light.
                    lightProxy.toggle();
                }

            }

            // Stop here, do not process the old logic.
            return;
        }

        // Other devices are operated through the local data store.

        // if no power level then toggle in opposite direction
        if (operateWith == DeviceAttributes.PowerLevel.Unknown && this.cellViewState != CellView.State.IN_ACTION) {

            switch(deviceState.getAttribute()) {
                case Unknown:
                    Log.d(TAG, this.deviceId + " operateDevice: " + this.deviceId + " state is " + deviceState.getAttribute() + ", cannot operate");
                break;

                // Open_B flips: active means open, so the command is Close.
                case Open_B: //garage doors
                    if (deviceState.isActive()) {
                        operateWith = DeviceAttributes.PowerLevel.Close;
                    } else { // not active
                        operateWith = DeviceAttributes.PowerLevel.Open;
                    }
                break;

                // Fully closed (0) opens and fully open (100) closes; in between Open_B decides,
                // so level 40 with Open_B true sends Close. A level outside 0 to 100 leaves the
                // command Unknown and nothing is sent.
                case Open_P: // gates
                    int level = deviceState.getLevel();
                    if (level == 0) {
                        operateWith = DeviceAttributes.PowerLevel.Open;
                    } else if (level == 100) {
                        operateWith = DeviceAttributes.PowerLevel.Close;
                    } else if ((level > 0) && (level < 100)) {
                        if ((boolean) this.getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.Open_B)) {
                            operateWith = DeviceAttributes.PowerLevel.Close;
                        } else {
                            operateWith = DeviceAttributes.PowerLevel.Open;
                        }
                    }
                break;

                // mSlideToDimPercent is set to the level the light will end at, 0 when turning off
                // and 100 when turning on.
                case On_B: //light
                    if (deviceState.isActive()) {
                        operateWith = DeviceAttributes.PowerLevel.Off;
                        this.mSlideToDimPercent = 0;
                    } else {
                        operateWith = DeviceAttributes.PowerLevel.On;
                        this.mSlideToDimPercent = 100;
                    }
                break;

                // With the slider the command becomes DimPercent and deviceLevel carries the
                // target; without it On_B decides the toggle as for plain lights.
                case On_P: //dim
                    if (useSlider) {
                        operateWith = DeviceAttributes.PowerLevel.DimPercent;
                    } else {
                        if ((boolean) this.getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.On_B)) {
                            operateWith = DeviceAttributes.PowerLevel.Off;
                            this.mSlideToDimPercent = 0;
                        } else {
                            operateWith = DeviceAttributes.PowerLevel.On;
                            this.mSlideToDimPercent = 100;
                        }
                    }
                break;

                case Fault_I:
                    Log.d(TAG, this.deviceId + " operateDevice: " + this.deviceId + " state is " + deviceState.getAttribute() + ", cannot operate");
                break;
            }
        }

        if (operateWith != DeviceAttributes.PowerLevel.Unknown) {
            Log.d(TAG, this.deviceId + " operateDevice: " + this.deviceId + " action: " + operateWith + " value: " + deviceLevel);

            // deviceLevel is sent unchanged; the toggle paths pass 0.
            LocalDataStore.getInstance().storeCommand(deviceId, this.subDeviceTag, operateWith, deviceLevel);

            // Firebase analytics
            if (this.subDeviceTag.equals("GDO")) {
                Bundle bundle = new Bundle();
                bundle.putString("User_ID", GtoApplication.getLoggedInUserId());

                String action = operateWith.toString();
                switch (action) {

                    case "Open":
                        Log.d(TAG, "Logging DOOR_OPEN_NORMAL to Firebase");
                        FirebaseHelper.logEvent(GtoApplication.getAppContext(), "door_open_normal", bundle);
                        break;

                    case "Close":
                        Log.d(TAG, "Logging DOOR_CLOSE_NORMAL to Firebase");
                        FirebaseHelper.logEvent(GtoApplication.getAppContext(), "door_close_normal", bundle);
                        break;
                }
            }
        }
    }

    /**
     * Partially open gates (Open_P) report Open_B; every other main state reports On_B. The map
     * must hold the key chosen here.
     */
    public boolean isOpenOrOn() {
        if (getMainState().getAttribute() == DeviceAttributes.DeviceAttribute.Open_P) {
            return (boolean) this.getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.Open_B);
        }
        return (boolean) this.getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.On_B);
    }

    /**
     * For example x 120 and halfSize 40 give a left edge of 80; the fraction is truncated by the
     * int cast.
     */
    public int getLeft() {
        return (int) (this.x - this.halfSize);
    }

    public int getTop() {
        return (int) (this.y - this.halfSize);
    }

    public boolean isOn() {
        return (boolean) this.getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.On_B);
    }

    public boolean isOpen() {
        return (boolean) this.getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.Open_B);
    }

    /**
     * @return dim with percentage
     */
    public int getLightDimPercent() {

        // Get our light proxy
        final SubDeviceProxy subDeviceProxy = this.getSubDeviceProxy();
        if ( subDeviceProxy instanceof LightProxy) {
            final LightProxy lightProxy = (LightProxy) subDeviceProxy;
            return lightProxy.getDimPercent();
        }

        // default of zero.
        return 0;
    }

    public boolean isCellHit() {
        return cellHit;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the stored map itself, so changes made by the caller are seen by this cell.
     */
    public Map<DeviceAttributes.DeviceAttribute, Object> getDeviceStateValues() {
        return deviceStateValues;
    }

    /**
     * Keeps the given map by reference; the next applyDeviceStateUpdate writes into it.
     */
    public void setDeviceStateValues(Map<DeviceAttributes.DeviceAttribute, Object> deviceStateValues) {
        this.deviceStateValues = deviceStateValues;
    }

    public void initMainState() {
        // An Unknown attribute with a null value, which isDeviceStateKnown reports as unknown and
        // operateDevice refuses to toggle.
        mainState = new DeviceAttributes.DeviceState(DeviceAttributes.DeviceAttribute.Unknown, null);
    }

    public void setUlLockoutListener(CellData.UlLockoutListener ulLockoutListener) {
        this.ulLockoutListener = ulLockoutListener;
    }

    public DeviceAttributes.DeviceState getMainState() {
        return mainState;
    }

    public boolean isVacationMode() {

        // Get our sub device proxy
        final SubDeviceProxy subDeviceProxy = this.getSubDeviceProxy();
        // VcnMode_B is read only when the sub device is a VacationProxy, and it must then be
        // present.
        if ( subDeviceProxy instanceof VacationProxy) {
            return (boolean) this.getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.VcnMode_B);
        }

        return false;
    }

    /**
     * Returns whether this device is directly controlled by the user.
     */
    public boolean getOperableByUser() {
        return operableByUser;
    }

    /**
     * Sets whether this device is directly controlled by the user.
     */
    public void setOperableByUser(boolean flag) {
        operableByUser = flag;
    }

    public boolean isEventB() {
        if (getDeviceStateValues() == null) {
            return false;
        }
        // The instanceof check makes a missing or non-Boolean Event_B return false instead of
        // failing on the cast.
        if (this.getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.Event_B) instanceof Boolean) {
            return (boolean) this.getDeviceStateValues().get(DeviceAttributes.DeviceAttribute.Event_B);
        }
        return false;
    }

    /**
     * Callback raised by applyDeviceStateUpdate when the cell enters UL lockout or an obstruction.
     */
    public interface UlLockoutListener {
        void ulLockoutEnabled(CellData cellData);
    }

    /**
     * event_time holds the UTC form produced by toUtcTime; the device and action codes are stored
     * as passed.
     */
    public static class AutoEvent {
        public String event_time;
        public int event_device;
        public int event_action;
    }

    /**
     * @return the id of the profile of this cell.
     */
    public String getProfileId() {
        return this.profileId;
    }

    /**
     * @return the tag of the subdevice to which this cell is linked.
     */
    public String getSubDeviceTag() {
        return this.subDeviceTag;
    }

    @Override
    public String toString() {
        // Used by the log lines in this class; a null mainState prints as "null" and isEventB
        // tolerates a null map.
        return deviceId + " " + "\"" + mText + "\"" + " " + subDeviceTag + " " +
                (mainState == null ? null : mainState.getAttribute() + ": " + mainState.getValue())
                + " " + isEventB() + " " + mIsLaunchPad + " " + mGroup + " "
                + mPosition + " CellViewState: " + cellViewState;
    }

    /**
     * Sets the view state directly from the data: lights use computeCellViewState, and other
     * devices map their main state to open or closed. Unlike getCellViewState, the non-light path
     * does not check whether the device is offline.
     */
    public void updateCell()
    {
        if (getSubDeviceProxy() instanceof LightProxy)
        {
            CellView.State state = computeCellViewState();
            setCellViewState(state);
        }
        else
        {
            DeviceAttributes.DeviceState deviceState = getMainState();
            switch (deviceState.getAttribute())
            {
                case On_B:
                case Open_B:
                {
                    boolean isActive = deviceState.isActive();

                    CellView.State moveState = CellView.State.DEFAULT_CLOSE_OR_OFF;
                    // Boolean attributes map directly: active means open or on.
                    if (isActive)
                    {
                        moveState = CellView.State.DEFAULT_OPEN_OR_ON;
                    }
                    setCellViewState(moveState);
                    break;
                }
                case On_P:
                case Open_P:
                {
                    // Percentages of 100 or more count as open and 0 or less as closed; in between
                    // isOpenOrOn decides, so 55 with Open_B false gives DEFAULT_CLOSE_OR_OFF.
                    int level = deviceState.getPercent();

                    if (level >= 100)
                    {
                        setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                    }
                    else if (level <= 0)
                    {
                        setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
                    }
                    else
                    {
                        CellView.State state = isOpenOrOn() ? CellView.State.DEFAULT_OPEN_OR_ON : CellView.State.DEFAULT_CLOSE_OR_OFF;
                        setCellViewState(state);
                    }
                    break;
                }
            }
        }

        // Any other main-state attribute, including Unknown, leaves the previous view state in
        // place before this log line.
        Log.d(TAG, "updateCell: " + this);
    }
}
