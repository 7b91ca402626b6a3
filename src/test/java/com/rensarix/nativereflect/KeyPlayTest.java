package com.rensarix.nativereflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.rensarix.nativereflect.activity.HomeActivity;
import com.rensarix.nativereflect.activity.present.HomeActivityPresent;
import com.rensarix.nativereflect.db.DBUtils;
import com.rensarix.nativereflect.db.bean.KeyConfig;
import com.rensarix.nativereflect.impl.HSHandleTouchEventImpl;
import com.rensarix.nativereflect.utils.SharePerfenceUtils;
import com.rensarix.sdk.touch.HSCharacteristHandle;
import com.rensarix.sdk.touch.HSDeviceLeakPointOptimize;
import com.rensarix.sdk.touch.HSOrderClickCmdManager;
import com.rensarix.stubs.driver.TouchDriver;
import com.rensarix.stubs.pad.BlePad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A game's saved key settings, opened from the home screen, played to the driver stand-in as the
 * pad's keys are pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyPlayTest {
    // Key 5: a macro of three steps (held 600 ms; after 600 ms; at once). Key 6: press-gun, 10 taps
    // a second. Key 7: three clicks a press. Key 8: two clicks, then press-gun at 20 while held.
    private static final String CONFIG = "{\"5\":[{\"hsKeyData\":{\"keyCode\":5,\"keyIndex\":0,\"actioncontinuedTime\":600,\"point\":{\"x\":100.0,\"y\":100.0}}},"
            + "{\"hsKeyData\":{\"keyCode\":5,\"keyIndex\":1,\"keyDelayTime\":600,\"point\":{\"x\":200.0,\"y\":200.0}}},"
            + "{\"hsKeyData\":{\"keyCode\":5,\"keyIndex\":2,\"point\":{\"x\":300.0,\"y\":300.0}}}],"
            + "\"6\":[{\"hsKeyData\":{\"keyCode\":6,\"isPressGun\":true,\"pressGunDegree\":10,\"point\":{\"x\":400.0,\"y\":400.0}}}],"
            + "\"7\":[{\"hsKeyData\":{\"keyCode\":7,\"keyType\":1,\"multClickDegree\":3,\"point\":{\"x\":500.0,\"y\":500.0}}}],"
            + "\"8\":[{\"hsKeyData\":{\"keyCode\":8,\"keyType\":1,\"multClickDegree\":2,\"clickwithpress\":true,\"isPressGun\":true,"
            + "\"pressGunDegree\":20,\"point\":{\"x\":600.0,\"y\":600.0}}}]}";
    private MyApplication app;
    private TouchDriver driver;
    private BlePad pad;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final List<Long> times = new CopyOnWriteArrayList<>();
    private Thread recorder;

    @Before
    public void openGameWithSavedKeys() throws Exception {
        app = MyApplication.getApplication();
        // The SDK's singletons live in statics, which outlive an earlier test's application.
        HSDeviceLeakPointOptimize old = ReflectionHelpers.getStaticField(HSDeviceLeakPointOptimize.class, "instance");
        if (old != null) {
            old.stop();
        }
        ReflectionHelpers.setStaticField(HSDeviceLeakPointOptimize.class, "instance", null);
        ReflectionHelpers.setStaticField(HSHandleTouchEventImpl.class, "instance", null);
        HSOrderClickCmdManager.getinstance().orderCmdBeanHashMap.clear();
        app.getmSdkManager().setTouchEventHandler(HSHandleTouchEventImpl.getInstance(app.getHsKeyBeanManager()));
        app.getmSdkManager().setCharacteristHandle((HSCharacteristHandle) ReflectionHelpers.getField(app, "characteristHandle"));

        driver = new TouchDriver();
        driver.start();
        pad = new BlePad("MUJA", "00:11:22:33:44:01", 87, "1.0.2", "MUJA Pad");
        pad.bond();
        final long[] id = {-1};
        DBUtils.getInstance().insert(new KeyConfig(-1, "com.game.a", "mine", CONFIG), (ok, row) -> id[0] = row);
        waitFor(() -> id[0] >= 0);
        SharePerfenceUtils.getInstance().putAppConfig("com.game.a", id[0]);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ApplicationInfo game = new ApplicationInfo();
        game.packageName = "com.game.a";
        ((HomeActivityPresent) ReflectionHelpers.getField(home, "present")).openApp(game);
        // the app tells the driver of the pad 1.5 s after it connects
        waitFor(() -> driver.getReceived().contains("c") && app.getHsKeyBeanManager().getDefineKeyMap().get(8) != null);
        // Each line the driver gets, with when it got it.
        recorder = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                List<String> received = driver.getReceived();
                for (int i = lines.size(); i < received.size(); i++) {
                    lines.add(received.get(i));
                    times.add(System.currentTimeMillis());
                }
            }
        });
        recorder.start();
    }

    @After
    public void stopDriver() throws Exception {
        recorder.interrupt();
        recorder.join();
        driver.stop();
    }

    @Test
    public void macroPlaysEachStepAtItsPointAfterItsDelayForItsHoldTime() throws Exception {
        pad.sendKey(5, 0, 1, 0, 0);
        pad.sendKey(5, 2, 1, 0, 0);
        waitFor(() -> lines.contains("p1,2,300,300"));
        assertEquals(Arrays.asList("p1,0,100,100", "p1,2,100,100", "p1,0,200,200", "p1,2,200,200", "p1,0,300,300", "p1,2,300,300"), downsAndUps("p1"));
        long held = time("p1,2,100,100") - time("p1,0,100,100");
        long delay = time("p1,0,200,200") - time("p1,2,100,100");
        // the last two steps have no hold time and no delay
        long rest = time("p1,2,300,300") - time("p1,0,200,200");
        assertTrue(held + " " + delay + " " + rest, held > 2 * rest && delay > 2 * rest);
    }

    @Test
    public void pressGunTapsAtItsRateWhileHeldAndStopsAtTheRelease() throws Exception {
        hold(6, 2, 1000);
        int taps = downsAndUps("p2").size();
        pass(300);
        List<String> touches = downsAndUps("p2");
        // one tap at most was going on at the release
        assertTrue(touches.size() <= taps + 2);
        for (int i = 0; i < touches.size(); i++) {
            assertEquals(i % 2 == 0 ? "p2,0,400,400" : "p2,2,400,400", touches.get(i));
        }
        long first = time("p2,0,400,400");
        long last = times.get(lines.lastIndexOf("p2,0,400,400"));
        double period = (last - first) / (touches.size() / 2 - 1.0);
        assertTrue(touches.size() + " taps, " + period + " ms apart", period > 100 * 0.6 && period < 100 * 1.5);
    }

    @Test
    public void multiClickTapsItsDegreeOnceAndWithPressGoesOnAsPressGunWhileHeld() throws Exception {
        pad.sendKey(7, 0, 3, 0, 0);
        pad.sendKey(7, 2, 3, 0, 0);
        hold(8, 4, 1000);
        pass(300);
        assertEquals(Arrays.asList("p3,0,500,500", "p3,2,500,500", "p3,0,500,500", "p3,2,500,500", "p3,0,500,500", "p3,2,500,500"), downsAndUps("p3"));
        // 2 clicks 100 ms apart, then 20 taps a second for the rest of the 1000 ms
        assertTrue(downsAndUps("p4").toString(), downsAndUps("p4").size() / 2 > 2 + 3);
    }

    /**
     * Presses the key, sends its hold record every 50 ms for ms milliseconds, as the pad does
     * while a key is held, then releases it.
     */
    private void hold(int keyCode, int index, long ms) throws Exception {
        pad.sendKey(keyCode, 0, index, 0, 0);
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pass(50);
            pad.sendKey(keyCode, 1, index, 0, 0);
        }
        pad.sendKey(keyCode, 2, index, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The touch id's downs and ups; a release that the leak-point filter sent before the late
     * real one counts once.
     */
    private List<String> downsAndUps(String id) {
        List<String> touches = new ArrayList<>();
        for (String line : lines) {
            if ((line.startsWith(id + ",0,") || line.startsWith(id + ",2,")) && (touches.isEmpty() || !line.equals(touches.get(touches.size() - 1)))) {
                touches.add(line);
            }
        }
        return touches;
    }

    private long time(String line) {
        return times.get(lines.indexOf(line));
    }

    private interface Check {
        boolean done();
    }

    private static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!check.done() && System.currentTimeMillis() < end) {
            pass(10);
        }
        assertTrue(check.done());
    }

    /**
     * Lets ms pass, the app's clock going on with it 5 ms at a time: the SDK polls its queue on
     * that clock, and the pad's frames arrive on the main looper.
     */
    private static void pass(long ms) throws Exception {
        for (long t = 0; t < ms; t += 5) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }
}
