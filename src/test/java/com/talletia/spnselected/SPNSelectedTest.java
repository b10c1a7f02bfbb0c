package com.talletia.spnselected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.widget.ListView;

import com.android.internal.telephony.TelephonyProperties;
import com.android.internal.telephony.msim.ITelephonyMSim;
import com.android.internal.telephony.msim.StandInPhoneMSim;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

/** Drives the app as Android does: the broadcast, then the service and the activities it starts. */
@RunWith(RobolectricTestRunner.class)
public class SPNSelectedTest {

    /**
     * The IMSI of subscription 1: setUp puts it second in the comma list and makes 1 the default,
     * so getSubscriberId(1) returns it while getSubscriberId(0) sees an empty entry and returns
     * null.
     */
    private static final String IMSI = "234301234567890";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SPNSelectedService> service;
    private StandInPhoneMSim phone;
    /**
     * Counts every setApnGroupId on the phone, the tests' own calls included, so it is read before
     * a test sets a group itself.
     */
    private int setCalls;

    @Before
    public void setUp() {
        // "dsds" is one of the three configs for which MSimTelephonyManager.isMultiSimEnabled
        // returns true.
        SystemProperties.set(TelephonyProperties.PROPERTY_MULTI_SIM_CONFIG, "dsds");
        SystemProperties.set("gsm.sim.subscriber_id", "," + IMSI);
        SystemProperties.set(TelephonyProperties.PROPERTY_DEFAULT_SUBSCRIPTION, "1");
        SystemProperties.set(TelephonyProperties.PROPERTY_ICC_OPERATOR_ALPHA, "Orange");
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private void phoneWith(String... groups) {
        // The subclass counts each write and then still stores it, so getApnGroupId reflects what
        // the app set.
        phone = new StandInPhoneMSim(groups) {
            @Override
            public void setApnGroupId(String apnGroupId) {
                setCalls++;
                super.setApnGroupId(apnGroupId);
            }
        };
        ShadowServiceManager.addBinderService("phone_msim", ITelephonyMSim.class, phone);
    }

    private Intent simState(String state) {
        return new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state);
    }

    /** Sends the broadcast and starts the service that the receiver asked for, as Android would. */
    private void loadSim(String state) {
        app.sendBroadcast(simState(state));
        // The broadcast is queued on the main looper, so the receiver runs only once that looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the receiver's startService intent without running the service, so
        // the test builds and starts it here from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        // Created only on the first load, so later loads send a new start command to the service
        // that is already running.
        if (service == null) {
            service = Robolectric.buildService(SPNSelectedService.class, started).create();
        }
        service.withIntent(started).startCommand(0, 1);
        // Idles the looper of the live thread named "SPNSelected App Service", so the work queued
        // there has finished before loadSim returns and the assertions run.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()
                    && looper.getThread().getName().equals("SPNSelected App Service")) {
                shadowOf(looper).idle();
            }
        }
    }

    private <T extends Activity> ActivityController<T> startedActivity(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails unless the next recorded activity start is the expected class; setup then runs it
        // through create, start and resume with that intent.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private String storedImsi() {
        return Settings.System.getString(app.getContentResolver(), "imsi");
    }

    @Test
    public void simStateBroadcastStartsServiceWithState() {
        app.sendBroadcast(simState("LOADED"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SPNSelectedService.class.getName(), started.getComponent().getClassName());
        assertEquals("LOADED", started.getStringExtra("message"));

        // Another action, even with an "ss" extra, must start nothing.
        new SPNSelectedReceiver().onReceive(app,
                new Intent("android.intent.action.AIRPLANE_MODE").putExtra("ss", "LOADED"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void newSimSetsItsOwnGroupAndStoresImsi() {
        phoneWith("Vodafone", "Orange");

        loadSim("LOADED");

        assertEquals("Orange", phone.getApnGroupId());
        assertEquals(IMSI, storedImsi());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void promptYesOpensGroupListAndKeepsGroup() {
        phoneWith("Vodafone", "O2");
        phone.setApnGroupId("O2");

        loadSim("LOADED");
        ActivityController<ProfileDetectedDialogActivity> prompt =
                startedActivity(ProfileDetectedDialogActivity.class);
        prompt.get().findViewById(R.id.yes).performClick();
        prompt.pause().stop().destroy();

        startedActivity(SpnListDialogActivity.class);
        assertEquals("O2", phone.getApnGroupId());
    }

    @Test
    public void tappingGroupSetsItAndStoresImsi() {
        phoneWith("Vodafone", "O2");
        service = Robolectric.buildService(SPNSelectedService.class).create();

        ActivityController<SpnListDialogActivity> list =
                Robolectric.buildActivity(SpnListDialogActivity.class).setup();
        ListView lv = list.get().findViewById(R.id.spnlistview);
        assertEquals(2, lv.getAdapter().getCount());
        // Position 1 is "O2", the second group in the order the phone lists them.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        list.pause().stop().destroy();

        assertEquals("O2", phone.getApnGroupId());
        assertEquals(IMSI, storedImsi());
    }

    @Test
    public void simCardGroupFollowsOperatorRules() {
        SPNSelectedService s = Robolectric.buildService(SPNSelectedService.class).get();
        // The same numeric can map to different groups by gid1: "23430" with "2801" gives Virgin
        // but with "01" gives Orange. The assertion message names the failing numeric and gid1.
        String[][] cases = {
            // numeric, gid1, expected
            {"20801", "28", "Orange"},
            {"23430", "2801", "Virgin"},
            {"23433", "28", "Virgin"},
            {"23430", "01", "Orange"},
            {"23438", "", "Virgin"},
            {"21407", "01", "movistar"},
            {"21407", "10", "movistar"},
            {"21407", "02", "Orange"},
        };
        for (String[] c : cases) {
            SystemProperties.set(TelephonyProperties.PROPERTY_ICC_OPERATOR_NUMERIC, c[0]);
            SystemProperties.set("gsm.sim.operator.gid1", c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], s.getSIMCardApnGroupId());
        }
    }

    @Test
    public void oneGroupIsSetWithoutAsking() {
        phoneWith("Vodafone");

        loadSim("LOADED");

        assertEquals("Vodafone", phone.getApnGroupId());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noGroupsClearsOnlyAGroupThatIsSet() {
        phoneWith();
        loadSim("LOADED");
        // With no groups and none set, the service makes no write at all, yet the IMSI is still
        // stored.
        assertEquals(0, setCalls);
        assertEquals(IMSI, storedImsi());

        phone.setApnGroupId("Orange");
        // A different IMSI makes this load a new SIM, and with no groups the "Orange" set just
        // before is cleared to null.
        SystemProperties.set("gsm.sim.subscriber_id", ",234309999999999");
        loadSim("LOADED");
        assertNull(phone.getApnGroupId());
    }

    @Test
    public void sameSimOrOtherStateChangesNothing() {
        phoneWith("Vodafone", "Orange");
        loadSim("LOADED");
        phone.setApnGroupId("Vodafone");

        // Reloading the same IMSI keeps a group chosen since the last load.
        loadSim("LOADED");
        assertEquals("Vodafone", phone.getApnGroupId());

        SystemProperties.set("gsm.sim.subscriber_id", ",234309999999999");
        // A state other than LOADED changes nothing, even with a new IMSI: the group and stored
        // IMSI stay.
        loadSim("ABSENT");
        assertEquals("Vodafone", phone.getApnGroupId());
        assertEquals(IMSI, storedImsi());
    }

    @Test
    public void leavingPromptOrListWithoutChoosingClearsGroup() {
        phoneWith("Vodafone", "O2");
        loadSim("LOADED");

        phone.setApnGroupId("O2");
        ActivityController<ProfileDetectedDialogActivity> prompt =
                startedActivity(ProfileDetectedDialogActivity.class);
        prompt.get().findViewById(R.id.no).performClick();
        // Choosing "no" and leaving the prompt clears the group that was set.
        prompt.pause();
        assertNull(phone.getApnGroupId());

        phone.setApnGroupId("O2");
        // Opening the list and leaving it without tapping a group clears the group too.
        Robolectric.buildActivity(SpnListDialogActivity.class).setup().pause();
        assertNull(phone.getApnGroupId());
    }
}
