/*
 * Tests the welcome flow under Robolectric: which fragment WelcomeActivity shows, the download
 * fragment's download, install and open actions, and the home fragment's status, USB animation and
 * update check. installDriver fakes packages by registering a PackageInfo whose apk is a
 * zero-filled file of a chosen size. The update server serves a copied answer and a 4000-byte apk
 * from a temporary folder. Background work is awaited with waitFor, which idles the main looper
 * between polls, and install requests are read from the application's started activities. The
 * driver and server fields are set only by the tests that start them, and tearDown stops them
 * after each test.
 */
package com.rensarix.nativereflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.rensarix.nativereflect.activity.ActiveActivity;
import com.rensarix.nativereflect.fragment.DownloadFragment;
import com.rensarix.nativereflect.fragment.HomeFragment;
import com.rensarix.nativereflect.widget.TipsDialog;
import com.rensarix.stubs.driver.TouchDriver;
import com.rensarix.stubs.update.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The welcome screen of the other version, its download and home fragments, started through
 * WelcomeActivity.startActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreensTest {
    /**
     * The package the welcome checks for; its apk is copied under this name into external files.
     */
    private static final String DRIVER = "com.android.ex";
    /**
     * A second package that the download fragment accepts as an installed driver, though the
     * welcome does not.
     */
    private static final String BRANDED_DRIVER = "com.rensarix.muja";

    /**
     * Holds the fake apks and the update server's root; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private TouchDriver driver;
    private UpdateServer updateServer;
    private ActivityController<WelcomeActivity> welcome;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Lets install clicks go straight to the install intent; one test turns this off to reach
        // the permission screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // As on a phone, the app's external cache lies in the external storage the file provider
        // shares; its roots are read again for this test's folders.
        ShadowEnvironment.setExternalStorageDirectory(app.getExternalCacheDir().getParentFile().getParentFile().toPath());
        // FileProvider keeps its parsed roots in this static map, which can outlive one test, so
        // it is emptied here.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        // Either field may be null when the test never started it.
        if (driver != null) {
            driver.stop();
        }
        if (updateServer != null) {
            updateServer.stop();
        }
    }

    // Welcome

    @Test
    public void welcomeShowsDownloadOrHomeAndTheTipsOnlyOnce() throws Exception {
        // No driver is installed yet, so the download fragment and the tips dialog appear.
        WelcomeActivity first = startWelcome();
        assertTrue(current(first) instanceof DownloadFragment);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TipsDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Counted so the test can show that the second launch adds no dialog.
        int shown = ShadowDialog.getShownDialogs().size();

        // The second welcome finds the installed driver and shows home without the tips.
        installDriver(DRIVER, 5000);
        WelcomeActivity second = startWelcome();
        assertTrue(current(second) instanceof HomeFragment);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void welcomeNeedsTheDriverCopiedInPlace() throws Exception {
        // Installed, but its apk cannot be read: no copy, so the download screen.
        File apk = installDriver(DRIVER, 5000);
        // Deleting the source apk leaves the package registered but unreadable.
        apk.delete();
        WelcomeActivity activity = startWelcome();
        assertTrue(current(activity) instanceof DownloadFragment);
        // Where the welcome keeps its copy of the driver apk.
        File copy = new File(app.getExternalFilesDir(null), DRIVER + ".apk");
        assertFalse(copy.exists());

        // A copy of another driver version is replaced, and a resume re-checks.
        write(copy, 100);
        write(apk, 5000);
        welcome.pause().resume();
        // Runs work that the resume posts, such as the fragment switch, before it is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof HomeFragment);
        assertEquals(5000, copy.length());
    }

    // Download screen

    @Test
    public void downloadFetchesTheApkWithTheRingThenAsksToInstall() throws Exception {
        startUpdateServer();
        DownloadFragment fragment = (DownloadFragment) current(startWelcome());
        Button sure = fragment.getView().findViewById(R.id.sure);
        // The button's tag names its action: download, install or open.
        assertEquals("download", sure.getTag());
        sure.performClick();
        File apk = new File(app.getExternalCacheDir(), "RensaRix_app.apk");
        // Waits until the finished download starts the install intent. The idle that follows
        // delivers any progress still posted.
        Intent install = waitForStartedActivity();
        ShadowLooper.idleMainLooper();
        // 4000 bytes is the size of the served app.apk.
        assertEquals(4000, apk.length());
        assertInstall(install);
        View ring = fragment.getView().findViewById(R.id.download_view);
        // The ring's fields are read by reflection; 100 is the final percent.
        assertEquals(100, (int) ReflectionHelpers.getField(ring, "textprogress"));
        assertEquals(app.getString(R.string.down_finish), ReflectionHelpers.getField(ring, "msg"));
    }

    @Test
    public void finishedDownloadOffersInstallAndRedownload() throws Exception {
        // Up to 3000 bytes is an unfinished download: download again.
        File apk = new File(app.getExternalCacheDir(), "RensaRix_app.apk");
        // 3000 bytes still counts as unfinished; one more byte, 3001, counts as finished.
        write(apk, 3000);
        DownloadFragment fragment = (DownloadFragment) current(startWelcome());
        Button sure = fragment.getView().findViewById(R.id.sure);
        View redownload = fragment.getView().findViewById(R.id.redownload);
        assertEquals("download", sure.getTag());
        assertEquals(View.GONE, redownload.getVisibility());

        write(apk, 3001);
        // The fragment re-checks the file on resume.
        welcome.pause().resume();
        assertEquals("install", sure.getTag());
        assertEquals(app.getString(R.string.install), sure.getText().toString());
        assertEquals(View.VISIBLE, redownload.getVisibility());
        sure.performClick();
        // As throughout this class, started activities are read from the application's shadow.
        assertInstall(shadowOf(app).getNextStartedActivity());

        // Without the permission to install, the setting that grants it opens first.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // The same click now opens the unknown-sources setting instead of installing.
        sure.performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the permission restored and a server running, redownload replaces the 3001-byte
        // file with the served 4000 bytes.
        startUpdateServer();
        redownload.performClick();
        assertInstall(waitForStartedActivity());
        assertEquals(4000, apk.length());
    }

    @Test
    public void downloadWithoutNetworkSaysSo() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the fragment treat the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        DownloadFragment fragment = (DownloadFragment) current(startWelcome());
        fragment.getView().findViewById(R.id.sure).performClick();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // The click stops before any file is created.
        assertFalse(new File(app.getExternalCacheDir(), "RensaRix_app.apk").exists());
    }

    @Test
    public void installedDriverIsOffered() throws Exception {
        // The branded driver counts here, but the welcome checks only the driver's own package.
        installDriver(BRANDED_DRIVER, 5000);
        DownloadFragment fragment = (DownloadFragment) current(startWelcome());
        Button sure = fragment.getView().findViewById(R.id.sure);
        // The open tag and the open_tips text show that the fragment found the branded package.
        assertEquals("open", sure.getTag());
        assertEquals(app.getString(R.string.open_tips), ((TextView) fragment.getView().findViewById(R.id.tips)).getText().toString());
        sure.performClick();
        // Opening launches that package through the launcher filter that installDriver registers.
        assertEquals(BRANDED_DRIVER, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    // Home fragment

    @Test
    public void homeShowsTheDriverStatus() throws Exception {
        installDriver(DRIVER, 5000);
        HomeFragment fragment = (HomeFragment) current(startWelcome());
        final TextView result = fragment.getView().findViewById(R.id.result);
        // No TouchDriver is running yet, so the status check ends in active_failed and the result
        // image is disabled.
        waitFor(textIs(result, R.string.active_failed));
        assertFalse(fragment.getView().findViewById(R.id.result_image).isEnabled());

        // The activation broadcast asks again.
        driver = new TouchDriver();
        // The driver runs before the broadcast, so the re-check that the broadcast triggers
        // succeeds.
        driver.start();
        app.sendBroadcast(new Intent("com.rensarix.nativereflect.action"));
        waitFor(textIs(result, R.string.active_success));
        assertTrue(fragment.getView().findViewById(R.id.result_image).isEnabled());
    }

    @Test
    public void usbBroadcastStartsTheWaitingAnimation() throws Exception {
        installDriver(DRIVER, 5000);
        HomeFragment fragment = (HomeFragment) current(startWelcome());
        // Waits for the first status check to settle before sending the USB broadcast.
        waitFor(textIs((TextView) fragment.getView().findViewById(R.id.result), R.string.active_failed));
        View anim = fragment.getView().findViewById(R.id.anim);
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        // Broadcasts are delivered when the main looper runs, so idling applies this one.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, anim.getVisibility());

        // Still not active after 30 s: the animation stops with a hint.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(View.GONE, anim.getVisibility());
        assertEquals(app.getString(R.string.active_failed_tips), ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        // A connect followed by a disconnect ends with the animation hidden.
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, anim.getVisibility());
    }

    @Test
    public void updateAsksTheUpdateServer() throws Exception {
        installDriver(DRIVER, 5000);
        HomeFragment fragment = (HomeFragment) current(startWelcome());
        View update = fragment.getView().findViewById(R.id.update);
        File root = startUpdateServer();
        File answer = new File(root, "home/file/software.json");
        // The original answer is kept so the renamed one can be built from it later.
        byte[] served = Files.readAllBytes(answer.toPath());

        // The server's version is newer than this app's: it downloads and asks to install.
        update.performClick();
        assertInstall(waitForStartedActivity());
        assertEquals(app.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());

        // This app is as new as the server's: latest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1000;
        update.performClick();
        waitFor(toastIs(R.string.is_latest));

        // An answer that is not a success, or names a file outside the cache: error.
        Files.write(answer.toPath(), "{\"code\":0,\"msg\":\"fail\"}".getBytes("UTF-8"));
        update.performClick();
        waitFor(toastIs(R.string.update_error));
        // Clears the earlier error toast, so the next wait can only pass on a new one.
        ShadowToast.reset();
        // Setting versionCode back to 0 lets the version check pass, so the file name is reached.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        // Renames the served apk so that its path climbs out of the cache folder.
        Files.write(answer.toPath(), new String(served, "UTF-8").replace("RensaRix_app.apk", "../x.apk").getBytes("UTF-8"));
        update.performClick();
        waitFor(toastIs(R.string.update_error));
        // No install was started for the rejected name.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void guideAndResultImageOpenTheirScreens() throws Exception {
        installDriver(DRIVER, 5000);
        WelcomeActivity activity = startWelcome();
        View view = current(activity).getView();
        // The guide step opens ActiveActivity.
        view.findViewById(R.id.active_step).performClick();
        assertEquals(ActiveActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        view.findViewById(R.id.result_image).performClick();
        assertEquals(DRIVER, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // With the driver package gone, the same click shows need_install and switches to the
        // download fragment.
        shadowOf(app.getPackageManager()).removePackage(DRIVER);
        view.findViewById(R.id.result_image).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.need_install), ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof DownloadFragment);
    }

    // helpers

    private WelcomeActivity startWelcome() {
        // Started from a screen of the app, as its callers do.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WelcomeActivity.startActivity(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // setup() runs the screen through resume. The controller is kept so tests can pause and
        // resume it.
        welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        // Runs work posted during startup, such as the first fragment commit.
        ShadowLooper.idleMainLooper();
        return welcome.get();
    }

    private static Fragment current(WelcomeActivity activity) {
        // Commits waiting transactions so that a fragment just chosen is found in R.id.layout.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout);
    }

    private File installDriver(String pkg, int size) throws IOException {
        File apk = new File(tmp.getRoot(), pkg + ".apk");
        write(apk, size);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The apk in the temporary folder becomes the package's sourceDir, which is where the
        // welcome copies from.
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // A launcher activity lets the package's launch intent resolve; the open actions start
        // that intent.
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        // Returned so tests can delete or rewrite the source apk.
        return apk;
    }

    private static void write(File file, int size) throws IOException {
        // Creates missing parent folders. FileOutputStream truncates an existing file, so the
        // result always has exactly size zero bytes.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }

    /**
     * The update stand-in, serving its app-update answer and an apk of 4000 bytes.
     */
    private File startUpdateServer() throws Exception {
        // newFolder fails if www already exists, so this helper can run only once per test.
        File root = tmp.newFolder("www");
        File answer = new File(root, "home/file/software.json");
        answer.getParentFile().mkdirs();
        // The answer is copied so that tests can rewrite it without touching UpdateServer.DATA.
        Files.copy(new File(UpdateServer.DATA, "home/file/software.json").toPath(), answer.toPath());
        // app.apk gives the download its 4000 bytes.
        write(new File(root, "app.apk"), 4000);
        updateServer = new UpdateServer(root);
        updateServer.start();
        return root;
    }

    private static void assertInstall(Intent intent) {
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The data uri must come from the app's file provider authority.
        assertEquals("com.rensarix.nativereflect.fileprovider", intent.getData().getAuthority());
    }

    private Intent waitForStartedActivity() throws Exception {
        // A one-element array lets the anonymous Callable hand out the intent.
        // getNextStartedActivity removes the intent from the queue, so it must be kept the first
        // time it is seen.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    private Callable<Boolean> textIs(final TextView view, final int res) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(res).equals(view.getText().toString());
            }
        };
    }

    private Callable<Boolean> toastIs(final int res) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getTextOfLatestToast returns null before any toast, and null never equals the
                // string.
                return app.getString(res).equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 s of background work.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15000 ms from now.
        long end = System.currentTimeMillis() + 15000;
        // Idles once first, so work already posted counts before the first check.
        ShadowLooper.idleMainLooper();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            // Gives background threads time to run between checks.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void downloadEndingAfterTheScreenIsGoneIsDropped() {
        DownloadFragment fragment = (DownloadFragment) current(startWelcome());
        // Takes the screen down through destroy before the callbacks arrive.
        welcome.pause().stop().destroy();
        // No assertion follows: the test passes only if neither callback throws on the destroyed
        // screen.
        fragment.downloadfinish();
        fragment.downloadfailed();
    }

    @Test
    public void updateGoesOverHttps() throws Exception {
        installDriver(DRIVER, 5000);
        HomeFragment fragment = (HomeFragment) current(startWelcome());
        startUpdateServer();
        // Stops the server's httpServer listener through its private field, so the update click
        // must still reach an install without it.
        ReflectionHelpers.<com.sun.net.httpserver.HttpServer>getField(updateServer, "httpServer").stop(0);
        fragment.getView().findViewById(R.id.update).performClick();
        assertInstall(waitForStartedActivity());
    }
}
