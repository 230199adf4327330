/*
 * Checks how HumanReadableEventReport turns one event record into notification text: the source
 * name, the device's possessive prefix, what happened and who started it. Each test builds an
 * EventLog.EventRecord through report(), which fixes the protocol to "ACP" "1.0" and the time to
 * now, and then reads the report's public fields. The site is taken from SiteManager after signing
 * in as the owner, so setUp must run before any report is built. The last test builds its own
 * record so it can vary the protocol and the date.
 */
package com.calnelio.gtoaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import bridge.sdk.core.data.EventLog;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.notification.HumanReadableEventReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EventReportTest extends AppTestSupport {

    private Context context;
    private Site site;

    @Before
    public void setUp() {
        signIn(OWNER_ID);
        context = RuntimeEnvironment.getApplication();
        // The site is read only after signIn. The names expected below, such as "Front Door" and
        // "Alex Morgan", are the ones this signed-in site carries.
        site = SiteManager.getInstance().getSite(0);
    }

    /**
     * Lets each test pass only the fields it varies. Codes and attributes are space-separated
     * lists, as in "E.CLOSE E.OBSTR" and "On_B=true On_P=100".
     */
    private HumanReadableEventReport report(String source, String userId, String deviceId, String codes, String attributes) {
        return HumanReadableEventReport.getHumanReadableEventReport(context, site,
                new EventLog.EventRecord(source, userId, deviceId, codes, attributes, new Date(), "ACP", "1.0"));
    }

    @Test
    public void anActionNamesTheDeviceTheSourceAndWhoDidIt() {
        // An owner's E.OPEN from the door's GDO sub-device. The source reads "Garage", the prefix
        // ends in a space so it can be joined to the rest of the text, and a known user is named.
        HumanReadableEventReport report = report("GDO", OWNER_ID, DOOR_ID, "E.OPEN", "Open_B=true");
        assertEquals("Garage", report.eventSource);
        assertEquals("Front Door's Garage ", report.devicePossessive);
        assertEquals("opened", report.whatHappened);
        assertEquals("by Alex Morgan", report.initiator);

        // Renaming the gate shows that the prefix is built from the device's current name. A name
        // ending in s takes a bare apostrophe, as in "Twin Gates'".
        site.getHomeDevice(GATE_ID).setName("Twin Gates");
        // Two codes give two phrases joined by ", " in code order. The id keypad-1 is not a user,
        // and it is expected to read as a button.
        report = report("DSwing", "keypad-1", GATE_ID, "E.CLOSE E.OBSTR", "LastObs_I=40");
        assertEquals("Twin Gates' Gate ", report.devicePossessive);
        assertEquals("closed, gate obstructed", report.whatHappened);
        assertEquals("by a button", report.initiator);

        // C.OPEN still credits its initiator. "remote" reads as a remote, and an id that matches
        // nothing reads as someone.
        assertEquals("by a remote", report("GDO", "remote", DOOR_ID, "C.OPEN", "").initiator);
        assertEquals("by someone", report("GDO", "u-999", DOOR_ID, "E.CLOSE", "").initiator);
        // A device id the site does not have gives an empty prefix rather than an error.
        assertEquals("", report("Vent", OWNER_ID, "dev-unknown", "E.CLOSE", "").devicePossessive);
    }

    @Test
    public void aLightsLevelReadsAsOnOffOrDimmed() {
        // A light's E.ON is worded from its attributes, not from the code. On_P 100 reads as on,
        // On_B false reads as off, and any other level reads as a percentage, so 25 gives "dimmed
        // to 25%".
        assertEquals("turned on", report("Light", OWNER_ID, DOOR_ID, "E.ON", "On_B=true On_P=100").whatHappened);
        assertEquals("turned off", report("Light", OWNER_ID, DOOR_ID, "E.ON", "On_B=false On_P=0").whatHappened);
        assertEquals("dimmed to 25%", report("Light", OWNER_ID, DOOR_ID, "E.ON", "On_B=true On_P=25").whatHappened);
        // A light turned off by a remote credits no one; anything else turned off does.
        assertEquals("", report("Light", "remote-1", DOOR_ID, "E.OFF", "").initiator);
        assertEquals("by a remote", report("GDO", "remote-1", DOOR_ID, "E.OFF", "").initiator);
    }

    @Test
    public void statusReportsCreditNoOne() {
        // Status codes describe what the device reports and credit no initiator, even though the
        // record names the owner. BatLvl_I 2 reads as critically low and BatCond_I 3 as no
        // battery.
        HumanReadableEventReport report = report("GDO", OWNER_ID, DOOR_ID, "E.BLVL E.BCON", "BatLvl_I=2 BatCond_I=3");
        assertEquals("battery critically low, no battery", report.whatHappened);
        assertEquals("", report.initiator);
        // Each level maps to a fixed phrase. BatLvl_I 1 is low, BatCond_I 1 asks for a
        // replacement, and BatCond_I 0 is good.
        assertEquals("battery level low", report("GDO", OWNER_ID, DOOR_ID, "E.BLVL", "BatLvl_I=1").whatHappened);
        assertEquals("replace battery soon", report("GDO", OWNER_ID, DOOR_ID, "E.BCON", "BatCond_I=1").whatHappened);
        assertEquals("battery condition good", report("GDO", OWNER_ID, DOOR_ID, "E.BCON", "BatCond_I=0").whatHappened);
        // LastObs_I -1 means the obstruction has gone. A positive value, as at the end of this
        // test, reports an obstruction.
        assertEquals("obstruction cleared", report("GDO", OWNER_ID, DOOR_ID, "E.OBSTR", "LastObs_I=-1").whatHappened);
        // R.STATE is worded from whichever attribute it carries. Fault_I gives its code, and
        // Opening_P gives a motion word.
        assertEquals("fault occurred, code 7", report("GDO", OWNER_ID, DOOR_ID, "R.STATE", "Fault_I=7").whatHappened);
        assertEquals("opening", report("GDO", OWNER_ID, DOOR_ID, "R.STATE", "Opening_P=30").whatHappened);
        // A record with no codes still gives a phrase rather than an empty string.
        assertEquals("unknown event", report("GDO", OWNER_ID, DOOR_ID, "", "").whatHappened);
        // A null source is accepted and shows as "Unknown". An obstruction is then worded for a
        // door, whereas a DSwing source gives "gate obstructed".
        assertEquals("Unknown", report(null, OWNER_ID, DOOR_ID, "E.ACDIS", "").eventSource);
        assertEquals("door obstructed", report(null, OWNER_ID, DOOR_ID, "E.OBSTR", "LastObs_I=40").whatHappened);
    }

    @Test
    public void otherProtocolsShowTheRawRecordAndOlderEventsTheirDate() {
        // Built directly to vary what report() fixes: a "ZCL" protocol and a time three days back,
        // 3 × 86400000 ms.
        HumanReadableEventReport report = HumanReadableEventReport.getHumanReadableEventReport(context, site,
                new EventLog.EventRecord("GDO", "u-200", DOOR_ID, "X.1", "Open_B=true",
                        new Date(System.currentTimeMillis() - 3L * 86400000), "ZCL", "2.0"));
        // For a protocol other than ACP, the attributes and codes are shown raw as "attributes
        // (codes)", and the source is not translated.
        assertEquals("Open_B=true (X.1)", report.whatHappened);
        assertEquals("GDO", report.eventSource);
        // Here the initiator is the user's bare name, without the "by" used for ACP records.
        assertEquals("Sam Lee", report.initiator);
        // An event from an earlier day carries its date on a second line of the time text.
        assertTrue(report.eventTime.contains("\n"));
    }
}
