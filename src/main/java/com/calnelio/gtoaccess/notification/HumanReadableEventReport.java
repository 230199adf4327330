/*
 * Turns an EventLog record into display strings: time, source, initiator, a possessive device
 * label and a description of what happened. getHumanReadableEventReport is the entry point. It
 * sends records with protocol "ACP" and version "1.0" to buildEventReport, which maps the source,
 * the user id and each space-separated event code to localized resource strings. All other records
 * get the raw source, attributes and codes instead. Both paths share formatEventTime, and each
 * fills the public fields of a new instance.
 */
package com.calnelio.gtoaccess.notification;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import bridge.sdk.core.config.Initiator;
import bridge.sdk.core.config.SiteItem;
import bridge.sdk.core.data.DeviceAttributes.DeviceAttribute;
import bridge.sdk.core.data.EventLog;

import com.calnelio.gtoaccess.R;
import com.calnelio.gtoaccess.model.Site;

import java.util.Date;

public class HumanReadableEventReport {
    public String eventTime;
    public String eventSource;
    public String initiator;
    /**
     * Filled only by buildEventReport. It has a trailing space so it can sit directly before
     * another phrase, and it is empty when the device is not found.
     */
    public String devicePossessive;
    public String whatHappened;

    /**
     * Today's events show only the locale's time format. Older events show the time, a line break
     * and then the locale's date format, so display text for past events spans two lines.
     */
    private static String formatEventTime(Context context, Date timestamp) {
        String time;

        long millis = timestamp.getTime();
        if (DateUtils.isToday(millis)) {
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
            time = timeFormat.format(millis);
        }
        else {
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
            String timeString = timeFormat.format(millis);

            java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
            String dateString = dateFormat.format(millis);

            time = timeString + "\n" + dateString;
        }

        return time;
    }

    private static HumanReadableEventReport buildEventReport(Context context, Site site, EventLog.EventRecord eventRecord) {
        HumanReadableEventReport eventReport = new HumanReadableEventReport();
        // These two flags are read only by the E.OFF case, to decide whether the initiator is
        // named.
        boolean lightSource = false;
        boolean remoteControl = false;

        // Event Source.
        eventReport.eventSource = "";
        // A source matching none of these values leaves eventSource as the empty string set above.
        // "DSwing" and "vImpulse" both map to the gate label.
        if (eventRecord.source == null) {
            eventReport.eventSource = context.getString(R.string.event_source_unknown);
        }
        else if (eventRecord.source.equals("Light")) {
            eventReport.eventSource = context.getString(R.string.event_source_light);
            lightSource = true;
        }
        else if (eventRecord.source.equals("GDO")) {
            eventReport.eventSource = context.getString(R.string.event_source_gdo);
        }
        else if (eventRecord.source.equals("DSwing")) {
            eventReport.eventSource = context.getString(R.string.event_source_gate);
        }
        else if (eventRecord.source.equals("Aux")) {
            eventReport.eventSource = context.getString(R.string.event_source_aux_outlet);
        }
        else if (eventRecord.source.equals("vImpulse")) {
            eventReport.eventSource = context.getString(R.string.event_source_gate);
        }

        // Initiator.
        eventReport.initiator = context.getString(R.string.event_initiator_unknown);
        // When no User-kind initiator is found, the raw user id is compared against the literals
        // "button" and "remote". Any other id keeps the unknown-initiator text.
        Initiator initiator = Initiator.find(eventRecord.userId, Initiator.Kind.User);
        if (initiator == null) {
            if (eventRecord.userId.equals("button")) {
                eventReport.initiator = context.getString(R.string.event_initiator_button);
            }
            else if (eventRecord.userId.equals("remote")) {
                eventReport.initiator = context.getString(R.string.event_initiator_remote);
                remoteControl = true;
            }
        }
        else {
            switch (initiator.getKind()) {
                case User: {
                    // A User initiator whose id has no user on this site keeps the
                    // unknown-initiator text.
                    SiteItem user = site.getUser(eventRecord.userId);
                    if (user != null) {
                        eventReport.initiator = user.getName();
                    }
                }
                break;
                case PhysicalControl: {
                    eventReport.initiator = context.getString(R.string.event_initiator_button);
                }
                break;
                case RemoteControl: {
                    eventReport.initiator = context.getString(R.string.event_initiator_remote);
                    remoteControl = true;
                }
                break;
            }
        }

        // Device name.
        StringBuilder sb = new StringBuilder(100);
        String deviceName;
        // Builds a possessive label such as "Patio's Light " for a device named "Patio" with a
        // Light source. A name ending in s or S, such as "Gates", gets only the apostrophe:
        // "Gates' Light ".
        SiteItem device = site.getHomeDevice(eventRecord.deviceId);
        if (device != null) {
            deviceName = device.getName();
            sb.append(deviceName);

            sb.append('\'');
            if (!deviceName.endsWith("s") && !deviceName.endsWith("S")) {
                sb.append('s');
            }
            sb.append(' ');
            sb.append(eventReport.eventSource);
            sb.append(' ');
        }
        eventReport.devicePossessive = sb.toString();

        // What Happened.
        sb = new StringBuilder(100);
        // Codes are split on single spaces, and each one appends at most one phrase to sb.
        String[] codes = eventRecord.codes.split(" ");
        // Set only by actions the initiator caused; status reports leave it unset.
        boolean creditInitiator = false;
        for (String code : codes) {
            // phraseStart is the length before the separator is added. The trim after the switch
            // uses it to tell whether this code added any text.
            int phraseStart = sb.length();
            if (sb.length() > 0) {
                sb.append(", ");
            }

            switch (code) {
                case "E.OPEN": {
                    sb.append(context.getString(R.string.event_action_opened));
                    creditInitiator = true;
                }
                break;
                case "C.OPEN":
                case "E.OPENING": {
                    sb.append(context.getString(R.string.event_action_started_opening));
                    creditInitiator = true;
                }
                break;
                case "E.CLOSE": {
                    sb.append(context.getString(R.string.event_action_closed));
                    creditInitiator = true;
                }
                break;
                case "C.CLOSE":
                case "E.CLOSING": {
                    sb.append(context.getString(R.string.event_action_started_closing));
                    creditInitiator = true;
                }
                break;
                case "E.ON": {
                    // On_P is read as a percentage. 0 gives the turned-off phrase, 100 gives
                    // turned-on, and for example 40 gives the dimmed-to phrase followed by "40%".
                    int on_p = (Integer) DeviceAttribute.get(eventRecord.attributes, DeviceAttribute.On_P);
                    if (on_p == 0) {
                        sb.append(context.getString(R.string.event_action_turned_off));
                    }
                    else if (on_p == 100) {
                        sb.append(context.getString(R.string.event_action_turned_on));
                    }
                    else {
                        sb.append(context.getString(R.string.event_action_dimmed_to));
                        sb.append(on_p);
                        sb.append("%");
                    }
                    creditInitiator = true;
                }
                break;
                case "E.OFF": {
                    sb.append(context.getString(R.string.event_action_turned_off));
                    // The initiator is credited unless the source is a light and the initiator is
                    // a remote control. For example, a remote turning off a light reports no
                    // initiator.
                    if (!lightSource || !remoteControl) {
                        creditInitiator = true;
                    }
                }
                break;
                case "C.ON": {
                    sb.append(context.getString(R.string.event_action_started_turning_on));
                    creditInitiator = true;
                }
                break;
                case "C.OFF": {
                    sb.append(context.getString(R.string.event_action_started_turning_off));
                    creditInitiator = true;
                }
                break;
                case "C.CYCLE": {
                    sb.append(context.getString(R.string.event_action_started_cycling));
                    creditInitiator = true;
                }
                break;
                case "R.STATE": {
                    // These checks search the attribute text for each attribute's name. Opening
                    // takes precedence over closing, and closing over fault. When none is present,
                    // nothing is appended and the separator is trimmed back.
                    if (eventRecord.attributes.contains(DeviceAttribute.Opening_P.name())) {
                        sb.append(context.getString(R.string.event_action_opening));
                        creditInitiator = true;
                    }
                    else if (eventRecord.attributes.contains(DeviceAttribute.Closing_P.name())) {
                        sb.append(context.getString(R.string.event_action_closing));
                        creditInitiator = true;
                    }
                    else if (eventRecord.attributes.contains(DeviceAttribute.Fault_I.name())) {
                        // The fault count is appended right after the fault phrase. As a status
                        // report, it does not credit the initiator.
                        int faults = (Integer) DeviceAttribute.get(eventRecord.attributes, DeviceAttribute.Fault_I);
                        sb.append(context.getString(R.string.event_action_fault_occurred));
                        sb.append(faults);
                    }
                }
                break;
                case "C.DIM": {
                    sb.append(context.getString(R.string.event_action_started_dimming));
                    creditInitiator = true;
                }
                break;
                case "E.VMODE_ENABLED": {
                    sb.append(context.getString(R.string.event_action_vacation_mode_on));
                    creditInitiator = true;
                }
                break;
                case "E.VMODE_DISABLED": {
                    sb.append(context.getString(R.string.event_action_vacation_mode_off));
                    creditInitiator = true;
                }
                break;
                case "E.OBSTR":
                case "E.OBSTRERR": {
                    // A negative LastObs_I means the obstruction cleared. Otherwise a gate source
                    // ("DSwing") gets the gate wording, and every other source gets the door
                    // wording.
                    int lastObs_i = (Integer) DeviceAttribute.get(eventRecord.attributes, DeviceAttribute.LastObs_I);
                    if (lastObs_i < 0) {
                        sb.append(context.getString(R.string.event_action_obstruction_cleared));
                    }
                    else if ("DSwing".equals(eventRecord.source)) {
                        sb.append(context.getString(R.string.event_action_gate_obstructed));
                    }
                    else {
                        sb.append(context.getString(R.string.event_action_door_obstructed));
                    }
                }
                break;
                case "E.UOPDIS": {
                    sb.append(context.getString(R.string.event_action_unattended_op_disabled));
                }
                break;
                case "E.UOPENA": {
                    sb.append(context.getString(R.string.event_action_unattended_op_enabled));
                }
                break;
                case "E.ACDIS": {
                    sb.append(context.getString(R.string.event_action_ac_disconnected));
                }
                break;
                case "E.ACCON": {
                    sb.append(context.getString(R.string.event_action_ac_connected));
                }
                break;
                case "E.BCHRG": {
                    sb.append(context.getString(R.string.event_action_battery_charging));
                }
                break;
                case "E.BFULL": {
                    sb.append(context.getString(R.string.event_action_battery_charging_complete));
                }
                break;
                case "E.BLVL": {
                    int batLvl_i = (Integer) DeviceAttribute.get(eventRecord.attributes, DeviceAttribute.BatLvl_I);
                    // BatLvl_I 2 is critical, 1 is low, and any other value, including 0, reads as
                    // good.
                    if (batLvl_i == 2) {
                        sb.append(context.getString(R.string.event_action_battery_critically_low));
                    }
                    else if (batLvl_i == 1) {
                        sb.append(context.getString(R.string.event_action_battery_level_low));
                    }
                    else {
                        sb.append(context.getString(R.string.event_action_battery_level_good));
                    }
                }
                break;
                case "E.BCON": {
                    int batCond_i = (Integer) DeviceAttribute.get(eventRecord.attributes, DeviceAttribute.BatCond_I);
                    // BatCond_I 3 means no battery, 2 means replace now, 1 means replace soon, and
                    // any other value means the condition is good.
                    if (batCond_i == 3) {
                        sb.append(context.getString(R.string.event_action_no_battery));
                    }
                    else if (batCond_i == 2) {
                        sb.append(context.getString(R.string.event_action_replace_battery_now));
                    }
                    else if (batCond_i == 1) {
                        sb.append(context.getString(R.string.event_action_replace_battery_soon));
                    }
                    else {
                        sb.append(context.getString(R.string.event_action_battery_condition_good));
                    }
                }
                break;
                case "E.BEAMBLK": {
                    sb.append(context.getString(R.string.event_action_beam_blocked));
                }
                break;
                case "E.BEAMUBLK": {
                    sb.append(context.getString(R.string.event_action_beam_unblocked));
                }
                break;
                case "E.CLSWRNON": {
                    sb.append(context.getString(R.string.event_action_close_warning_started));
                    creditInitiator = true;
                }
                break;
                case "E.CLSWRNOFF": {
                    sb.append(context.getString(R.string.event_action_close_warning_ended));
                    creditInitiator = true;
                }
                break;
                case "E.CONNECTED": {
                    sb.append(context.getString(R.string.event_action_radio_connected));
                    creditInitiator = true;
                }
                break;
                case "E.DISCONNECTED": {
                    sb.append(context.getString(R.string.event_action_radio_disconnected));
                    creditInitiator = true;
                }
                break;
            }
            // A code that adds no phrase takes its separator back.
            if (phraseStart > 0 && sb.length() == phraseStart + 2) {
                sb.setLength(phraseStart);
            }
        }

        // An empty list, or one where no code produced a phrase, falls back to the unknown-action
        // text.
        if (sb.length() == 0) {
            sb.append(context.getString(R.string.event_action_unknown));
        }

        eventReport.whatHappened = sb.toString();

        // Timestamp.
        eventReport.eventTime = formatEventTime(context, eventRecord.timestamp);

        // Name the initiator only for actions it caused.
        if (creditInitiator) {
            // The initiator resolved above, such as a user name or the button or remote label, is
            // passed as the format argument of the "by" resource string.
            eventReport.initiator = context.getString(R.string.event_initiator_by, eventReport.initiator);
        }
        else {
            // Status-only reports, such as battery, AC power or obstruction reports, show no
            // initiator at all.
            eventReport.initiator = "";
        }

        return eventReport;
    }

    public static HumanReadableEventReport getHumanReadableEventReport(Context context, Site site, EventLog.EventRecord eventRecord) {
        // Both fields are compared with equals on the record's own strings. Any other protocol or
        // version takes the raw path below.
        if (eventRecord.protocol.equals("ACP") && eventRecord.protocolVersion.equals("1.0")) {
            return buildEventReport(context, site, eventRecord);
        }

        HumanReadableEventReport eventReport = new HumanReadableEventReport();

        eventReport.eventTime = formatEventTime(context, eventRecord.timestamp);
        eventReport.eventSource = eventRecord.source;
        // Shows the unparsed attribute text followed by the codes in parentheses, for example
        // "<attributes> (E.OPEN)". devicePossessive is left unset on this path.
        eventReport.whatHappened = eventRecord.attributes + " (" + eventRecord.codes + ")";

        // This path resolves only site users by id. It has no button or remote handling and no
        // "by" wrapping, so the bare name or the unknown text is shown.
        SiteItem user = site.getUser(eventRecord.userId);
        if (user != null) {
            eventReport.initiator = user.getName();
        }
        else {
            eventReport.initiator = context.getString(R.string.event_initiator_unknown);
        }

        return eventReport;
    }
}
