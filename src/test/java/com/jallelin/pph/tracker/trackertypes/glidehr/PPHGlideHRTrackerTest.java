package com.jallelin.pph.tracker.trackertypes.glidehr;

import com.dradano.start.GlideHRDevice;
import com.dradano.start.Js;
import com.dradano.start.TempoXDevice;
import com.jallelin.pph.tracker.models.PPHTrackerError;
import com.jallelin.pph.tracker.trackertypes.V1Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import static com.jallelin.pph.tracker.trackertypes.tempox.PPHTempoXDataProcessorTest.CONFIG;

import static org.junit.Assert.assertEquals;

/** The jobs of a GlideHR tracker (BX02) through PPHTrackerManager, against a simulated GlideHR. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PPHGlideHRTrackerTest {
    private static final String PASSWORD = "3C3132333400000000000000000000";
    private V1Jobs jobs;

    @Before
    public void start() throws Exception {
        jobs = new V1Jobs();
        // today: steps only; yesterday: heart rate and the step history
        new GlideHRDevice(Js.map(Js.parse("{\"name\": \"BX02\", \"address\": \"C0:B0:02:00:00:02\", \"password\": \"" + PASSWORD
                + "\", \"mac\": \"C0B002000002\", \"steps\": [3000, 9000], \"samples\": [[], [[420, 85, 0], [440, 90, 0],"
                + " [480, 126, 0], [485, 130, 0], [490, 134, 0], [495, 128, 0], [500, 131, 0], [505, 127, 0], [510, 92, 0], [600, 95, 0]]],"
                + " \"history\": [[], [[28, 1200], [29, 800], [32, 2500], [33, 3000], [40, 1500]]]}")));
    }

    @After
    public void stop() {
        jobs.close();
    }

    /** Registered and last synced yesterday 07:30 in Singapore. */
    private String setup(String name, String password) throws Exception {
        String registered = ZonedDateTime.now(ZoneId.of("Asia/Singapore")).minusDays(1).toLocalDate() + "T07:30:00+08:00";
        Map<String, Object> config = jobs.config("BX02", V1Jobs.AXTRO_UUID, password, false);
        config.put("name", name);
        config.put("registeredAt", registered);
        config.put("lastSyncedAt", registered);
        return jobs.setup(config);
    }

    @Test
    public void setupRefusesAWrongPasswordAndTempoXsReplyAndResolvesWithTheRightOne() throws Exception {
        assertEquals("reject {\"code\":\"10\",\"message\":\"parse failed\"}", setup("BX02", "3C3939393900000000000000000000"));
        new TempoXDevice(Js.map(Js.parse("{\"name\": \"BX02-3C3C\", \"address\": \"C0:B0:02:00:00:03\", \"password\": \"" + PASSWORD + "\"}")));
        assertEquals("reject {\"code\":\"10\",\"message\":\"parse failed\"}", setup("BX02-3C3C", PASSWORD));
        assertEquals("resolve null", setup("BX02", PASSWORD));
    }

    @Test
    public void getMacAddressGivesBytes2To7() throws Exception {
        setup("BX02", PASSWORD);
        assertEquals("resolve \"c0b002000002\"", jobs.call("getMacAddress"));
    }

    @Test
    public void setTimeRefusesADateBeforeSeptember2019() throws Exception {
        setup("BX02", PASSWORD);
        assertEquals("reject {\"code\":\"2\",\"message\":\"param invalid\"}", jobs.call("setTime", 1567295999));
        assertEquals("resolve null", jobs.call("setTime", 1567296000));
    }

    @Test
    public void getStepsAndMvpaDataTakesTheStepHistoryAndCountsTheRegistrationDayFromRegistration() throws Exception {
        setup("BX02", PASSWORD);
        // days 0: from the last sync (yesterday), 2 days; yesterday's steps before 07:30 (2000) are left out
        assertEquals("resolve {\"vigorousMvpas\":[0.0,0.0],\"raw\":[[],[[420.0,85.0,1200.0],[440.0,90.0,2000.0],[480.0,126.0,4500.0],"
                + "[485.0,130.0,4500.0],[490.0,134.0,4500.0],[495.0,128.0,7500.0],[500.0,131.0,7500.0],[505.0,127.0,7500.0],"
                + "[510.0,92.0,7500.0],[600.0,95.0,9000.0]]],\"steps\":[3000.0,7000.0],"
                + "\"mvpas\":[0.0,25.0]}", jobs.call("getStepsAndMvpaData", 0));
    }

    @Test
    public void anErrorDuringADelayEndsTheRun() {
        List<String> completed = new CopyOnWriteArrayList<>();
        PPHGlideHRCommandCenter center = new PPHGlideHRCommandCenter(V1Jobs.connect("C0:B0:02:00:00:02"), CONFIG,
                (e, data, mac) -> {
                    completed.add(String.valueOf(e));
                    return Unit.INSTANCE;
                });
        center.initActions(new PPHGlideHRAction[]{new PPHGlideHRDelayAction(300)});
        center.dispatchEnd();
        center.dispatchError(PPHTrackerError.ReadFailed);
        Js.idle(1000);
        assertEquals("[ReadFailed]", completed.toString());
    }
}
