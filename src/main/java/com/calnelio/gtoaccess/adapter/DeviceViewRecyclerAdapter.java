/*
 * Builds the rows of one device's detail list in a RecyclerView: the main device cell with its
 * warning list, the cells of its connected devices, activity events, a technical-info block that
 * expands and collapses, and a remove button. getData fills the index-aligned lists viewTypes (row
 * kinds 0 to 9) and items (each row's data), and gives only the leading device rows a slot in
 * showStates and viewHolders. onCreateViewHolder and onBindViewHolder switch on those row kinds.
 * Later calls such as updateEventReports, updateTechnicalInfo and the header click splice rows in
 * and out of viewTypes and items at matching indexes and then notify the RecyclerView. Taps on
 * device cells are passed on to the listener given at construction.
 */
package com.calnelio.gtoaccess.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import bridge.sdk.core.config.DeviceSettings;
import bridge.sdk.core.config.SiteConfiguration;
import bridge.sdk.core.data.DeviceAttributes;
import bridge.sdk.core.data.DeviceAttributes.DeviceAttribute;
import bridge.sdk.core.data.EventLog;
import bridge.sdk.core.data.LocalDataStore;
import bridge.sdk.core.data.SiteConfigStore;

import com.calnelio.gtoaccess.R;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.DeviceViewDialogFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.notification.HumanReadableEventReport;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.util.ImageAssets;
import com.calnelio.gtoaccess.view.BubbleView;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.SiteViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Recycler adapter for the device view: main device, connected devices, activity,
 * technical information and the remove device button.
 */
public class DeviceViewRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	implements CellView.OnTapListener
{

	/**
	 * Called when the technical-info section expands, so the host can supply fresh values through
	 * the setters and then call updateTechnicalInfo.
	 */
	public interface OnBuildInfoListener
	{
		/**
		 * scroll is false on the first request and true on later ones; indexToStart is the
		 * position of the first of the ten info rows.
		 */
		void onRequestBuildInfo(boolean scroll, int indexToStart);
	}

	/**
	 * Notified after a main or connected device cell has been bound and prepared; isMainDevice
	 * tells which of the two row kinds it was.
	 */
	public interface OnCellInitListener
	{
		void onCellInitialized(CellView bubbleView, boolean isMainDevice);
	}

	/**
	 * Selects which DeviceSettings setter saveDeviceItems calls for an editable row.
	 */
	private enum EditableFieldType
	{
		Name,
		Phone,
		WebPage,
		ModelNumber
	}

	/**
	 * Row data for an editable field: saveDeviceItems casts items entries whose view type is 10 to
	 * this class and reads the text from editText.
	 */
	private class EditableField
	{
		EditableFieldType fieldType;
		EditText editText;
	}

	/**
	 * Holder for the remove-device row (view type 9); onBindViewHolder attaches the button's click
	 * listener.
	 */
	static class ViewHolderRemoveDevice extends RecyclerView.ViewHolder
	{

		private final Button removeButton;

		public ViewHolderRemoveDevice(View itemView)
		{
			super(itemView);
			removeButton = itemView.findViewById(R.id.btn_remove_device);
		}

		public Button getRemoveButton()
		{
			return removeButton;
		}
	}

	/**
	 * Holder for one technical-info line (view type 8), whose text is a label string joined with a
	 * value.
	 */
	static class ViewHolderTechInfo extends RecyclerView.ViewHolder
	{

		private final TextView label;

		public ViewHolderTechInfo(View itemView)
		{
			super(itemView);
			label = itemView.findViewById(R.id.lbl_tech_info);
		}

		public TextView getTechInfoLabel()
		{
			return label;
		}
	}

	/**
	 * Holder for the technical-info header (view type 7); the click listener on its icon inserts
	 * or removes the ten info rows.
	 */
	static class ViewHolderTechInfoHeader extends RecyclerView.ViewHolder
	{

		private final ImageView icon;

		public ViewHolderTechInfoHeader(View itemView)
		{
			super(itemView);
			icon = itemView.findViewById(R.id.iv_tech_info);
		}

		public ImageView getTechInfoIcon()
		{
			return icon;
		}
	}

	/**
	 * Holder for the add-receipt row (view type 6); binding sets nothing on it.
	 */
	static class ViewHolderAddReceipt extends RecyclerView.ViewHolder
	{
		public ViewHolderAddReceipt(View view)
		{
			super(view);
		}
	}

	/**
	 * Holder for the separator row (view type 5) placed after the activity rows.
	 */
	static class ViewHolderSeparator extends RecyclerView.ViewHolder
	{
		public ViewHolderSeparator(View view)
		{
			super(view);
		}
	}

	/**
	 * Holder for one activity row (view type 4); bindActivity fills its five labels from one event
	 * record.
	 */
	static class ViewHolderActivity extends RecyclerView.ViewHolder
	{
		private final TextView eventLabel;
		private final TextView initiatorLabel;
		private final TextView platformLabel;
		private final TextView timeLabel;
		private final TextView timeSingleLineLabel;

		public ViewHolderActivity(View cellView)
		{
			super(cellView);

			eventLabel = cellView.findViewById(R.id.lbl_event);
			platformLabel = cellView.findViewById(R.id.lbl_platform);
			timeLabel = cellView.findViewById(R.id.lbl_time);
			timeSingleLineLabel = cellView.findViewById(R.id.lbl_time_singleline);
			initiatorLabel = cellView.findViewById(R.id.lbl_initiator);
		}

		public TextView getEventView()
		{
			return eventLabel;
		}

		public TextView getInitiatorView()
		{
			return initiatorLabel;
		}

		public TextView getPlatformView()
		{
			return platformLabel;
		}

		public TextView getTimeView()
		{
			return timeLabel;
		}

		public TextView getTimeSingleLineView()
		{
			return timeSingleLineLabel;
		}
	}

	/**
	 * Holder for the activity section header (view type 3); its position marks where the device
	 * rows end.
	 */
	static class ViewHolderActivityHeader extends RecyclerView.ViewHolder
	{
		public ViewHolderActivityHeader(View view)
		{
			super(view);
		}
	}

	/**
	 * Holder for a connected device row (view type 2): a cell bubble, a status label, a dimmer
	 * slider and a show-on-site switch.
	 */
	public static class ViewHolderConnectedDevice extends RecyclerView.ViewHolder
	{
		private final Context context;

		private final CellView bubbleView;
		private final TextView statusLabel;
		private final SeekBar slider;
		private final SwitchCompat showSwitch;
		private final TextView showLabel;

		public ViewHolderConnectedDevice(Context context, View cellView)
		{
			super(cellView);
			this.context = context;
			statusLabel = cellView.findViewById(R.id.lbl_connected_device_status);
			bubbleView = cellView.findViewById(R.id.bv_connected_operable_device);
			slider = cellView.findViewById(R.id.sb_connected_device_slider);
			// Java runs field initializers before the constructor body, so sliderListener, though
			// declared further down, is already assigned here.
			slider.setOnSeekBarChangeListener(sliderListener);
			slider.setProgressDrawable(ContextCompat.getDrawable(context,R.drawable.light_slider));
			slider.setThumb(ContextCompat.getDrawable(context,R.drawable.thumb));

			showSwitch = cellView.findViewById(R.id.cb_show_connected_device);
			showLabel = cellView.findViewById(R.id.tv_show_connected_device);
		}

		public CellView getBubbleView()
		{
			return bubbleView;
		}

		public TextView getDeviceStatus()
		{
			return statusLabel;
		}

		public SwitchCompat getShowDevice()
		{
			return showSwitch;
		}

		public TextView getShowDeviceText()
		{
			return showLabel;
		}

		public SeekBar getSlider()
		{
			return slider;
		}

		/**
		 * Only the end of a drag has an effect; intermediate progress changes are ignored, so the
		 * device is operated once per gesture.
		 */
		private final SeekBar.OnSeekBarChangeListener sliderListener =
			new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// The released progress is sent to the device through the bound cell's data, kept
				// as mSlideToDimPercent, and the cell is set to IN_ACTION before the bubble starts
				// its in-action drawing.
				int endValue = seekBar.getProgress();
				CellData dimmerCell = bubbleView.getCellData();
				dimmerCell.operateDevice(endValue, true);
				dimmerCell.mSlideToDimPercent = endValue;
				dimmerCell.setCellViewState(CellView.State.IN_ACTION);
				bubbleView.startInAction();
			}
		};
	}

	/**
	 * Holder for the header row (view type 1) between the main device and its connected devices.
	 */
	static class ViewHolderDeviceHeader extends RecyclerView.ViewHolder
	{
		public ViewHolderDeviceHeader(View view)
		{
			super(view);
		}
	}

	/**
	 * Holder for the main device row (view type 0); the power-level spinner and its layout are
	 * used only when the device is one of the three gate types.
	 */
	public static class ViewHolderMainDevice extends RecyclerView.ViewHolder
	{
		private final TextView statusLabel;
		private final CellView bubbleView;
		private final ListView errorList;
		private final SwitchCompat showSwitch;
		private final TextView showLabel;
		private final Spinner powerSpinner;
		private final LinearLayout powerLayout;

		public ViewHolderMainDevice(Context context, View cellView)
		{
			super(cellView);
			statusLabel = cellView.findViewById(R.id.lbl_device_status);
			bubbleView = cellView.findViewById(R.id.bv_operable_device);

			errorList = cellView.findViewById(R.id.lv_error_warning_list);
			// Each holder owns its own warning adapter; updateErrorAndWarningText later casts the
			// list's adapter back to this type.
			errorList.setAdapter(new ErrorAndWarningListAdapter(context));

			showSwitch = cellView.findViewById(R.id.cb_show_device);
			showLabel = cellView.findViewById(R.id.tv_show_device);

			powerSpinner = cellView.findViewById(R.id.power_level_spinner);
			powerLayout = cellView.findViewById(R.id.power_level_layout);
		}

		public CellView getBubbleView()
		{
			return bubbleView;
		}

		public TextView getDeviceStatus()
		{
			return statusLabel;
		}

		public ListView getErrorAndWarningList()
		{
			return errorList;
		}

		public SwitchCompat getShowDevice()
		{
			return showSwitch;
		}

		public TextView getShowDeviceText()
		{
			return showLabel;
		}


		/**
		 * Sizes the ListView to the summed height of all its rows, so every message shows in full
		 * without scrolling inside the RecyclerView. For example, three rows measuring 48 px each
		 * give a height of 144 px. With no messages the list is hidden and its height is set to 0.
		 */
		public void setListViewHeight()
		{
			if (errorList.getAdapter().getCount() == 0) {
				errorList.setVisibility(View.GONE);
			} else {
				errorList.setVisibility(View.VISIBLE);
			}
			ListAdapter listAdapter = errorList.getAdapter();
			int totalHeight = 0;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				View listItem = listAdapter.getView(i, null, errorList);
				// measure(0, 0) passes UNSPECIFIED measure specs for both dimensions, so each row
				// reports its natural size.
				listItem.measure(0, 0);
				totalHeight = totalHeight + listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = errorList.getLayoutParams();
			params.height = totalHeight;
			errorList.setLayoutParams(params);
			errorList.requestLayout();
		}

		/**
		 * Shows the main device's warnings: getData rebuilds the message strings from the cell's
		 * state values, and getView picks each row's icon by comparing the message text against
		 * known string resources.
		 */
		public static class ErrorAndWarningListAdapter
			extends BaseAdapter
		{
			static class ErrorAndWarningViewHolder
			{
				ImageView icon;
				TextView label;
			}

			/**
			 * The order in which getData adds messages is the order they are shown in.
			 */
			private List<String> messages = new ArrayList<>();
			private Context context;
			/**
			 * Kept so that getView can read LastObs_I again to choose the color of the obstruction
			 * icon.
			 */
			private CellData cellData;
			private LayoutInflater inflater;

			public ErrorAndWarningListAdapter(Context context)
			{
				this.context = context;
				inflater = LayoutInflater.from(context);

			}

			@Override
			public int getCount()
			{
				return messages.size();
			}

			/**
			 * Clears the messages first, so each call replaces the previous list rather than
			 * adding to it. While the proxy is offline the list holds only the bridge-disconnected
			 * message and no state value is read.
			 */
			public void getData(CellData cellData)
			{
				messages.clear();

				this.cellData = cellData;

				if (cellData != null && cellData.isProxyOffline()) {
					messages.add(context.getString(R.string.error_warning_bridge_disconnected));
					return;
				}
				Map<DeviceAttribute, Object> stateValues = cellData.getDeviceStateValues();
				// With no state values the list stays empty, and setListViewHeight then hides it.
				if (stateValues == null)
					return;

				// Each cast unboxes a map value, so all eight attributes must be present with
				// Boolean or Integer values; unboxing a missing one throws NullPointerException.
				boolean vacationModeOn = (Boolean)stateValues.get(DeviceAttribute.VcnMode_B);
				// In the checks below, any LastObs_I other than -1 counts as an obstruction.
				int lastObstruction = (Integer)stateValues.get(DeviceAttribute.LastObs_I);
				boolean acDisconnected = (Boolean)stateValues.get(DeviceAttribute.ACDisc_B);
				boolean batteryCharging = (Boolean)stateValues.get(DeviceAttribute.BatChrg_B);
				int batteryLevel = (Integer)stateValues.get(DeviceAttribute.BatLvl_I);
				int batteryCondition = (Integer)stateValues.get(DeviceAttribute.BatCond_I);
				boolean beamBlocked = (Boolean)stateValues.get(DeviceAttribute.BeamBlk_B);
				boolean ulLockoutEnabled = (Boolean)stateValues.get(DeviceAttribute.UOpDis_B);

				boolean radioConnected;
				// Only gates report Connected_B; a missing value counts as connected
				radioConnected = (cellData.mDeviceType != CellView.DeviceType.GATE
					&& cellData.mDeviceType != CellView.DeviceType.DUAL_SWING_GATE
					&& cellData.mDeviceType != CellView.DeviceType.SWING_GATE)
					|| stateValues.get(DeviceAttribute.Connected_B) == null
					|| (Boolean)stateValues.get(DeviceAttribute.Connected_B);

				// Messages are added in this order: vacation mode, obstruction, AC, battery level,
				// battery condition, beam, lockout, radio.
				if (vacationModeOn) {
					messages.add(context.getString(R.string.vacation_mode_on));
				}
				// For the three gate types, an active UOpDis_B alone also produces the
				// gate-obstructed message; for other types only a LastObs_I other than -1 produces
				// the door-obstructed message.
				if (cellData.mDeviceType == CellView.DeviceType.GATE
					|| cellData.mDeviceType == CellView.DeviceType.DUAL_SWING_GATE
					|| cellData.mDeviceType == CellView.DeviceType.SWING_GATE) {
					if (lastObstruction != -1 || ulLockoutEnabled) {
						messages.add(context.getString(R.string.error_warning_gate_obstructed));
					}
				} else if (lastObstruction != -1) {
					messages.add(context.getString(R.string.error_warning_door_obstructed));
				}
				if (acDisconnected) {
					messages.add(context.getString(R.string.error_warning_door_ac_disconnected));
				}
				// Levels 1 and 2 both give the low-battery message, and condition values 1 and 2
				// below both give the replace-now message; other values add nothing.
				if (batteryLevel == 1 || batteryLevel == 2) {
					messages.add(context.getString(R.string.error_warning_door_battery_level_low));
				}
				if (batteryCondition == 1 || batteryCondition == 2) {
					messages.add(context.getString(R.string.error_warning_door_battery_replace_now));
				}
				if (beamBlocked) {
					messages.add(context.getString(R.string.error_warning_door_beam_blocked));
				}
				// For gates this uses the same test as the obstruction check above, so a gate gets
				// both the gate-obstructed and the lockout message or neither.
				if (cellData.mDeviceType == CellView.DeviceType.GATE
					|| cellData.mDeviceType == CellView.DeviceType.DUAL_SWING_GATE
					|| cellData.mDeviceType == CellView.DeviceType.SWING_GATE) {
					if (lastObstruction != -1 || ulLockoutEnabled) {
						messages.add(context.getString(R.string.ul_lockout_enabled));
					}
				} else if (ulLockoutEnabled) {
					messages.add(context.getString(R.string.ul_lockout_enabled));
				}
				// radioConnected can be false only for the three gate types, so only they can show
				// this message.
				if (!radioConnected) {
					messages.add(context.getString(R.string.radio_disconnected));
				}
			}

			/**
			 * Returns the position itself, not the message; only getView reads the messages.
			 */
			@Override
			public Object getItem(int position)
			{
				return position;
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			/**
			 * Reuses the row view and its holder through the view tag, so inflation and lookups
			 * happen only for new rows.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				ErrorAndWarningViewHolder errorViewHolder;
				if (convertView == null) {
					// Inflated with a null parent, so the layout root's layout_ attributes are not
					// applied; setListViewHeight measures these views directly.
					convertView = inflater.inflate(R.layout.dv_list_item_error_and_warning, null);
					errorViewHolder = new ErrorAndWarningViewHolder();
					errorViewHolder.icon = convertView.findViewById(R.id.iv_icon);
					errorViewHolder.label = convertView.findViewById(R.id.lbl_error_warning);
					convertView.setTag(errorViewHolder);
				} else {
					errorViewHolder = (ErrorAndWarningViewHolder)convertView.getTag();
				}

				// Matching is case-insensitive against the resource strings; a message matching no
				// branch keeps the icon the reused row showed before.
				String errorOrWarningMessage = messages.get(position);
				if (errorOrWarningMessage != null && errorOrWarningMessage.equalsIgnoreCase(
					context.getString(R.string.vacation_mode_on))) {
					errorViewHolder.icon.setImageResource(R.drawable.gdo_white);
				} else if (errorOrWarningMessage != null &&
					(errorOrWarningMessage.equalsIgnoreCase(
					context.getString(R.string.error_warning_door_obstructed)) ||
					errorOrWarningMessage.equalsIgnoreCase(
						context.getString(R.string.error_warning_gate_obstructed)))) {
					// Reads the obstruction value from cellData again: above 60 shows the red
					// icon, anything else the yellow one. For example, 75 is red, while 30, or -1
					// for a gate shown here only because of its lockout, is yellow.
					int lastObstruction = (Integer)cellData.getDeviceStateValues().get(
						DeviceAttribute.LastObs_I);
					if (lastObstruction > 60) {
						errorViewHolder.icon.setImageResource(R.drawable.gdo_warning_lastobs_red);
					} else {
						errorViewHolder.icon.setImageResource(R.drawable.gdo_warning_lastobs_yellow);
					}
				} else if (errorOrWarningMessage != null &&
					errorOrWarningMessage.equalsIgnoreCase(
					context.getString(R.string.error_warning_door_ac_disconnected))) {
					errorViewHolder.icon.setImageResource(R.drawable.gdo_unplugged);
				} else if (errorOrWarningMessage != null && errorOrWarningMessage.equalsIgnoreCase(
					context.getString(R.string.error_warning_door_battery_charging))) {
					errorViewHolder.icon.setImageResource(R.drawable.gdo_battery_charging);
				} else if (errorOrWarningMessage != null && errorOrWarningMessage.equalsIgnoreCase(
					context.getString(R.string.error_warning_door_battery_level_low))) {
					errorViewHolder.icon.setImageResource(R.drawable.gdo_batt_lvl_low);
				} else if (errorOrWarningMessage != null && errorOrWarningMessage.equalsIgnoreCase(
					context.getString(R.string.error_warning_door_battery_level_critically_low))) {
					errorViewHolder.icon.setImageResource(R.drawable.gdo_batt_lvl_low);
				} else if (errorOrWarningMessage != null && errorOrWarningMessage.equalsIgnoreCase(
					context.getString(R.string.error_warning_door_battery_replace_soon))) {
					errorViewHolder.icon.setImageResource(R.drawable.gdo_batt_cond_low);
				} else if (errorOrWarningMessage != null && errorOrWarningMessage.equalsIgnoreCase(
					context.getString(R.string.error_warning_door_battery_replace_now))) {
					errorViewHolder.icon.setImageResource(R.drawable.gdo_batt_cond_critical_low);
				} else if (errorOrWarningMessage != null && errorOrWarningMessage.equalsIgnoreCase(
					context.getString(R.string.error_warning_door_beam_blocked))) {
					errorViewHolder.icon.setImageResource(R.drawable.gdo_warning_lastobs_2t_orange);
				} else if (errorOrWarningMessage != null && errorOrWarningMessage.equalsIgnoreCase(
					context.getString(R.string.ul_lockout_enabled))) {
					errorViewHolder.icon.setImageResource(R.drawable.gdo_uheo);
				} else if (errorOrWarningMessage != null && errorOrWarningMessage.equalsIgnoreCase(
					context.getString(R.string.radio_disconnected))) {
					errorViewHolder.icon.setImageResource(R.drawable.gdo_warning_lastobs_red);
				} else if (errorOrWarningMessage != null && errorOrWarningMessage.equalsIgnoreCase(
					context.getString(R.string.error_warning_bridge_disconnected))) {
					errorViewHolder.icon.setImageResource(R.drawable.gdo_warning_lastobs_yellow);
				}

				errorViewHolder.label.setText(errorOrWarningMessage);

				return convertView;
			}

			/**
			 * No row is enabled, so the list's rows cannot be selected or clicked.
			 */
			@Override
			public boolean isEnabled(int position)
			{
				return false;
			}
		}
	}

	/**
	 * False until the first expansion that reaches the listener; it is passed as the listener's
	 * first argument and then set to true.
	 */
	private boolean buildInfoRequested = false;
	private CellView.OnTapListener tapListener;
	private Context context;
	private DeviceSettings deviceSettings;
	/**
	 * Has one slot for each device row only (main, header and connected), in the same order as
	 * those rows in items. Slots stay null until onBindViewHolder stores the bound holder. Slot 0
	 * is the main device when showMainDevice is true.
	 */
	private List<RecyclerView.ViewHolder> viewHolders;
	/**
	 * Each device row's mShow value taken by getData; isDeviceShowChanged compares the current
	 * values against these.
	 */
	private List<Boolean> showStates;
	/**
	 * The ten technical-info values stay null until their setters are called; their getters return
	 * "" instead.
	 */
	private String deviceId;
	private String profileId;
	private String profileVersion;
	private String serialNumber;
	private String bssid;
	private String ssid;
	private String macAddress;
	private String buildNumber;
	private String buildDate;
	private String ipAddress;
	private boolean showMainDevice;
	private boolean showActivity;
	private boolean showTechInfo;
	private boolean showRemoveButton;
	private FragmentManager fragmentManager;
	private LayoutInflater inflater;
	/**
	 * items and viewTypes must keep the same length and alignment, so every insert or removal
	 * changes both at the same index.
	 */
	private List<Object> items;
	private List<Integer> viewTypes;
	private List<EventLog.EventRecord> eventReports;
	/**
	 * The activity rows occupy positions eventStartIndex to eventStartIndex + eventCount - 1.
	 */
	private int eventCount;
	private int eventStartIndex;
	private OnBuildInfoListener buildInfoListener;
	private OnCellInitListener cellInitListener;
	private SiteConfigStore siteConfigStore;

	/**
	 * saveDeviceItems does nothing unless this is true.
	 */
	private boolean editingDeviceInfo = false;

	private Site site;

	/**
	 * eventReports must be non-null, since it is iterated here and in getData. For the three gate
	 * types it is first cut down to the records isAGOApprovedEvent accepts. getData runs last
	 * because it reads the fields assigned here.
	 */
	public DeviceViewRecyclerAdapter(Context context, Site site,
									 DeviceSettings deviceSettings,
									 SiteConfigStore siteConfigStore,
									 boolean showMainDevice,
									 boolean showActivity,
									 boolean showTechInfo,
									 boolean editingDeviceInfo,
									 boolean showRemoveButton,
									 FragmentManager fragmentManager,
									 List<EventLog.EventRecord> eventReports,
									 CellView.OnTapListener tapListener,
									 OnBuildInfoListener buildInfoListener,
									 OnCellInitListener cellInitListener)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.site = site;
		this.deviceSettings = deviceSettings;
		this.siteConfigStore = siteConfigStore;
		this.showMainDevice = showMainDevice;
		this.showActivity = showActivity;
		this.showTechInfo = showTechInfo;
		this.showRemoveButton = showRemoveButton;
		this.editingDeviceInfo = editingDeviceInfo;
		this.fragmentManager = fragmentManager;

		// If the site has no cell for this device, the events are kept unfiltered and getData
		// leaves all row lists empty.
		CellData mainDeviceCellData = site.getCellData(deviceSettings.getDeviceId());
		if (mainDeviceCellData != null) {
			// All three gate types are filtered, as in updateEventReports.
			if (mainDeviceCellData.mDeviceType == CellView.DeviceType.DUAL_SWING_GATE
				|| mainDeviceCellData.mDeviceType == CellView.DeviceType.SWING_GATE
				|| mainDeviceCellData.mDeviceType == CellView.DeviceType.GATE) {
				List<EventLog.EventRecord> agoApprovedEventReports = new ArrayList<>();
				for (int i = 0; i < eventReports.size(); i++) {
					if (isAGOApprovedEvent(eventReports.get(i))) {
						agoApprovedEventReports.add(eventReports.get(i));
					}
				}

				eventReports = agoApprovedEventReports;
			}
		}

		this.eventReports = eventReports;
		this.tapListener = tapListener;
		this.buildInfoListener = buildInfoListener;
		this.cellInitListener = cellInitListener;
		viewTypes = new ArrayList<>();
		items = new ArrayList<>();
		showStates = new ArrayList<>();
		viewHolders = new ArrayList<>();
		getData(context);
	}

	/**
	 * Prepares a bound cell: it sets the large size and colors, then applies the stored local data
	 * for this device and tag. If no data is stored, it applies the defaults and the site's
	 * operable flag instead. It then sets up the icons and registers this adapter as the tap
	 * listener, so taps reach onSingleTap, onDoubleTap and onLongPress below.
	 */
	private void prepareCell(CellView dvCV)
	{
		CellData cellData = dvCV.getCellData();

		// all view group cells for device view are large
		cellData.mSize = CellView.DrawingSize.FOUR;
		cellData.mTextSize = CellData.CALCULATED_TEXT_SIZE;
		cellData.mTextColor = ContextCompat.getColor(context, R.color.cell_text);

		HomeDeviceLocalData homeDeviceLocalData = DeviceManager.getInstance().getHomeDeviceLocal(
			site.getSiteId(), cellData.getDeviceId(), cellData.mTag);
		if (homeDeviceLocalData == null) {
			DeviceManager.assignDefaultHomeDeviceLocalData(cellData);
			cellData.setOperableByUser(
				site.isDeviceOperableByUserInThisSite(cellData.getDeviceId()));
		}else { // Normal
			DeviceManager.assignHomeDeviceLocalData(cellData, homeDeviceLocalData, true);
		}

		dvCV.initCellAndDeviceIcons();
		dvCV.setOnTapListener(this);
	}

	/**
	 * Turns the raw record into display strings with HumanReadableEventReport; both time labels
	 * get the same text.
	 */
	private void bindActivity(ViewHolderActivity activityViewHolder, EventLog.EventRecord item)
	{
		HumanReadableEventReport report = HumanReadableEventReport.getHumanReadableEventReport(context, site,
			item);

		activityViewHolder.getTimeView().setText(report.eventTime);
		activityViewHolder.getTimeSingleLineView().setText(report.eventTime);
		activityViewHolder.getEventView().setText(report.eventSource);
		activityViewHolder.getPlatformView().setText(report.whatHappened);
		activityViewHolder.getInitiatorView().setText(report.initiator);
	}

	/**
	 * Enables the main device's show toggle according to <code>isMainChecked</code> and enables
	 * the given toggle only while the main device's show toggle is checked.
	 *
	 * @param isMainChecked  - <code>true</code> to enable the main device's show toggle,
	 *                       <code>false</code> to disable it.
	 * @param showMainDevice - show toggle to enable or disable
	 */
	private void setMainShowToggleEnabled(boolean isMainChecked, SwitchCompat showMainDevice)
	{
		// Slot 0 is the main device row, since this runs only while connected device rows are
		// bound and getData adds those only after the main row. The slot is null until the main
		// row has been bound, and then nothing changes.
		ViewHolderMainDevice viewHolderMainDevice =
			(ViewHolderMainDevice)viewHolders.get(0);
		if (viewHolderMainDevice == null)
			return;
		CompoundButton showGateOrDoor = viewHolderMainDevice.getShowDevice();
		if (showGateOrDoor == null)
			return;
		if (isMainChecked) {
			showGateOrDoor.setEnabled(true);
		} else {
			showGateOrDoor.setEnabled(false);
		}
		// The given switch's enabled state follows whether the main switch is checked, apart from
		// isMainChecked.
		if (showGateOrDoor.isChecked()) {
			showMainDevice.setEnabled(true);
		} else {
			showMainDevice.setEnabled(false);
		}
	}

	/**
	 * Enables or disables the show toggles of all connected devices.
	 *
	 * @param mainIsChecked - <code>true</code> only when the show toggle associated with the main
	 *                         device is checked <code>false, otherwise</code>.
	 */
	private void setConnectedShowTogglesEnabled(boolean mainIsChecked)
	{
		// Only holders already stored in viewHolders are reached; a connected row bound later sets
		// its own enabled state through setMainShowToggleEnabled.
		for (RecyclerView.ViewHolder viewHolder : viewHolders) {
			if (viewHolder instanceof ViewHolderConnectedDevice) {
				ViewHolderConnectedDevice connectedDevice = (ViewHolderConnectedDevice)viewHolder;
				CompoundButton showDevice = connectedDevice.getShowDevice();
				if (mainIsChecked) {
					showDevice.setEnabled(true);
				} else {
					showDevice.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Recomputes the text of each bound connected cell and redraws it; the main switch's listener
	 * calls this after mShow changes.
	 */
	private void refreshConnectedCellViews()
	{
		for (RecyclerView.ViewHolder viewHolder : viewHolders) {
			if (viewHolder instanceof ViewHolderConnectedDevice) {
				ViewHolderConnectedDevice connectedDevice = (ViewHolderConnectedDevice)viewHolder;
				SiteViewGroup.updateConnectedCellViewText(site, connectedDevice.getBubbleView().getCellData());
				connectedDevice.getBubbleView().invalidate();
			}
		}
	}

	/**
	 * Each change of a connected switch enables the main switch when it was checked and disables
	 * it when it was unchecked; the last connected switch changed decides.
	 */
	private void setMainShowToggleState(boolean mainIsChecked)
	{
		ViewHolderMainDevice viewHolderMainDevice =
			(ViewHolderMainDevice)viewHolders.get(0);
		if (viewHolderMainDevice == null)
			return;
		CompoundButton showGateOrDoor = viewHolderMainDevice.getShowDevice();
		if (showGateOrDoor == null)
			return;
		if (mainIsChecked) {
			showGateOrDoor.setEnabled(true);
		} else {
			showGateOrDoor.setEnabled(false);
		}
	}

	/**
	 * Writes the cell's mShow into its stored local entry and saves the site's whole local-device
	 * list. With no stored entry the change stays only in the in-memory cell.
	 */
	private void persistShowState(CellData cellData)
	{
		String siteId = site.getSiteId();
		HomeDeviceLocalData homeDeviceLocalData = DeviceManager.getInstance()
			.getHomeDeviceLocal(siteId, cellData.getDeviceId(), cellData.mTag);
		if (homeDeviceLocalData == null) {
			// We don't have this device in HomeDeviceLocalData list
			return;
		}
		homeDeviceLocalData.setShow(cellData.mShow);
		List<HomeDeviceLocalData> localData = DeviceManager.getInstance().getHomeDevices(siteId);
		DatabaseUtil.updateDeviceLocalData(siteId, site.getSiteName(), localData);
	}

	/**
	 * This getter and those like it return "" for an unset value, so the info rows built by string
	 * concatenation never show the text null.
	 */
	public String getBSSID()
	{
		return bssid == null ? "" : bssid;
	}

	public String getBuildDate()
	{
		return buildDate == null ? "" : buildDate;
	}

	public String getBuildNumber()
	{
		return buildNumber == null ? "" : buildNumber;
	}

	/**
	 * Rebuilds every row from scratch: the lists are cleared first, so repeated calls do not add
	 * rows twice. It does not notify the RecyclerView; the caller must. When the site has no cell
	 * for the device, all lists stay empty.
	 */
	public void getData(Context context)
	{
		viewTypes.clear();
		items.clear();
		showStates.clear();
		viewHolders.clear();
		List<String> subDeviceTags = LocalDataStore.getInstance().getSubDeviceTags(deviceSettings.getDeviceProfile());
		boolean userIsOwner = GtoApplication.getLoggedInUserId().equalsIgnoreCase(site.getSiteConfiguration().getOwnerId());
		CellData mainDeviceCellData = site.getCellData(deviceSettings.getDeviceId());
		if (mainDeviceCellData == null)
			return;
		if (showMainDevice) {
			viewTypes.add(0); // main device
			items.add(mainDeviceCellData); // Main Device i.e. Door or Fan or Gate
			showStates.add(mainDeviceCellData.mShow);
			viewHolders.add(null);

			viewTypes.add(1); // device header
			items.add(null);
			showStates.add(false);
			viewHolders.add(null);

			int beginIndex = mainDeviceCellData.mIndex;
			// The first tag belongs to the main device
			for (int i = 1; i < subDeviceTags.size(); i++) {
				// Connected cells sit at the main cell's mIndex plus the tag's position, skipping
				// tags equal to the aux string in any case. For example, with mIndex 10 and tags
				// main, light, aux, fan, cells 11 and 13 are added. Missing cells are skipped.
				if (!subDeviceTags.get(i).equalsIgnoreCase(this.context.getResources().getString(R.string.aux))) {
					CellData connectedCellData = site.getCellData(beginIndex + i);
					if (connectedCellData != null) {
						SiteViewGroup.updateConnectedCellViewText(site,connectedCellData);
						viewTypes.add(2); // connected device
						items.add(connectedCellData);
						showStates.add(connectedCellData.mShow);
						viewHolders.add(null);
					}
				}
			}
		}
		// Users who cannot operate the device get no activity, technical-info or remove rows.
		if (site.isDeviceOperableByUserInThisSite(deviceSettings.getDeviceId())) {
			if (showActivity) {
				viewTypes.add(3);
				items.add(null); // ACTIVITY_HEADER

				// The first event row follows the activity header. For example, with main, header
				// and two connected rows, the header is at 4 and eventStartIndex is 5.
				eventStartIndex = items.size();
				eventCount = eventReports.size();
				for (EventLog.EventRecord event : eventReports) {
					viewTypes.add(4); // activity
					items.add(event);
				}

				viewTypes.add(5); // separator
				items.add(null);
			}

			if (showTechInfo) {
				viewTypes.add(7); // tech info header
				items.add(null);
			}

			// The remove row's item is its label string, although binding reads the button rather
			// than this item.
			if (userIsOwner && showRemoveButton) {
				viewTypes.add(9); // remove device
				items.add(context.getString(R.string.remove_device));
			}
		} else { // device not operable by the user in this site
			eventStartIndex = -1;
			eventCount = 0;
		}
	}

	public String getDeviceID()
	{
		return deviceId == null ? "" : deviceId;
	}

	/**
	 * Picks a status string from the cell's state. txtStat is returned unchanged when no branch
	 * sets it: for a connected device that is opening, for a non-launchpad connected device that
	 * is closing, and for IN_ACTION. Callers pass "", so those cases show nothing.
	 */
	public String getDeviceStatus(boolean isMainDevice, CellData cellData, String txtStat)
	{
		if (cellData.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON) {
			if (isMainDevice) {
				txtStat = context.getString(R.string.opening_status);
			}
		} else if (cellData.getCellViewState() == CellView.State.DEFAULT_OPEN_OR_ON ||
			cellData.getCellViewState() == CellView.State.IN_ACTION_OPEN_OR_ON) {
			if (isMainDevice) {
				// 1 to 99 percent is partially open; 0 and 100 both show open. For example, 40
				// gives partially open and 100 gives open.
				int openPercent = cellData.getOpenPercent();
				if (openPercent > 0 && openPercent < 100) {
					txtStat = context.getString(R.string.partially_open_status);
				} else {
					txtStat = context.getString(R.string.open_status);
				}
			} else {//connected devices
				// A light dimmed to 1 to 99 percent shows the dimmed text with the percent, such
				// as 30; otherwise on.
				int lightDimPercent = cellData.getLightDimPercent();
				if (cellData.mDeviceType == CellView.DeviceType.LIGHT
					&& lightDimPercent > 0 && lightDimPercent < 100) {
					txtStat = context.getString(R.string.on_dimmed_to_status, lightDimPercent);
				} else {
					txtStat = context.getString(R.string.on_status);
				}
			}
		} else if (cellData.getCellViewState
			() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
			if (isMainDevice) {
				txtStat = context.getString(R.string.closing_status);
			} else if (cellData.mIsLaunchPad) {
				txtStat = context.getString(R.string.off_status);
			}
		} else if (cellData.getCellViewState() == CellView.State.DEFAULT_CLOSE_OR_OFF ||
			cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSE_OR_OFF) {
			if (isMainDevice) {
				int openPercent = cellData.getOpenPercent();
				if (openPercent > 0 && openPercent < 100) {
					txtStat = context.getString(R.string.partially_open_status);
				} else {
					txtStat = context.getString(R.string.close_status);
				}
			} else { //connected devices
				// A light with a dim percent of 1 to 99 shows the dimmed-on text even in a closed
				// or off state.
				int lightDimPercent = cellData.getLightDimPercent();
				if (cellData.mDeviceType == CellView.DeviceType.LIGHT
					&& lightDimPercent > 0 && lightDimPercent < 100) {
					txtStat = context.getString(R.string.on_dimmed_to_status, lightDimPercent);
				} else {
					txtStat = context.getString(R.string.off_status);
				}
			}
		} else if (cellData.isOffline()) {
			// Offline is tested only after the state branches, so a cell in one of those states
			// reports that state rather than offline.
			txtStat = context.getString(R.string.offline_status);
		} else if (cellData.getCellViewState() == CellView.State.NO_DEVICE_CONNECTED
			|| cellData.getCellViewState() == CellView.State.DEFAULT) {
			txtStat = context.getString(R.string.no_device_connected_status);
		} else {
			// Any remaining state other than IN_ACTION clears the text; IN_ACTION keeps the
			// caller's text.
			if (cellData.getCellViewState() != CellView.State.IN_ACTION) {
				txtStat = "";
			}
		}
		return txtStat;
	}

	/**
	 * Returns the live list, not a copy; callers see the slots this adapter fills in.
	 */
	public List<RecyclerView.ViewHolder> getDeviceViewHolders()
	{
		return viewHolders;
	}

	public String getIPAddress()
	{
		return ipAddress == null ? "" : ipAddress;
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	/**
	 * The integers returned here are the row kinds that onCreateViewHolder and onBindViewHolder
	 * switch on.
	 */
	@Override
	public int getItemViewType(int position)
	{
		return viewTypes.get(position);
	}

	public String getMACAddress()
	{
		return macAddress == null ? "" : macAddress;
	}

	/**
	 * Finds a device row by the cell's mIndex and searches only up to the activity header. For
	 * example, with row kinds 0, 1, 2, 2, 3, the second connected cell is found at 3, and a cell
	 * not among these rows gives -1.
	 */
	public int getPosition(CellData cellData)
	{
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i)instanceof CellData) {
				CellData data = (CellData)items.get(i);

				if (data.mIndex == cellData.mIndex) {
					return i;
				}
			}
			// device rows come before the activity header
			if (viewTypes.get(i) >= 3) {
				// Row kinds 3 and above begin after the device rows, so the search can stop at the
				// first of them.
				return -1;
			}
		}
		return -1;
	}

	public String getProfileID()
	{
		return profileId == null ? "" : profileId;
	}

	public String getProfileVersion()
	{
		return profileVersion == null ? "" : profileVersion;
	}

	public String getSSID()
	{
		return ssid == null ? "" : ssid;
	}

	public String getSerialNumber()
	{
		return serialNumber == null ? "" : serialNumber;
	}

	/**
	 * Splits the codes on single spaces and returns true at the first token that qualifies. E.BLVL
	 * and E.BCON qualify only with a value of 1 or 2; otherwise break leaves only the switch and
	 * scanning goes on. For example, "E.BLVL E.OPEN" with level 0 is accepted through E.OPEN.
	 */
	public boolean isAGOApprovedEvent(EventLog.EventRecord record)
	{
		String[] eventSplit = record.codes.split(" ");
		for (String event : eventSplit) {
			switch (event) {
				case "E.OPEN":
				case "C.OPEN":
				case "E.CLOSE":
				case "C.CLOSE":
				case "E.OBSTR":
				case "E.OBSTRERR":
					return true;
				case "E.BLVL":
					// The cast unboxes, so the attribute must be present in the record when this
					// token appears.
					int batteryLevelInt =
						(Integer)DeviceAttribute.get(record.attributes,
							DeviceAttribute.BatLvl_I);
					if (batteryLevelInt == 2) {
						return true;
					} else if (batteryLevelInt == 1) {
						return true;
					}
					break;
				case "E.BCON":
					int batteryConditionInt =
						(Integer)DeviceAttribute.get(record.attributes,
							DeviceAttribute.BatCond_I);
					if (batteryConditionInt == 2) {
						return true;
					} else if (batteryConditionInt == 1) {
						return true;
					}
					break;
				case "E.CONNECTED":
				case "E.DISCONNECTED":
					return true;
			}
		}
		return false;
	}

	public boolean isDeviceShowChanged()
	{
		// Compares each device row's saved show state with its current mShow and stops at the
		// activity header, so only device rows are checked.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i)instanceof CellData) {
				if (showStates.get(i) != ((CellData)items.get(i)).mShow) {
					return true;
				}
			}
			if (viewTypes.get(i) == 3) {
				return false;
			}
		}
		return false;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		// The holder's own view type selects the branch; it equals viewTypes at this position
		// because onCreateViewHolder built the holder for that type.
		switch (holder.getItemViewType()) {
			case 0: // main device
				final ViewHolderMainDevice mainDeviceHolder = (ViewHolderMainDevice)holder;
				final CellData mainDeviceCellData = (CellData)items.get(position);
				final CellView dvCV = mainDeviceHolder.getBubbleView();
				// The cell must be set before prepareCell, which reads and changes the bound
				// cell's data.
				dvCV.setCell(mainDeviceCellData);
				prepareCell(dvCV);
				mainDeviceHolder.getDeviceStatus().setText(
					getDeviceStatus(true, mainDeviceCellData, ""));
				String deviceName =
					SiteManager.getInstance().getDeviceName(mainDeviceCellData.getDeviceId());
				final String showDeviceText = context.getString(R.string.show_on, deviceName, site
					.getSiteName());
				final SwitchCompat showMainDevice = mainDeviceHolder.getShowDevice();
				TextView showTextView = mainDeviceHolder.getShowDeviceText();
				showTextView.setText(showDeviceText);
				// The tag carries the cell, so the listener acts on whichever cell the switch is
				// bound to now rather than a captured one.
				showMainDevice.setTag(mainDeviceCellData);
				// The listener is set before setChecked below, so setChecked can fire it on a
				// reused switch. Because cell.mShow already equals the new value then,
				// persistShowState is skipped, but the connected cells are still refreshed and
				// their switches enabled or disabled.
				showMainDevice.setOnCheckedChangeListener(new CompoundButton
					.OnCheckedChangeListener()	{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						CellData cell = (CellData)buttonView.getTag();
						boolean oldShowState = cell.mShow;
						cell.mShow = isChecked;
						refreshConnectedCellViews();
						setConnectedShowTogglesEnabled(isChecked);
						if (oldShowState != cell.mShow) {
							// Update the device's show/hide state in local storage
							persistShowState(cell);
						}
					}
				});
				showMainDevice.setChecked(mainDeviceCellData.mShow);
				// Aux and gate types hide the show switch and its label.
				if (mainDeviceCellData.mDeviceType == CellView.DeviceType.AUX_SWING
					|| mainDeviceCellData.mDeviceType == CellView.DeviceType.AUX_DUAL_SWING
					|| mainDeviceCellData.mDeviceType == CellView.DeviceType.DUAL_SWING_GATE
					|| mainDeviceCellData.mDeviceType == CellView.DeviceType.GATE
					|| mainDeviceCellData.mDeviceType == CellView.DeviceType.SWING_GATE) {
					showMainDevice.setVisibility(View.GONE);
					showTextView.setVisibility(View.GONE);
				}
				// Connected switches that are already bound become enabled only while the main
				// device is shown.
				setConnectedShowTogglesEnabled(mainDeviceCellData.mShow);
				if (mainDeviceCellData.mDeviceType == CellView.DeviceType.DUAL_SWING_GATE
					|| mainDeviceCellData.mDeviceType == CellView.DeviceType.SWING_GATE
					|| mainDeviceCellData.mDeviceType == CellView.DeviceType.GATE) {
					// Device is gate ; show the power level drop down
					final CellData cellData = site.getCellData(deviceSettings.getDeviceId());
					mainDeviceHolder.powerLayout.setVisibility(LinearLayout.VISIBLE);
					ArrayAdapter<CharSequence> adapter = ArrayAdapter
						.createFromResource(context, R.array.power_level_array,
							R.layout.spinner_item);
					adapter.setDropDownViewResource(
						android.R.layout.simple_spinner_dropdown_item);
					mainDeviceHolder.powerSpinner.setAdapter(adapter);
					// Spinner positions 0, 1 and 2 stand for LOW, MED and HIGH in the listener
					// below, and the selection here uses ordinal() - 1. The two match only when
					// those levels sit at ordinals 1, 2 and 3; for example, ordinal 2 selects
					// position 1, MED.
					if (mainDeviceCellData.getSubDeviceProxy().getPowerSettings() != null) {
						mainDeviceHolder.powerSpinner.setSelection(
							mainDeviceCellData.getSubDeviceProxy()
								.getPowerSettings().powerLevel.ordinal() - 1);
					}

					// Attach the spinner listeners after a short delay
					dvCV.postDelayed(new Runnable()	{
						@Override
						public void run()
						{
							// postDelayed runs this block on the UI thread after 100 ms; until
							// then the spinner has no selection or touch listener.
							mainDeviceHolder.powerSpinner.setOnItemSelectedListener(
								new AdapterView.OnItemSelectedListener()	{
									@Override
									public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
									{
										// A selection sets the power level on the cell fetched
										// from the site by device id, not on the bound cell,
										// although both come from the same lookup.
										switch (position) {
											case 0:
												cellData.setPowerLevel(DeviceAttributes.PowerLevel.LOW);
												break;
											case 1:
												cellData.setPowerLevel(DeviceAttributes.PowerLevel.MED);
												break;
											case 2:
												cellData.setPowerLevel(DeviceAttributes.PowerLevel.HIGH);
												break;
										}
									}

									@Override
									public void onNothingSelected(AdapterView<?> parent)
									{

									}
								});
							mainDeviceHolder.powerSpinner.setOnTouchListener(new View.OnTouchListener()	{
								@Override
								public boolean onTouch(View v, MotionEvent event)
								{
									// On touch down, the warning dialog is shown and then the
									// dropdown is opened by performClick. Returning true consumes
									// every touch event, so the spinner's own touch handling does
									// not run.
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										showPowerLevelDialog();
										mainDeviceHolder.powerSpinner.performClick();
									}
									// Consume the touch event
									return true;
								}
							});

						}
					},100);

				}
				// Device rows come first, so the row position is also the holder's index in
				// viewHolders.
				viewHolders.set(position, mainDeviceHolder);
				if (cellInitListener != null) {
					cellInitListener.onCellInitialized(dvCV, true);
				}
				// The warning list is rebuilt and resized each time the main row is bound.
				updateErrorAndWarningText(mainDeviceHolder, mainDeviceCellData);
				break;

			case 1: // device header
				break;

			case 2: // connected device
				final ViewHolderConnectedDevice connectedDeviceHolder =
					(ViewHolderConnectedDevice)holder;
				final CellData connectedDevice = (CellData)items.get(position);
				CellView cv = connectedDeviceHolder.getBubbleView();
				cv.setCell(connectedDevice);
				prepareCell(cv);
				connectedDeviceHolder.getDeviceStatus().setText(
					getDeviceStatus(false, connectedDevice, ""));
				// The slider is disabled when the user cannot operate the main device or when the
				// connected cell reports isUlLockout.
				updateLightSlider(connectedDeviceHolder, connectedDevice);
				SeekBar seekBar = connectedDeviceHolder.getSlider();
				if (!site.isDeviceOperableByUserInThisSite(deviceSettings.getDeviceId()) ||
					connectedDevice.isUlLockout()) {
					seekBar.setEnabled(false);
				} else {
					seekBar.setEnabled(true);
				}

				String showOnSiteText =
					context.getString(R.string.show_on, connectedDevice.getSubDeviceTag(),
						site.getSiteName());

				SwitchCompat showDevice = connectedDeviceHolder.getShowDevice();
				connectedDeviceHolder.getShowDeviceText().setText(showOnSiteText);
				// As with the main switch, the tag gives the listener the bound cell, and
				// setChecked below does not persist anything because mShow already matches.
				showDevice.setTag(connectedDevice);
				showDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()	{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						CellData cell = (CellData)buttonView.getTag();
						boolean oldShowState = cell.mShow;
						cell.mShow = isChecked;
						setMainShowToggleState(isChecked);
						if (oldShowState != cell.mShow) {
							// Update the device's show/hide state in local storage
							persistShowState(cell);
						}
					}
				});
				showDevice.setChecked(connectedDevice.mShow);
				// After the switch state is set, the main switch is enabled or disabled by this
				// device's show state, and this switch follows the main switch's checked state.
				setMainShowToggleEnabled(connectedDevice.mShow, showDevice);

				viewHolders.set(position, connectedDeviceHolder);
				if (cellInitListener != null) {
					cellInitListener.onCellInitialized(cv, false);
				}
				break;

			case 3: // activity header
				break;

			case 4: // activity
				final ViewHolderActivity activityViewHolder = (ViewHolderActivity)holder;
				if (items.get(position)instanceof EventLog.EventRecord) {
					final EventLog.EventRecord item = (EventLog.EventRecord)items.get(position);
					bindActivity(activityViewHolder, item);
				}
				break;

			case 5: // separator
				break;

			case 6: // add receipt
				break;

			case 7: // tech info header
				// The icon toggles ten info rows directly after the header.
				final ViewHolderTechInfoHeader techInfoHeaderHolder = (ViewHolderTechInfoHeader)holder;
				final ImageView icon = techInfoHeaderHolder.getTechInfoIcon();
				icon.setImageResource(R.drawable.ic_expand_grey_20dp);
				icon.setOnClickListener(new View.OnClickListener()	{
					@Override
					public void onClick(View v)
					{
						// The header's current position: activity rows inserted before it move it
						// without binding it again.
						int index = techInfoHeaderHolder.getBindingAdapterPosition();
						// The section counts as expanded when the row after the header is an info
						// row. Removing from index + 10 down to index + 1 keeps the remaining
						// targets in place. For example, with the header at 7, rows 17 down to 8
						// go.
						if (viewTypes.size() > index + 1 && viewTypes.get(index + 1) == 8) {
							for (int i = 10; i > 0; i--) {
								viewTypes.remove(index + i);
								items.remove(index + i);
							}
							icon.setImageResource(R.drawable.ic_expand_grey_20dp);
							notifyItemRangeRemoved(index + 1, 10);
						} else {
							// Refresh tech info on demand
							index++;
							// The ten rows go right after the header. Their order must match the
							// order updateTechnicalInfo writes.
							viewTypes.add(index, 8);
							// Each value comes from a getter, so values not yet set show as the
							// label followed by an empty string.
							items.add(index, context.getString(R.string
								.techinfo_build_number) + getBuildNumber());
							viewTypes.add(++index, 8);
							items.add(index, context.getString(R.string.techinfo_build_date) +
								getBuildDate());
							viewTypes.add(++index, 8);
							items.add(index, context.getString(R.string.techinfo_profile_id) +
								getProfileID());
							viewTypes.add(++index, 8);
							items.add(index, context.getString(R.string.techinfo_profile_version) +
								getProfileVersion());
							viewTypes.add(++index, 8);
							items.add(index, context.getString(R.string.techinfo_serial_number) +
								getSerialNumber());
							viewTypes.add(++index, 8);
							items.add(index, context.getString(R.string.techinfo_device_id) +
								getDeviceID());
							viewTypes.add(++index, 8);
							items.add(index, context.getString(R.string.techinfo_bssid) +
								getBSSID());
							viewTypes.add(++index, 8);
							items.add(index, context.getString(R.string.techinfo_ssid) +
								getSSID());
							viewTypes.add(++index, 8);
							items.add(index, context.getString(R.string.techinfo_ip_address) +
								getIPAddress());
							viewTypes.add(++index, 8);
							items.add(index, context.getString(R.string.techinfo_mac_address) +
								getMACAddress());
							icon.setImageResource(R.drawable.ic_collapse_grey_20dp);
							// After the ten inserts, index is header + 10, so index - 9 is the
							// first new row; with the header at 7, rows 8 to 17 are inserted.
							notifyItemRangeInserted(index - 9, 10);
							if (buildInfoListener != null) {
								// The first argument is false on the first expansion and true
								// afterwards. The second is the position of the first of the ten
								// rows, right after the header. For example, with the header at
								// 7, this is 8.
								buildInfoListener.onRequestBuildInfo(buildInfoRequested,
									index - 9);
								buildInfoRequested = true;
							}
						}
					}
				});
				break;

			case 8: // tech info
				final ViewHolderTechInfo techInfoHolder = (ViewHolderTechInfo)holder;
				TextView label = techInfoHolder.getTechInfoLabel();
				// Rows of type 8 hold the label-plus-value strings built when the header expands
				// or updateTechnicalInfo runs.
				String info = (String)items.get(position);
				label.setText(info);
				break;

			case 9: // REMOVE DEVICE
				final ViewHolderRemoveDevice removeDeviceHolder = (ViewHolderRemoveDevice)holder;
				removeDeviceHolder.getRemoveButton().setOnClickListener(
					new View.OnClickListener()	{

						@Override
						public void onClick(View v)
						{
							// When the device has no name, the first sub-device tag, which belongs
							// to the main device, is shown instead.
							List<String> deviceTags =
								LocalDataStore.getInstance().getSubDeviceTags(deviceSettings.getDeviceProfile());
							String name = deviceSettings.getName();
							if (TextUtils.isEmpty(name)) {
								name = deviceTags.get(0);
							}
							// This only opens the dialog with the device and site names; the
							// dialog fragment handles what follows.
							DeviceViewDialogFragment.
								newInstance(name, site.getSiteName())
								.show(fragmentManager, "Remove device");
						}
					});
				break;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder viewHolder = null;
		// Layouts are inflated with attachToRoot false, as RecyclerView adds the views itself; a
		// view type outside 0 to 9 returns null.
		switch (viewType) {
			case 0: // main device
				final View mainDeviceLayout = inflater.inflate(R.layout.dv_list_item_main_device,
					parent, false);
				viewHolder = new ViewHolderMainDevice(context, mainDeviceLayout);
				break;

			case 1: // device header
				final View deviceHeaderLayout = inflater.inflate(
					R.layout.dv_list_item_device_header, parent, false);
				viewHolder = new ViewHolderDeviceHeader(deviceHeaderLayout);
				break;

			case 2: // connected device
				final View connectedDeviceLayout = inflater.inflate(
					R.layout.dv_list_item_connected_device, parent, false);
				viewHolder = new ViewHolderConnectedDevice(context, connectedDeviceLayout);
				break;

			case 3: // activity header
				final View headerLayout = inflater.inflate(
					R.layout.dv_list_item_activity_header, parent, false);
				viewHolder = new ViewHolderActivityHeader(headerLayout);
				break;

			case 4: // activity
				final View activityLayout = inflater.inflate(
					R.layout.dv_list_item_activity, parent, false);
				viewHolder = new ViewHolderActivity(activityLayout);
				break;

			case 5: // separator
				final View separatorLayout = inflater.inflate(
					R.layout.dv_list_item_separate_space, parent, false);
				viewHolder = new ViewHolderSeparator(separatorLayout);
				break;

			case 6: // add receipt
				final View layout = inflater.inflate(R.layout.dv_list_item_add_receipt, parent,
					false);
				viewHolder = new ViewHolderAddReceipt(layout);
				break;

			case 7: // tech info header
				final View techInfoHeaderLayout = inflater.inflate(
					R.layout.dv_list_item_tech_info_header, parent, false);
				viewHolder = new ViewHolderTechInfoHeader(techInfoHeaderLayout);
				break;

			case 8: // tech info
				final View techInfoLayout = inflater.inflate(
					R.layout.dv_list_item_tech_info, parent, false);
				viewHolder = new ViewHolderTechInfo(techInfoLayout);
				break;

			case 9: // remove device
				final View removeDeviceLayout = inflater.inflate(
					R.layout.dv_list_item_remove_device, parent, false);
				viewHolder = new ViewHolderRemoveDevice(removeDeviceLayout);
				break;
		}
		return viewHolder;
	}

	// CellView.OnTapListener

	@Override
	public void onDoubleTap(CellData cellData)
	{
		// prepareCell registers this adapter on each bound cell; taps are passed on only when a
		// listener was supplied.
		if (tapListener != null) {
			tapListener.onDoubleTap(cellData);
		}
	}

	@Override
	public void onLongPress(CellData cellData)
	{
		if (tapListener != null) {
			tapListener.onLongPress(cellData);
		}
	}

	@Override
	public void onSingleTap(CellData cellData)
	{
		if (tapListener != null) {
			tapListener.onSingleTap(cellData);
		}
	}

	public void saveDeviceItems()
	{
		// Copies the editable rows' trimmed text into deviceSettings and then saves the site
		// configuration.
		if (!editingDeviceInfo) {
			return;
		}

		for (int index = 0; index < items.size(); index++) {
			int viewType = viewTypes.get(index);
			// editable field rows
			if (viewType == 10) {
				// Only rows of type 10 hold EditableField items; rows whose EditText is null are
				// skipped.
				EditableField editableField = (EditableField)items.get(index);
				if (editableField.editText != null) {
					switch (editableField.fieldType) {
						case Name:
							deviceSettings.setName(editableField.editText.getText().toString().trim
								());
							break;
						case Phone:
							deviceSettings.setPhone(editableField.editText.getText().toString().trim
								());
							break;
						case WebPage:
							deviceSettings.setWebPage(editableField.editText.getText().toString().trim
								());
							break;
						case ModelNumber:
							deviceSettings.setModelNumber(editableField.editText.getText().toString().trim
								());
							break;
					}
				}
			}
		}

		SiteConfiguration siteConfiguration = site.getSiteConfiguration();
		// The save runs even when no editable rows exist.
		if (siteConfiguration != null) {
			siteConfigStore.saveSiteConfiguration(siteConfiguration);
		}
	}

	public void setBSSID(String bssid)
	{
		// These setters only store values; the rows show them after updateTechnicalInfo runs or
		// the section expands again.
		this.bssid = bssid;
	}

	public void setBuildDate(String buildDate)
	{
		this.buildDate = buildDate;
	}

	public void setBuildNumber(String buildNumber)
	{
		this.buildNumber = buildNumber;
	}

	public void setDeviceID(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public void setIPAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setMACAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public void setProfileID(String profileId)
	{
		this.profileId = profileId;
	}

	public void setProfileVersion(String profileVersion)
	{
		this.profileVersion = profileVersion;
	}

	public void setSSID(String ssid)
	{
		this.ssid = ssid;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}


	public void setSite(Site site)
	{
		// Only the reference changes; rows built from the previous site stay until getData runs
		// again and the RecyclerView is notified.
		this.site = site;
	}


	public void showPowerLevelDialog()
	{
		// Shows a warning with only an OK button that dismisses it; the power level itself is
		// changed only by the spinner selection.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
			(Context.LAYOUT_INFLATER_SERVICE);
		View warningView = inflater.inflate(R.layout.dialog_power_level, null);
		TextView warning = warningView.findViewById(R.id.tv_caution);
		String txt = context.getString(R.string.power_level_warning);
		SpannableStringBuilder ssb = new SpannableStringBuilder(txt);
		// Enlarges the first "CAUTION" to 1.1 times; the warning string must contain it, since
		// indexOf returns -1 otherwise and setSpan rejects a negative start.
		ssb.setSpan(new RelativeSizeSpan(1.1f), txt.indexOf("CAUTION"), txt.indexOf
			("CAUTION") + "CAUTION".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		warning.setText(ssb);
		builder.setView(warningView);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()	{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void updateDeviceIcon(CellData cellData)
	{
		// The row is found with indexOf on items, which uses equals; if the cell is not in the
		// list nothing is updated or rebound.
		int index = items.indexOf(cellData);
		if (index >= 0) {
			ImageAssets.getInstance().updateDeviceIcon(cellData);
			notifyItemChanged(index);
		}
	}

	public void updateErrorAndWarningText(ViewHolderMainDevice mainDeviceHolder,
										  CellData mainDeviceCellData)
	{
		ListView errorList = mainDeviceHolder.getErrorAndWarningList();
		ViewHolderMainDevice.ErrorAndWarningListAdapter listAdapter =
			(ViewHolderMainDevice.ErrorAndWarningListAdapter)errorList.getAdapter();
		// The adapter is notified before the height is computed, because setListViewHeight reads
		// the new message count and measures each row.
		listAdapter.getData(mainDeviceCellData);
		listAdapter.notifyDataSetChanged();
		mainDeviceHolder.setListViewHeight();
	}

	public void updateEventReports(List<EventLog.EventRecord> eventRecords)
	{
		// A null or empty list is ignored, so the current event rows stay; this call cannot clear
		// them.
		if (eventRecords == null || eventRecords.size() <= 0) {
			return;
		}
		// Only when the activity section is shown
		if (!viewTypes.contains(3)) {
			// Type 3 exists only when getData found the main cell, so the lookup below then
			// returns a cell.
			return;
		}

		// All three gate types are filtered here, as in the constructor.
		final CellData mainDeviceCellData = site.getCellData(deviceSettings.getDeviceId());
		if (mainDeviceCellData.mDeviceType == CellView.DeviceType.DUAL_SWING_GATE
			|| mainDeviceCellData.mDeviceType == CellView.DeviceType.SWING_GATE
			|| mainDeviceCellData.mDeviceType == CellView.DeviceType.GATE) {
			List<EventLog.EventRecord> agoApprovedEventReports = new ArrayList<>();
			for (int i = 0; i < eventRecords.size(); i++) {
				if (isAGOApprovedEvent(eventRecords.get(i))) {
					agoApprovedEventReports.add(eventRecords.get(i));
				}
			}

			eventRecords = agoApprovedEventReports;
		}

		// Matches the row count to the new list: surplus rows are removed, rows that still exist
		// are overwritten, and extra ones are inserted. For example, 5 old and 3 new events remove
		// 2 rows at eventStartIndex + 3, then change 3. With 2 old and 4 new, 2 rows change and 2
		// are inserted at eventStartIndex + 2.
		int existingSize = eventCount;
		this.eventReports = eventRecords;
		eventCount = eventRecords.size();
		if (existingSize > eventCount) { // remove the rows of events that left the list
			for (int i = eventCount; i < existingSize; i++) {
				// The same index is removed each time because every removal shifts the later rows
				// up by one.
				viewTypes.remove(eventStartIndex + eventCount);
				items.remove(eventStartIndex + eventCount);
			}
			notifyItemRangeRemoved(eventStartIndex + eventCount,
				existingSize - eventCount);
			existingSize = eventCount;
		}
		if (eventRecords.size() == 0) {
			// Gate filtering can leave no events; the surplus rows have already been removed at
			// this point.
			return;
		}
		int i = 0;
		if (existingSize > 0) {
			for (EventLog.EventRecord record : eventRecords) {
				if (i < existingSize) {
					viewTypes.set(eventStartIndex + i, 4);
					items.set(eventStartIndex + i, record);
				} else {
					viewTypes.add(eventStartIndex + i, 4);
					items.add(eventStartIndex + i, record);
				}
				++i;
			}
			notifyItemRangeChanged(eventStartIndex, existingSize);
			if (existingSize < eventCount) {
				notifyItemRangeInserted(eventStartIndex + existingSize, eventCount
					- existingSize);
			}
		} else { // new list
			// With no old rows, every record is inserted after the activity header.
			for (EventLog.EventRecord record : eventReports) {
				viewTypes.add(eventStartIndex + i, 4);
				items.add(eventStartIndex + i, record);
				++i;
			}
			notifyItemRangeInserted(eventStartIndex, eventCount);
		}
	}

	public void updateLightSlider(ViewHolderConnectedDevice connectedDeviceHolder,
								  CellData connectedDevice)
	{
		SeekBar slider = connectedDeviceHolder.getSlider();
		// Launchpad dimmer always shows 100 or 0
		if (connectedDevice.mIsLaunchPad) {
			slider.setProgress(connectedDevice.isOpenOrOn() ? 100 : 0);
		} else {
			// Other devices show their dim percent directly.
			slider.setProgress(connectedDevice.getLightDimPercent());
		}
	}

	public void updateTechnicalInfo()
	{
		// Scans backwards for the last info row, which is the tenth of the block, so the block
		// starts nine rows earlier. For example, with the header at 7, index is 17 and the first
		// row is 8. When the section is collapsed nothing changes, and the values appear at the
		// next expansion.
		int index = -1;
		for (int i = viewTypes.size(); --i >= 0; ) {
			if (viewTypes.get(i) == 8) {
				index = i;
				break;
			}
		}
		if (index > -1) {
			int startIndex = index - 9;
			items.set(startIndex, context.getString(R.string.techinfo_build_number)
				+ getBuildNumber());
			items.set(++startIndex, context.getString(R.string.techinfo_build_date)
				+ getBuildDate());
			items.set(++startIndex, context.getString(R.string.techinfo_profile_id)
				+ getProfileID());
			items.set(++startIndex, context.getString(R.string.techinfo_profile_version) +
				getProfileVersion());
			items.set(++startIndex, context.getString(R.string.techinfo_serial_number) +
				getSerialNumber());
			items.set(++startIndex, context.getString(R.string.techinfo_device_id)
				+ getDeviceID());
			items.set(++startIndex, context.getString(R.string.techinfo_bssid) +
				getBSSID());
			items.set(++startIndex, context.getString(R.string.techinfo_ssid) +
				getSSID());
			items.set(++startIndex, context.getString(R.string.techinfo_ip_address) +
				getIPAddress());
			items.set(++startIndex, context.getString(R.string.techinfo_mac_address) +
				getMACAddress());
			notifyItemRangeChanged(index - 9, 10);
		}
	}

	/**
	 * Updates visual state of the cell view linked to the device with
	 * <code>deviceId</code> to reflect a state changed shown in cellData
	 *
	 * @param deviceId id of the device whose cell views are refreshed
	 */
	public void updateVisualState(String deviceId)
	{
		// Only bound device holders are checked. Every bound cell whose device id matches,
		// ignoring case, is redrawn, so one call can update several cells.
		if (TextUtils.isEmpty(deviceId))
			return;
		CellView cv;
		for (RecyclerView.ViewHolder viewHolder : viewHolders) {
			cv = null;
			if (viewHolder instanceof ViewHolderMainDevice) {
				ViewHolderMainDevice viewHolderMainDevice =
					(ViewHolderMainDevice)viewHolder;
				cv = viewHolderMainDevice.getBubbleView();
			} else if (viewHolder instanceof ViewHolderConnectedDevice) {
				ViewHolderConnectedDevice viewHolderConnectedDevice =
					(ViewHolderConnectedDevice)viewHolder;
				cv = viewHolderConnectedDevice.getBubbleView();
			}

			if (cv != null) {
				CellData cellData = cv.getCellData();
				if (cellData != null) {
					if (deviceId.equalsIgnoreCase(cellData.getDeviceId()))
						cv.updateVisualState();
				}
			}
		}
	}

}
