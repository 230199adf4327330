/*
 * Builds one list row View per device row of a site in advance, pairing a door or gate cell with a
 * light or auxiliary cell. It keeps the row data and the views in two lists indexed by the same
 * position, so getView just returns the stored view. Last-operate times come from the event log:
 * refreshLastOperate requests events, and the observer picks the dates and rebinds the matching
 * row on the UI thread. The observer only receives events between onResume, which registers it and
 * starts a once-a-minute refresh, and onPause, which removes both. State changes from outside
 * arrive through updateBubbleViews and updateVisualState.
 */
package com.calnelio.gtoaccess.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import bridge.sdk.core.config.DeviceSettings;
import bridge.sdk.core.data.DeviceAttributes;
import bridge.sdk.core.data.EventLog;
import bridge.sdk.core.data.EventObserver;
import bridge.sdk.core.data.LocalDataStore;

import com.calnelio.gtoaccess.R;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.MaintNotifyDialogFragment;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.fragment.SiteViewFragment.SelectAction;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.calnelio.gtoaccess.view.BubbleView;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.CellView.DeviceType;
import com.calnelio.gtoaccess.view.CellView.OnTapListener;
import com.calnelio.gtoaccess.view.SiteViewGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the ListAdapter itself, as the tap listener for every bubble and as the touch listener
 * for row parts, so it can pass touches on to the fragment's swipe-dismiss listener.
 */
public class DeviceListAdapter implements ListAdapter,
                                          OnTapListener,
                                          OnTouchListener {

  /**
   * One row's pair of cells, and either slot may be null; lightData takes LIGHT, AUX_SWING and
   * AUX_DUAL_SWING cells, while gdoData takes any other shown type.
   */
  public class CellDataWrapper {
    public CellData gdoData;
    public CellData lightData;
  }

  /**
   * Child views of a row, looked up once by bindRow and then cached in the row's tag.
   */
  private class RowViews {
    BubbleView gdoBubble;
    BubbleView lightBubble;
    TextView gdoTimeText;
    TextView lightTimeText;
    TextView nameText;
    LinearLayout gdoLayout;
    LinearLayout lightLayout;
  }

  /**
   * Number of event records asked for per device in each refreshLastOperate request.
   */
  public static final int MAXIMUM_EVENT_REPORTS = 20;

  /**
   * Read only while init builds rows, as one of the conditions for showing the maintenance icon.
   */
  public static boolean mShowMaintenance = true;

  Activity activity;

  private CountDownTimer countDownTimer = null;

  private EventLog eventLog;
  /**
   * The same formatter both stores and parses the door's last-operate date in shared preferences,
   * so a stored value round-trips through one pattern.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

  /**
   * Every bubble bound to a cell during init; updates search it by device id.
   */
  private final List<BubbleView> bubbleViews = new ArrayList<BubbleView>();

  private SiteViewFragment fragment;
  /**
   * Row data, parallel to mViews: index i of each list describes the same row.
   */
  List<CellDataWrapper> cellDataWrappers = new ArrayList<CellDataWrapper>();
  LayoutInflater inflater;
  public List<View> mViews = new ArrayList<View>();

  private EventObserver lastOperateListener = new EventObserver() {
    @Override
    public void onEventsReceived (String siteId, final String deviceId, List<EventLog.EventRecord> eventRecords) {
      Date gdoDate = null;
      Date lightDate = null;

      // Walks the records in the order given and keeps, per kind, the first record whose
      // space-separated codes contain the matching token; GDO and DSwing records share the door
      // date. For example, codes "E.OPEN X" on a GDO record set gdoDate, and every later GDO or
      // DSwing record is skipped.
      outerloop:
      for (final EventLog.EventRecord record : eventRecords) {
        Date recordDate = record.timestamp;
        String kind = record.source;
        String message = record.codes;
        String parts[] = message.split(" ");

        if ("GDO".equals(kind)) {
          if (gdoDate != null) {
            continue;
          }

          for (String part : parts) {
            if (part.equals("E.OPEN")
                || part.equals("E.CLOSE")) {
              gdoDate = recordDate;
              continue outerloop;
            }
          }
        } else if ("DSwing".equals(kind)) {
          if (gdoDate != null) {
            continue;
          }

          for (String part : parts) {
            if (part.equals("E.OPEN")
                || part.equals("E.CLOSE")) {
              gdoDate = recordDate;
              continue outerloop;
            }
          }
        } else if ("Light".equals(kind)) {
          if (lightDate != null) {
            continue;
          }

          for (String part : parts) {
            if (part.equals("E.ON")
                || part.equals("E.OFF")) {
              lightDate = recordDate;
              continue outerloop;
            }
          }
        }

        // Only records that take none of the continue statements above reach this check; it ends
        // the scan once both dates are known.
        if (gdoDate != null && lightDate != null) {
          break outerloop;
        }
      }

      // A door date found in the log is saved under the key deviceId + "_lastOperate". When the
      // log has none, the saved value is used instead, so the door time survives an event list
      // with no open/close records. Light dates are not stored.
      if (gdoDate != null) {
        SharedPreferences prefs = GtoApplication.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(deviceId + "_lastOperate", dateFormat.format(gdoDate));
        editor.apply();
      } else  {
        //Grab date from shared preferences if nothing in log
        SharedPreferences prefs = GtoApplication.getSharedPreferences();
        String lastDate  = prefs.getString(deviceId + "_lastOperate", null);
        if (lastDate != null) {
          try {
            gdoDate = dateFormat.parse(lastDate);
          } catch (ParseException e) {
            e.printStackTrace();
          }
        }
      }

      // Posted to the UI thread because it rebinds row views; nothing is posted when neither date
      // is known.
      if (gdoDate != null || lightDate != null) {
        final Date gdoOperateDate = gdoDate;
        final Date lightOperateDate = lightDate;
        runOnUi("updateTimes", new Runnable() {
          public void run() {
            applyOperateTimes(deviceId, gdoOperateDate, lightOperateDate);
          }
        });
      }
    }
  };

  Resources resources;
  Site site;

  /**
   * Takes the fragment's site once, and init builds all rows at construction time.
   */
  public DeviceListAdapter(Activity act, SiteViewFragment frag) {
    super();
    activity = act;
    resources = activity.getResources();
    inflater = LayoutInflater.from(activity);
    fragment = frag;
    site = fragment.mSite;
    eventLog = LocalDataStore.getEventLog();
    init();
  }

  public boolean areAllItemsEnabled() {
    return true;
  }

  /**
   * Turns a millisecond timestamp into a short age label built from localized unit initials, and 0
   * gives an empty string. Months count as 30 days and years as 365. So 45 days gives "1" + month
   * initial + " 15" + day initial, 400 days gives ">1" + year initial, and 3 h 20 min gives "3" +
   * hour initial + " 20" + minute initial.
   */
  private String formatElapsed(long then) {

    if (then == 0) {
      return "";
    }

    long now = new Date().getTime();

    long delta = now - then;

    long days = delta / DateUtils.DAY_IN_MILLIS;
    long hours = (delta % DateUtils.DAY_IN_MILLIS) / DateUtils.HOUR_IN_MILLIS;
    long minutes = (delta % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS;

    if (days >= 365) {
      return ">" + (days / 365) + activity.getString(R.string.year_initial);
    }

    long months = days / 30;
    if (months >= 1) {
      return months + activity.getString(R.string.month_initial) + " " + (days % 30)
          + activity.getString(R.string.day_initial);
    }

    if (days > 0) {
      return days + activity.getString(R.string.day_initial);
    }
    if (hours > 0) {
      return hours + activity.getString(R.string.hour_initial) + " " + minutes
          + activity.getString(R.string.minute_initial);
    }

    return minutes + activity.getString(R.string.minute_initial);
  }

  /**
   * Returns the first bubble whose cell matches both ids, ignoring case; returns null for an empty
   * argument or when nothing matches.
   */
  private BubbleView findBubbleView(String deviceId, String subDeviceTag) {

    if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(subDeviceTag)) {
      return null;
    }

    synchronized (bubbleViews) {
      for (BubbleView bubble : bubbleViews) {
        if (deviceId.equalsIgnoreCase(bubble.getCellData().getDeviceId())
            && subDeviceTag.equalsIgnoreCase(bubble.getCellData().getSubDeviceTag())) {
          return bubble;
        }
      }
    }

    return null;
  }

  /**
   * Looks up the device settings for the row through its door cell, or through its light cell when
   * the row has no door cell.
   */
  private DeviceSettings homeDeviceAt(int position) {
    CellDataWrapper data = cellDataWrappers.get(position);
    CellData cellData = data.gdoData;
    if (cellData == null) {
      cellData = data.lightData;
    }
    return site.getHomeDevice(cellData.getDeviceId());
  }

  /**
   * Does nothing without a logged-in email, and looks only at door and gate cells. When aggressive
   * is set or a cell has no date yet, it asks the event log for events, and the answer arrives in
   * lastOperateListener. Otherwise it only rebinds the row so the elapsed text moves forward.
   */
  private void refreshLastOperate(boolean aggressive) {
    if (GtoApplication.getLoggedInEmail() == null) {
      return;
    }

    for (CellData data : site.getCellDataList()) {
      if (!DeviceManager.isGdo(data.mDeviceType) &&
          !DeviceManager.isGate(data.mDeviceType)) {
        continue;
      }

      if (aggressive || data.lastOperateDate == null) {
        eventLog.requestEvents(site.getSiteId(), data.getDeviceId(), MAXIMUM_EVENT_REPORTS);
      } else {
        applyOperateTimes(data.getDeviceId(), null, null);
      }
    }
  }

  /**
   * Drops the work when the activity is null or finishing, so views of a closing screen are not
   * touched.
   */
  private void runOnUi(String tag, Runnable r) {
    if (activity == null || activity.isFinishing()) {
      return;
    }

    activity.runOnUiThread(r);
  }

  /**
   * Fills a row's views from its wrapper. The name comes from the door cell, or from the light
   * cell when there is no door cell, and a null slot hides its layout.
   */
  private void bindRow(View row, CellDataWrapper rowData) {
    RowViews views;

    boolean hasGdo = false;

    if (row.getTag() == null) {
      views = new RowViews();

      views.nameText = row.findViewById(R.id.txt_device_name_operate);

      views.gdoBubble = row.findViewById(R.id.bv_gdo_device);
      views.lightBubble = row.findViewById(R.id.bv_light_device);

      views.gdoTimeText = row.findViewById(R.id.txt_gdo_time);
      views.lightTimeText = row.findViewById(R.id.txt_light_time);

      views.gdoLayout = row.findViewById(R.id.layout_gdo);
      views.lightLayout = row.findViewById(R.id.layout_light);

      row.setTag(views);
    } else {
      views = (RowViews) row.getTag();
    }

    if (rowData.gdoData == null) {
      views.gdoLayout.setVisibility(View.GONE);
    } else {
      hasGdo = true;
      views.nameText.setText(rowData.gdoData.mText);
      views.gdoBubble.setCell(rowData.gdoData);
      views.gdoLayout.setVisibility(View.VISIBLE);
      // An offline door shows the offline label instead of its age.
      if (rowData.gdoData.isOffline()) {
        views.gdoTimeText.setText(resources.getString(R.string.offline_status));
      } else {
        if (rowData.gdoData.lastOperateDate != null) {
          views.gdoTimeText.setText(formatElapsed(rowData.gdoData.lastOperateDate.getTime()));
        } else {
          views.gdoTimeText.setText("");
        }
      }
    }

    if (rowData.lightData == null) {
      views.lightLayout.setVisibility(View.GONE);
    } else {
      if (!hasGdo) {
        views.nameText.setText(rowData.lightData.mText);
      }

      views.lightBubble.setCell(rowData.lightData);
      views.lightLayout.setVisibility(View.VISIBLE);
      // The light slot shows the offline label only when a date exists, and AUX_SWING and
      // AUX_DUAL_SWING cells show an empty time text instead. With no date, a plain light keeps
      // whatever text the view already had.
      if (rowData.lightData.lastOperateDate != null) {
        if (rowData.lightData.isOffline()) {
          if (rowData.lightData.mDeviceType == DeviceType.AUX_SWING
              || rowData.lightData.mDeviceType == DeviceType.AUX_DUAL_SWING) {
            views.lightTimeText.setText("");
          } else {
            views.lightTimeText.setText(resources.getString(R.string.offline_status));
          }
        } else {
          views.lightTimeText.setText(formatElapsed(rowData.lightData.lastOperateDate.getTime()));
        }
      } else {
        if (rowData.lightData.mDeviceType == DeviceType.AUX_SWING
            || rowData.lightData.mDeviceType == DeviceType.AUX_DUAL_SWING) {
          views.lightTimeText.setText("");
        }
      }
    }
  }

  /**
   * Maint opens the maintenance dialog here; every other action goes to the fragment together with
   * the row position.
   */
  private void setSelectListener(View v,
                                 final int position,
                                 final SiteViewFragment.SelectAction action) {
    v.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (action == SelectAction.Maint) {
          showMaintDialog(position);
        } else {
          fragment.onDeviceListSelected(position, action);
        }
      }
    });
  }

  private void showMaintDialog(int position) {
    MaintNotifyDialogFragment notifyDialog = MaintNotifyDialogFragment.newInstance();
    notifyDialog.setHomeDevice(site, homeDeviceAt(position));
    notifyDialog.show(fragment.getFragmentManager(), "tag_maint_dialog_fragment");
  }

  /**
   * Finds the first row whose primary cell (the door cell, else the light cell) has this device
   * id, compared case-sensitively. It stores only the non-null dates and rebinds that row, so
   * passing two nulls just redraws the elapsed text.
   */
  private void applyOperateTimes(String deviceId, Date gdoDate, Date lightDate) {
    for (int i = 0; i < cellDataWrappers.size(); i++) {
      CellDataWrapper data = cellDataWrappers.get(i);
      CellData cellData = data.gdoData;
      if (cellData == null) {
        cellData = data.lightData;
      }

      if (cellData == null) {
        continue;
      }

      if (cellData.getDeviceId().equals(deviceId)) {
        if (data.gdoData != null && gdoDate != null) {
          data.gdoData.lastOperateDate = gdoDate;
        }
        if (data.lightData != null && lightDate != null) {
          data.lightData.lastOperateDate = lightDate;
        }

        bindRow(mViews.get(i), data);
        break;
      }
    }
  }

  /**
   * Finds the row the same way as applyOperateTimes but only rebinds it, leaving the dates alone.
   */
  private void refreshRowFor(String deviceId) {
    for (int i = 0; i < cellDataWrappers.size(); i++) {
      CellDataWrapper data = cellDataWrappers.get(i);
      CellData cellData = data.gdoData;
      if (cellData == null) {
        cellData = data.lightData;
      }

      if (cellData == null) {
        continue;
      }

      if (cellData.getDeviceId().equals(deviceId)) {
        bindRow(mViews.get(i), data);
        break;
      }
    }
  }

  public int getCount() {
    return cellDataWrappers.size();
  }

  public Object getItem(int position) {
    if (position < 0 || position >= cellDataWrappers.size()) {
      return null;
    }

    return cellDataWrappers.get(position);
  }

  public List<CellDataWrapper> getItems() {
    return cellDataWrappers;
  }

  public long getItemId(int position) {
    return 0;
  }

  public int getItemViewType(int position) {
    return 0;
  }

  /**
   * Returns the view that init built for this position and ignores convertView, so each row keeps
   * its own view instance.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    return mViews.get(position);
  }

  public int getViewTypeCount() {
    return cellDataWrappers.size();
  }

  public boolean hasStableIds() {
    return false;
  }

  /**
   * Rebuilds all rows from the site's cell list. A site with no cells yields a single empty-list
   * view with an empty wrapper, so getCount returns 1 and isEmpty returns false.
   */
  public void init() {
    cellDataWrappers.clear();
    mViews.clear();
    bubbleViews.clear();

    CellDataWrapper data = new CellDataWrapper();
    List<CellData> cellDataList = site.getCellDataList();

    if (cellDataList.size() == 0) {
      View v = inflater.inflate(R.layout.dv_empty_device_list, null);
      mViews.add(v);
      cellDataWrappers.add(data);
      return;
    }

    // Shown cells fill the current wrapper. A cell with mLinked set does not close the row, so the
    // next cell joins the same wrapper. A row is emitted at each cell whose mLinked is null, and a
    // new wrapper starts after it.
    for (CellData cell : cellDataList) {
      if (cell.mShow) {
        // a gdo may also have a light
        if (cell.mDeviceType == DeviceType.LIGHT
            || cell.mDeviceType == DeviceType.AUX_DUAL_SWING
            || cell.mDeviceType == DeviceType.AUX_SWING) {
          data.lightData = cell;
        } else {
          data.gdoData = cell;
        }
      }

      if (cell.mLinked != null) {
        continue;
      }

      cellDataWrappers.add(data);

      View v = inflater.inflate(R.layout.dv_list_item_device_operate, null);
      if (v == null) {
        continue;
      }

      View lblFavorite = v.findViewById(R.id.lbl_favorite);
      if (FavoriteUtil.isFavoriteDevice(site.getSiteId(), cell.getDeviceId())) {
        ImageView star = (ImageView) lblFavorite;
        star.setImageResource(R.drawable.ic_action_star);
      }

      mViews.add(v);

      ImageView info = v.findViewById(R.id.img_info);
      // Each listener captures the index of the view just added, which is the row position that
      // the fragment and showMaintDialog use.
      setSelectListener(info, mViews.size() - 1, SelectAction.Info);

      ImageView maint = v.findViewById(R.id.img_maint);
      setSelectListener(maint, mViews.size() - 1, SelectAction.Maint);

      LinearLayout gdoLayout = v.findViewById(R.id.layout_gdo);
      setSelectListener(gdoLayout, mViews.size() - 1, SelectAction.Gdo);

      LinearLayout lightLayout = v.findViewById(R.id.layout_light);
      setSelectListener(lightLayout, mViews.size() - 1, SelectAction.Light);

      DeviceSettings homeDevice = site.getHomeDevice(cell.getDeviceId());
      boolean isOwner = false;
      // Ownership compares the logged-in user id with the site owner id, ignoring case; without a
      // site configuration the user is not treated as owner.
      if (site.getSiteConfiguration() != null) {
        isOwner =
          (GtoApplication.getLoggedInUserId().equalsIgnoreCase(site.getSiteConfiguration().getOwnerId()));
      }
      // The maintenance icon is shown only when every one of these conditions holds.
      if (GtoApplication.SHOW_INSTALLER_INFO &&
          homeDevice!=null &&
          homeDevice.hasInstallerInfo() &&
          homeDevice.isMaintenanceEnabled() &&
          isOwner && mShowMaintenance) {
        maint.setVisibility(View.VISIBLE);
      } else {
        maint.setVisibility(View.GONE);
      }

      // Bubbles use their own gesture detection instead of clicks and report taps to this adapter.
      // The row parts forward touches so the swipe-dismiss listener sees them.
      if (data.gdoData != null) {
        BubbleView gdoBvCell = v.findViewById(R.id.bv_gdo_device);
        gdoBvCell.setCell(data.gdoData);
        gdoBvCell.setUseGestureDetector(true);
        gdoBvCell.setClickable(false);
        gdoBvCell.setOnTapListener(this);
        gdoBvCell.setOnTouchListener(this);

        v.findViewById(R.id.layout_gdo).setOnTouchListener(this);
        v.findViewById(R.id.layout_light).setOnTouchListener(this);
        v.findViewById(R.id.rl_content).setOnTouchListener(this);
        v.findViewById(R.id.txt_gdo_time).setOnTouchListener(this);
        v.findViewById(R.id.txt_light_time).setOnTouchListener(this);

        bubbleViews.add(gdoBvCell);
      }

      if (data.lightData != null) {
        BubbleView lightBvCell = v.findViewById(R.id.bv_light_device);
        lightBvCell.setCell(data.lightData);
        lightBvCell.setUseGestureDetector(true);
        lightBvCell.setClickable(false);
        lightBvCell.setOnTapListener(this);
        lightBvCell.setOnTouchListener(this);

        v.findViewById(R.id.layout_gdo).setOnTouchListener(this);
        v.findViewById(R.id.layout_light).setOnTouchListener(this);
        v.findViewById(R.id.rl_content).setOnTouchListener(this);
        v.findViewById(R.id.txt_gdo_time).setOnTouchListener(this);
        v.findViewById(R.id.txt_light_time).setOnTouchListener(this);

        // Auxiliary swing cells keep their bubble laid out but invisible, so the row keeps its
        // spacing.
        if (data.lightData.mDeviceType == DeviceType.AUX_SWING
            || data.lightData.mDeviceType == DeviceType.AUX_DUAL_SWING) {
          lightBvCell.setVisibility(View.INVISIBLE);
        } else {
          lightBvCell.setVisibility(View.VISIBLE);
        }

        bubbleViews.add(lightBvCell);
      }

      bindRow(v, data);
      data = new CellDataWrapper();
    }
  }

  public boolean isEmpty() {
    return cellDataWrappers.size() == 0;
  }

  public boolean isEnabled(int position) {
    return true;
  }

  @Override
  public void onDoubleTap(CellData cell) {

  }

  @Override
  public void onLongPress(CellData cell) {

  }

  /**
   * Removes the event observer and cancels the minute ticker started in onResume.
   */
  public void onPause() {
    eventLog.removeListener(lastOperateListener);
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
  }

  /**
   * Registers the event observer and starts a ticker that rebinds the rows every minute while it
   * runs. It also schedules one refresh a second later.
   */
  public void onResume() {
    eventLog.addListener(lastOperateListener);

    countDownTimer = new CountDownTimer(Long.MAX_VALUE, DateUtils.MINUTE_IN_MILLIS) {
      public void onTick(long millisUntilFinished) {
        refreshLastOperate(false);
      }

      public void onFinish() {

      }
    };
    countDownTimer.start();

    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
        refreshLastOperate(false);
      }
    }, 1000);
  }

  /**
   * A single tap on a bubble goes to the fragment's onDoubleTap.
   */
  @Override
  public void onSingleTap(CellData cell) {
    fragment.onDoubleTap(cell);
  }

  /**
   * Returns false so the touched view still handles the event after the swipe-dismiss listener has
   * seen it.
   */
  @Override
  public boolean onTouch(View v, MotionEvent evt) {
    fragment.mSwipeDismissListViewTouchListener.onTouch(v,evt);
    return false;
  }

  /**
   * Observers are not kept, so row changes show up by rebinding the stored views directly, not by
   * notifying the list.
   */
  public void registerDataSetObserver(DataSetObserver observer) {
  }

  public void unregisterDataSetObserver(DataSetObserver observer) {
  }

  /**
   * Clears the bubble's pending state timeout, applies the updates to its cell, and redraws the
   * bubble and its row. Five seconds later it requests event logs for all door and gate cells to
   * pick up the new operate time.
   */
  public void updateBubbleViews(String deviceId,
                                String subDeviceTag,
                                List<DeviceAttributes.DeviceState> updates) {
    BubbleView bubbleView = findBubbleView(deviceId, subDeviceTag);
    if (bubbleView == null) return;

    bubbleView.removeTimeoutForDeviceState();

    bubbleView.getCellData().applyDeviceStateUpdate(updates);
    SiteViewGroup.updateCellView(bubbleView, site);

    refreshRowFor(deviceId);

    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
        refreshLastOperate(true);
      }
    }, 5000);
  }

  /**
   * Redraws every bubble of this device, matched ignoring case, then rebinds the device's row.
   */
  public void updateVisualState(String deviceId) {

    if (TextUtils.isEmpty(deviceId)) {
      return;
    }

    for (BubbleView bubble : bubbleViews) {
      CellData cell = bubble.getCellData();
      if (cell != null && deviceId.equalsIgnoreCase(cell.getDeviceId())) {
        bubble.updateVisualState();
      }
    }

    refreshRowFor(deviceId);
  }
}
