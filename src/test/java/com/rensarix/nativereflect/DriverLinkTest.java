package com.rensarix.nativereflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import com.rensarix.nativereflect.activity.HomeActivity;
import com.rensarix.nativereflect.activity.PhoneInfoActivity;
import com.rensarix.nativereflect.impl.LinuxServiceManager;
import com.rensarix.nativereflect.inf.ILinuxServiceStatusCallback;
import com.rensarix.nativereflect.sock.StatusSocketServer;
import com.rensarix.sdk.touch.HSDeviceLeakPointOptimize;
import com.rensarix.stubs.driver.TouchDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The driver link against the driver stand-in on loopback. The app's sockets work on background
 * HandlerThreads, whose loopers run on their own in PAUSED mode: tests wait for their effects with
 * a bounded poll that also runs the main looper, and move the shared clock for delayed sends.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverLinkTest {
    private static final String SCREEN_DEV = "/dev/input/event3\n1";
    private TouchDriver driver;
    private MyApplication app;
    private LinuxServiceManager manager;

    @Before
    public void setUp() throws Exception {
        app = MyApplication.getApplication();
        manager = app.getLinuxServiceManager();
        // The app's report server binds 9731 on its own thread; an empty message is ignored.
        await("the app's report server", () -> {
            try (Socket socket = new Socket("127.0.0.1", 9731)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @After
    public void tearDown() {
        if (driver != null) {
            driver.stop();
        }
    }

    @Test
    public void runningDriverAnswersTheStatusRequestAndHomeShowsItActive() throws Exception {
        startDriver();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(app.getString(R.string.driver_inactive), text(home, R.id.driver_status));
        // The presenter asks for the status a second after the version.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("home shows the driver active", () -> app.getString(R.string.driver_active).equals(text(home, R.id.driver_status)));
        assertTrue(manager.isActive());
        // The app's write can succeed before the driver's thread has logged what it read.
        await("driver got the version and the status request", () -> Arrays.asList("v008", "a").equals(driver.getReceived()));
    }

    @Test
    public void stoppedDriverIsMarkedInactiveAfterTenFailedRequests() throws Exception {
        startDriver();
        app.sendGetDriverStatusRequest();
        await("driver active", () -> manager.isActive());
        driver.stop();
        app.sendGetDriverStatusRequest();
        await("driver inactive", () -> !manager.isActive());
        assertEquals(1 + 10, statusRequestsSent());
    }

    @Test
    public void statusRequestGivesUpOnceAfterTenAttemptsAndASuccessStartsTheCountAgain() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<>();
        manager.setCallback(new ILinuxServiceStatusCallback() {
            @Override
            public void onLinuxActive(boolean active) {
                events.add("active " + active);
            }

            @Override
            public void onLinuxDevCreate(boolean creat) {
                events.add("dev " + creat);
            }

            @Override
            public void onBleConnect(boolean connect) {
                events.add("ble " + connect);
            }

            @Override
            public void onNotifyUi() {
                events.add("ui");
            }
        });
        // No driver: ten attempts, then one inactive report, not one per attempt.
        manager.sendGetDriverStatusRequest();
        await("give-up", () -> events.size() >= 2);
        assertEquals(Arrays.asList("active false", "ui"), events);
        assertEquals(10, statusRequestsSent());
        // One answer is enough.
        startDriver();
        manager.sendGetDriverStatusRequest();
        await("success", () -> events.size() >= 4);
        assertEquals(Arrays.asList("active true", "ui"), events.subList(2, 4));
        assertEquals(11, statusRequestsSent());
        // The success reset the count: a stopped driver gets ten attempts again, not one.
        driver.stop();
        manager.sendGetDriverStatusRequest();
        await("second give-up", () -> events.size() >= 6);
        assertEquals(Arrays.asList("active false", "ui"), events.subList(4, 6));
        assertEquals(21, statusRequestsSent());
        assertEquals(6, events.size());
    }

    @Test
    public void driverStartAndScreenReportsReachTheManagerAndPhoneInfo() throws Exception {
        startDriver();
        connectPad();
        await("screen device", () -> SCREEN_DEV.equals(manager.getScreenDevPath()));
        assertTrue(manager.isCreatTouchDev());
        Activity info = Robolectric.buildActivity(PhoneInfoActivity.class).setup().get();
        String yes = app.getString(R.string.yes);
        assertEquals(app.getString(R.string.phone_dev_path, yes), text(info, R.id.dev_path));
        assertEquals(app.getString(R.string.is_linux_running, yes), text(info, R.id.is_linux_running));
        assertEquals(app.getString(R.string.is_connect, yes), text(info, R.id.is_connect));
        assertEquals(app.getString(R.string.screen_dev, SCREEN_DEV), text(info, R.id.screen_path));
    }

    @Test
    public void reportsSetAndClearTheTouchDeviceAndTheScreenPath() throws Exception {
        startDriver();
        // "1" with no screen path: the app asks for it ("b") and takes "s<path>a<value>".
        connectPad();
        await("screen device", () -> SCREEN_DEV.equals(manager.getScreenDevPath()));
        assertTrue(manager.isCreatTouchDev());
        // "0": the touch device is gone, the screen path stays.
        disconnectPad();
        await("touch device stopped", () -> !manager.isCreatTouchDev());
        assertEquals(SCREEN_DEV, manager.getScreenDevPath());
        // "1" with the path known: not asked again (anything asked before "e" arrives first).
        connectPad();
        await("touch device started", () -> manager.isCreatTouchDev());
        disconnectPad();
        // the app has heard its "0" too, so the next start can only be the next "1"
        await("second disconnect", () -> Collections.frequency(driver.getReceived(), "e") == 2 && !manager.isCreatTouchDev());
        assertEquals(1, Collections.frequency(driver.getReceived(), "b"));
        // "2": asleep, the screen path is cleared and asked for at the next start.
        connectPad();
        await("touch device started", () -> manager.isCreatTouchDev());
        driver.sleep();
        await("sleep", () -> manager.getScreenDevPath().isEmpty() && !manager.isCreatTouchDev());
        connectPad();
        await("screen device again", () -> SCREEN_DEV.equals(manager.getScreenDevPath()));
        assertEquals(2, Collections.frequency(driver.getReceived(), "b"));
    }

    @Test
    public void phoneInfoAsksForTheScreenDeviceShowsTheAnswerAndCopiesEverything() throws Exception {
        startDriver();
        app.sendGetDriverStatusRequest();
        await("driver active", () -> manager.isActive());
        Activity info = Robolectric.buildActivity(PhoneInfoActivity.class).setup().get();
        assertEquals(app.getString(R.string.screen_dev, ""), text(info, R.id.screen_path));
        assertEquals(app.getString(R.string.linux_version, "8"), text(info, R.id.linux_version));
        await("screen device answer", () -> SCREEN_DEV.equals(manager.getScreenDevPath()));
        assertTrue(driver.getReceived().contains("b"));
        // The screen shows the answer three seconds after asking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.screen_dev, SCREEN_DEV), text(info, R.id.screen_path));
        info.findViewById(R.id.cutbitmap).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        int[] lines = {R.id.brand, R.id.modle, R.id.systemversion, R.id.processer, R.id.processins, R.id.soft_version,
                R.id.fw_version, R.id.dev_path, R.id.is_linux_running, R.id.is_connect, R.id.linux_version, R.id.screen_path};
        StringBuilder expected = new StringBuilder();
        for (int id : lines) {
            expected.append(text(info, id)).append("\n");
        }
        assertEquals(expected.toString(), copied);
        assertEquals(app.getString(R.string.copysuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchCommandFromTheAppArrivesAtTheDriver() throws Exception {
        startDriver();
        // The SDK's leak-point filter releases a point that stops being refreshed through the
        // app's HSCharacteristHandle, which writes it to the touch port.
        HSDeviceLeakPointOptimize.getInstance(null).optimize(3, 100, 200, 0, (byte) 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        await("touch release", () -> driver.getReceived().contains("p3,2,100,200"));
    }

    private void startDriver() throws Exception {
        driver = new TouchDriver();
        driver.start();
    }

    /**
     * What the app sends when the pad is verified ("c", 1.5 s later).
     */
    private void connectPad() {
        manager.sendConnect();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
    }

    private void disconnectPad() {
        manager.sendDisConnect();
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
    }

    private static int statusRequestsSent() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("send")) {
            if ("a".equals(item.msg)) {
                count++;
            }
        }
        return count;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls for up to about ten seconds, running the main looper between tries.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i == 1000) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void connectRightAfterADisconnectReachesTheDriverAfterIt() throws Exception {
        startDriver();
        manager.sendDisConnect();
        connectPad();
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        await("both commands", () -> driver.getReceived().size() >= 2);
        assertEquals(Arrays.asList("e", "c"), driver.getReceived().subList(0, 2));
    }

    @Test
    public void reportServerClosesEachConnectionAndOutlivesABadReport() throws Exception {
        report("s/dev/input/event3");
        report("s/dev/input/event3a1");
        await("screen device", () -> SCREEN_DEV.equals(manager.getScreenDevPath()));
    }

    @Test
    public void reportServerStoppedBeforeItRunsFreesThePort() throws Exception {
        ReflectionHelpers.<StatusSocketServer>getField(app, "statusSocketServer").stop();
        StatusSocketServer server = new StatusSocketServer(null);
        Looper looper = ReflectionHelpers.<HandlerThread>getField(server, "handlerThread").getLooper();
        shadowOf(looper).pause();
        server.start();
        server.stop();
        shadowOf(looper).idle();
        new ServerSocket(9731, 50, InetAddress.getByName("127.0.0.1")).close();
    }

    /**
     * Sends a report as the driver does, and waits for the app to close the connection.
     */
    private static void report(String message) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 9731)) {
            socket.getOutputStream().write(message.getBytes());
            socket.shutdownOutput();
            socket.setSoTimeout(5000);
            assertEquals(-1, socket.getInputStream().read());
        }
    }
}
