package com.rensarix.nativereflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.rensarix.nativereflect.impl.LinuxServiceManager;
import com.rensarix.stubs.driver.TouchDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DriverLinkTest {
    private TouchDriver driver;
    private MyApplication app;
    private LinuxServiceManager manager;

    @Before
    public void setUp() throws Exception {
        app = MyApplication.getApplication();
        manager = app.getLinuxServiceManager();
        await("report server", () -> {
            try (Socket s = new Socket("127.0.0.1", 9731)) {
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
    public void probeConnectDelay() throws Exception {
        driver = new TouchDriver();
        driver.start();
        manager.sendConnect();
        System.out.println("uptime " + SystemClock.uptimeMillis());
        Thread.sleep(2000);
        System.out.println("state " + manager.isActive() + manager.isCreatTouchDev() + manager.getScreenDevPath());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        await("touch dev", () -> manager.isCreatTouchDev() && !manager.getScreenDevPath().isEmpty());
        System.out.println("received " + driver.getReceived() + " path " + manager.getScreenDevPath());
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i == 500) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
