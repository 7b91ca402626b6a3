/*
 * Robolectric tests drive DeviceDetailActivity, DfuNotificationActivity and OtherTaskService
 * against a local UpdateServer and a bonded BlePad. setUp copies the server's data tree into a
 * per-test folder so a test can rewrite an answer, starts the server on that copy, and maps
 * bindService to the binder of one created OtherTaskService. As a result, screens that bind reach
 * the same service instance that request() calls directly. Screen tests click views and poll with
 * waitFor, which idles the main looper while downloads run on other threads. Service tests
 * register a recording Client and compare its ordered event strings, and tearDown destroys the
 * service before stopping the server.
 */
package com.rensarix.nativereflect.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothGatt;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.bean.UpdateFwNewBean;
import com.rensarix.nativereflect.fragment.DFUComplateDialogFragment;
import com.rensarix.nativereflect.fragment.UpdateAppDialogFragment;
import com.rensarix.nativereflect.inf.IDownloadCallback;
import com.rensarix.nativereflect.inf.ILocalUpdateCallback;
import com.rensarix.nativereflect.service.DfuUpdateService;
import com.rensarix.nativereflect.service.OtherTaskService;
import com.rensarix.nativereflect.service.ReadBatteryJobService;
import com.rensarix.nativereflect.utils.HttpManager;
import com.rensarix.sdk.inf.IHSConnectCallback;
import com.rensarix.sdk.util.HSUUID;
import com.rensarix.stubs.pad.BlePad;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Device details, app update and firmware update against the update server stand-in (serving a
 * copy of its data per test, so a test may change an answer) and the BLE pad stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpdateTest {
    /**
     * Bluetooth address given to the pad in connectPad, and expected back as the device address
     * extra of the DFU start intent and of the broadcasts the tests send.
     */
    private static final String PAD = "C4:7C:8D:6A:10:01";
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so edits made
     * through answer() never leak into another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the per-test copy the server answers from; answer() writes under it, and the byte
     * comparisons read the expected apk and zip from it.
     */
    private Path www;
    private UpdateServer server;
    private Application app;
    /**
     * One created service whose binder is handed to every bindService call and whose instance
     * request() calls, so screens and direct calls share its state.
     */
    private ServiceController<OtherTaskService> service;
    /**
     * Where the app update is expected to land, in the external cache directory; tests compare it
     * byte for byte with www/app.apk.
     */
    private File apk;

    @Before
    public void setUp() throws Exception {
        // Files.walk yields the root first and each directory before its entries, so every target
        // directory exists before a file is copied into it; for example
        // from/home/file/software.json becomes www/home/file/software.json.
        final Path from = UpdateServer.DATA.toPath();
        www = tmp.newFolder("www").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Casting the stream's iterator to Iterable allows a plain for-each, so the
            // IOException from Files.copy propagates out of setUp instead of needing a wrapper
            // inside a lambda.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = www.resolve(from.relativize(file).toString());
                // The root itself relativizes to an empty path, which resolves to www;
                // createDirectories accepts a folder that already exists.
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to);
                }
            }
        }
        server = new UpdateServer(www.toFile());
        // Started before any screen or service call, since both fetch from it straight away.
        server.start();
        app = RuntimeEnvironment.getApplication();
        // What the system does on bindService: hands the connection the running service's binder.
        service = Robolectric.buildService(OtherTaskService.class).create();
        // Any later bindService for this component receives this binder; a test can clear the
        // mapping with nulls to make binding yield no service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OtherTaskService.class), service.get().onBind(null));
        apk = new File(app.getExternalCacheDir(), "RensaRix_app.apk");
        // Cleared so that a file left by an earlier test cannot make a test skip its download or
        // pass the no-file checks.
        apk.delete();
    }

    @After
    public void tearDown() {
        // The service goes first, so it stops while the server it talks to is still up.
        service.destroy();
        server.stop();
    }

    /**
     * Polls for up to 30 s. Each round idles the main looper so results posted from background
     * threads run, then checks the condition on the test thread, then sleeps 10 ms; the test fails
     * once the deadline passes.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in 30 s");
    }

    /**
     * Replaces one JSON answer for the rest of the test; for example answer("software", json)
     * overwrites www/home/file/software.json.
     */
    private void answer(String name, String json) throws Exception {
        Files.write(www.resolve("home/file/" + name + ".json"), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sets this app's own long version code, which the update check compares with the versionCode
     * in the served answer.
     */
    private void installedVersion(long versionCode) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(versionCode);
    }

    /** The pad the system knows connects and finishes its handshake and its reads. */
    private BlePad connectPad(String firmware) throws Exception {
        // The third argument is the level the battery row later shows as "85%"; the name and
        // firmware arguments come back in the detail rows.
        BlePad pad = new BlePad("MUJA", PAD, 85, firmware, "MUJA Pad");
        pad.bond();
        // The connect call must return true; its finish callback is ignored because the wait below
        // watches the SDK state instead.
        assertTrue(MyApplication.getApplication().getmSdkManager().checkSystemAndConnect(new IHSConnectCallback() {
            @Override
            public void actionfinish() {
            }
        }));
        // Connection alone is not enough: the test also waits until the device info holds a
        // non-empty name, so later reads of name and firmware see real values.
        waitFor(() -> MyApplication.getApplication().getmSdkManager().isConnect()
                && !MyApplication.getApplication().getDeviceConnectReceive().getDeviceInfo().getDeviceName().isEmpty());
        return pad;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setup() runs create, start and resume, so the screen is visible and its click handlers are
     * live.
     */
    private DeviceDetailActivity details() {
        return Robolectric.buildActivity(DeviceDetailActivity.class).setup().get();
    }

    private static UpdateAppDialogFragment dialog(DeviceDetailActivity activity) {
        // Null until the update dialog has been added under its tag.
        return (UpdateAppDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(UpdateAppDialogFragment.TAG);
    }

    /**
     * True only once the dialog has a view and its confirm button shows the install text, which
     * the tests treat as the download having finished.
     */
    private boolean offersInstall(UpdateAppDialogFragment dialog) {
        return dialog != null && dialog.getView() != null
                && app.getString(R.string.install).equals(((TextView) dialog.getView().findViewById(R.id.sure)).getText().toString());
    }

    @Test
    public void appUpdateNeededShowsDialogDownloadsAndInstalls() throws Exception {
        // No installed version is set, so the served app counts as newer and the click leads to a
        // download.
        DeviceDetailActivity activity = details();
        activity.findViewById(R.id.update_app).performClick();
        waitFor(() -> offersInstall(dialog(activity)));
        UpdateAppDialogFragment dialog = dialog(activity);
        assertEquals("Fixes pad reconnection and improves stability",
                ((TextView) dialog.getView().findViewById(R.id.updatecontent)).getText().toString());
        assertEquals(100, ((ProgressBar) dialog.getView().findViewById(R.id.update_seek)).getProgress());
        // The whole served file must have arrived, not just a progress of 100.
        assertArrayEquals(Files.readAllBytes(www.resolve("app.apk")), Files.readAllBytes(apk.toPath()));
        dialog.getView().findViewById(R.id.sure).performClick();
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void appUpToDateSaysNoNeed() throws Exception {
        // With version 2 installed, the served app counts as not newer, so the outcome is a toast
        // with no dialog and no file.
        installedVersion(2);
        DeviceDetailActivity activity = details();
        activity.findViewById(R.id.update_app).performClick();
        waitFor(() -> app.getString(R.string.noneedupdate).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialog(activity));
        assertFalse(apk.exists());
    }

    @Test
    public void appAlreadyDownloadedOffersInstallWithoutDownload() throws Exception {
        // The apk is placed locally and the served copy is deleted, so any download attempt would
        // fail; reaching the install offer proves the local file was used.
        apk.getParentFile().mkdirs();
        Files.copy(www.resolve("app.apk"), apk.toPath());
        Files.delete(www.resolve("app.apk"));
        DeviceDetailActivity activity = details();
        activity.findViewById(R.id.update_app).performClick();
        waitFor(() -> offersInstall(dialog(activity)));
        assertEquals(100, ((ProgressBar) dialog(activity).getView().findViewById(R.id.update_seek)).getProgress());
        assertTrue(apk.exists());
    }

    @Test
    public void newerFirmwareOpensDfuScreen() throws Exception {
        // The pad reports 1.0.1 and the served firmware is 1.0.2, so the click must open the DFU
        // screen.
        connectPad("1.0.1");
        details().findViewById(R.id.update_fw).performClick();
        // peek leaves the intent queued so the next line can take it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DfuNotificationActivity.class.getName(), intent.getComponent().getClassName());
        // The DFU screen receives the parsed server answer under the "data" extra.
        UpdateFwNewBean bean = intent.getParcelableExtra("data");
        assertEquals("1.0.2", bean.data.get(0).getVersionName());
    }

    @Test
    public void equalFirmwareSaysUpToDate() throws Exception {
        connectPad("1.0.2");
        details().findViewById(R.id.update_fw).performClick();
        // With equal versions the outcome is a toast, and no activity is started.
        waitFor(() -> app.getString(R.string.fw_new).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firmwareWithoutPadSaysDisconnected() throws Exception {
        DeviceDetailActivity activity = details();
        // Reset so the assertion sees only this click's toast; no waiting is needed because the
        // disconnected case toasts at once.
        ShadowToast.reset();
        activity.findViewById(R.id.update_fw).performClick();
        assertEquals(app.getString(R.string.device_disconnect), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Needs a connected pad with older firmware; it builds the DFU screen from the very intent the
     * detail screen started.
     */
    private DfuNotificationActivity dfuScreen() throws Exception {
        details().findViewById(R.id.update_fw).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(DfuNotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void dfuDownloadsFirmwareAndStartsNordicService() throws Exception {
        connectPad("1.0.1");
        DfuNotificationActivity activity = dfuScreen();
        assertEquals("1.0.2", text(activity, R.id.new_version));
        assertEquals("Faster key response; lower power use", text(activity, R.id.fw_update_content));
        activity.findViewById(R.id.updatebt).performClick();
        // Disabled right after the click, so the update cannot be started twice while it runs.
        assertFalse(activity.findViewById(R.id.updatebt).isEnabled());
        // A one-slot array lets the lambda store the intent it takes. Each call consumes one
        // started service, so other services started on the way are skipped until the DFU service
        // turns up.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && DfuUpdateService.class.getName().equals(started[0].getComponent().getClassName()));
        Intent dfu = started[0];
        assertEquals(PAD, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        String zip = dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
        // The file handed to the DFU service must be the whole served firmware archive.
        assertArrayEquals(Files.readAllBytes(www.resolve("dfu/fw_1.0.2.zip")), Files.readAllBytes(new File(zip).toPath()));
        // The service comes up with the channel its foreground notification needs.
        Robolectric.buildService(DfuUpdateService.class, dfu).create();
        // Creating the service must have registered the DFU library's notification channel.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(DfuBaseService.NOTIFICATION_CHANNEL_DFU));
        // Nordic reports an error; the retry downloads again and starts the service again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, PAD));
        // LocalBroadcastManager delivers on the main thread, so idling runs the screen's error
        // handling before the retry click.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.updatebt).performClick();
        // A second DFU start proves the retry went through download and service start again.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && DfuUpdateService.class.getName().equals(started[0].getComponent().getClassName()));
    }

    @Test
    public void dfuScreenRetriesAfterAbortCountsDownOnCompletionAndNeedsService() throws Exception {
        connectPad("1.0.1");
        DfuNotificationActivity activity = dfuScreen();
        // Disabled by hand so that re-enabling by the abort broadcast can be observed without
        // running a real update.
        activity.findViewById(R.id.updatebt).setEnabled(false);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_ABORTED).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, PAD));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.updatebt).isEnabled());
        assertEquals(app.getString(R.string.update_failed_retry), ShadowToast.getTextOfLatestToast());
        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, PAD));
        ShadowLooper.idleMainLooper();
        // After completion and 9 s more, no dialog exists yet; one more second brings it, so the
        // completion dialog appears between 9 and 10 s after the broadcast.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DFUComplateDialogFragment.TAG));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DFUComplateDialogFragment.TAG)).getShowsDialog());
        // Opened from Nordic's notification (no firmware info), or without the service, it cannot start.
        DfuNotificationActivity fromNotification = Robolectric.buildActivity(DfuNotificationActivity.class,
                new Intent(app, DfuNotificationActivity.class).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, PAD)).setup().get();
        ShadowToast.reset();
        fromNotification.findViewById(R.id.updatebt).performClick();
        assertEquals(app.getString(R.string.new_fw_info_error), ShadowToast.getTextOfLatestToast());
        // Null mapping: from now on, binding yields no service.
        shadowOf(app).setComponentNameAndServiceForBindService(null, null);
        // Reuses the first screen's intent, which does carry firmware data, so the error toast
        // here comes only from the missing service.
        DfuNotificationActivity unbound = Robolectric.buildActivity(DfuNotificationActivity.class, activity.getIntent()).setup().get();
        ShadowToast.reset();
        unbound.findViewById(R.id.updatebt).performClick();
        assertEquals(app.getString(R.string.new_fw_info_error), ShadowToast.getTextOfLatestToast());
        // The button stays enabled so the user can try again.
        assertTrue(unbound.findViewById(R.id.updatebt).isEnabled());
    }

    @Test
    public void detailsFollowPadBatteryNameAndFirmwareWhileResumed() throws Exception {
        BlePad pad = connectPad("1.0.1");
        ActivityController<DeviceDetailActivity> controller = Robolectric.buildActivity(DeviceDetailActivity.class).setup();
        DeviceDetailActivity activity = controller.get();
        assertEquals("85%", text(activity, R.id.batteryInfo));
        assertEquals("1.0.1", text(activity, R.id.fwVersion));
        assertEquals("MUJA", text(activity, R.id.deviceName));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // While the screen is resumed, the first pending job belongs to the battery job service.
        assertEquals(ReadBatteryJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // The pad's battery drains; the battery job's next read reaches the screen.
        BluetoothGatt gatt = shadowOf(pad.getDevice()).getBluetoothGatts().get(0);
        // Changes the value on the GATT connection the app opened, so the app's next read returns
        // 40.
        gatt.getService(HSUUID.s_Battery_Service).getCharacteristic(HSUUID.s_Battery_Level).setValue(new byte[]{40});
        // Runs the job body directly instead of waiting for the scheduler; the null parameters are
        // not inspected by this path in the test.
        Robolectric.buildService(ReadBatteryJobService.class).create().get().onStartJob(null);
        // The read result reaches the screen through the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals("40%", text(activity, R.id.batteryInfo));
        controller.pause();
        // Pausing the screen cancels the battery job.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void detailRowsCopyNumbersAndOpenTheirScreens() {
        DeviceDetailActivity activity = details();
        // Tapping a row copies the number shown in its arrow view and confirms with a toast.
        activity.findViewById(R.id.qq).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(activity, R.id.qq_arrow), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copysuccess), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.wechar).performClick();
        assertEquals(text(activity, R.id.wechat_number_arrow), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.website).performClick();
        assertEquals("http://www.vendor.example/index.php/home/index/index.html", shadowOf(app).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.device_test).performClick();
        assertEquals(DeviceTestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.device_info).performClick();
        assertEquals(PhoneInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A recording client of the service, as the screens are. */
    private static class Client implements ILocalUpdateCallback, IDownloadCallback {
        /**
         * Callbacks in arrival order; request() waits on the list's size, and the tests compare
         * the full list as a string.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void update(boolean need, String version, String log) {
            // The version is null when the answer was unusable, as the bad-answer cases expect.
            events.add("update " + need + " " + version);
        }

        @Override
        public void updateLocal(String filePath, String log) {
            events.add("local");
        }

        @Override
        public void updateFw(UpdateFwNewBean bean) {
            // Records "fw null" when the service reports no usable firmware.
            events.add("fw " + (bean == null ? null : bean.data.get(0).getVersionName()));
        }

        @Override
        public void downfinish(boolean success, String filePath) {
            events.add("downfinish " + success);
        }

        @Override
        public void download(long total, long done) {
        }

        @Override
        public void downloadfinish() {
            events.add("downloadfinish");
        }

        @Override
        public void downloadfailed() {
            events.add("downloadfailed");
        }
    }

    /**
     * Puts a fresh client in both callback slots, replacing any previous one, requires the service
     * to accept the intent, then waits until at least the given number of events arrived.
     */
    private Client request(Intent intent, int answers) throws Exception {
        Client client = new Client();
        service.get().setLocalUpdateCallback(client);
        service.get().setCallback(client);
        assertTrue(service.get().update(intent));
        waitFor(() -> client.events.size() >= answers);
        return client;
    }

    @Test
    public void versionCodesCompareAsNumbers() throws Exception {
        // Installed 9 against served "10": compared as text, "10" sorts before "9", but as numbers
        // 10 > 9, so an update is expected.
        installedVersion(9);
        answer("software", "{\"code\":1,\"data\":[{\"versionCode\":\"10\",\"versionName\":\"1.10\",\"fullName\":\"RensaRix_app.apk\",\"path\":\"http://updates.example/app.apk\"}]}");
        assertEquals("[update true 1.10, downfinish true]", request(OtherTaskService.getUpdateIntent(), 2).events.toString());
        // Served "9" equals the installed 9, so no update is reported and nothing is downloaded.
        answer("software", "{\"code\":1,\"data\":[{\"versionCode\":\"9\",\"versionName\":\"1.9\",\"fullName\":\"RensaRix_app.apk\"}]}");
        assertEquals("[update false 1.9]", request(OtherTaskService.getUpdateIntent(), 1).events.toString());
    }

    @Test
    public void badOrEmptyAnswersUpdateNothing() throws Exception {
        // Empty body, non-JSON body, code 0, an empty data list, a non-numeric versionCode, and a
        // fullName with parent-directory segments; each must end as "update false null".
        String[] bad = {"", "<html>busy</html>", "{\"code\":0,\"data\":[{\"versionCode\":\"5\"}]}", "{\"code\":1,\"data\":[]}",
                "{\"code\":1,\"data\":[{\"versionCode\":\"v5\"}]}", "{\"code\":1,\"data\":[{\"versionCode\":\"5\",\"fullName\":\"../../x.apk\"}]}"};
        for (String json : bad) {
            answer("software", json);
            // The JSON is the assertion message, so a failure names the case that broke.
            assertEquals(json, "[update false null]", request(OtherTaskService.getUpdateIntent(), 1).events.toString());
        }
        for (String json : new String[]{"", "{\"code\":0,\"data\":[{\"versionName\":\"1.0.3\"}]}", "{\"code\":1,\"data\":[]}"}) {
            answer("firmware", json);
            // Each firmware case reports a null bean.
            assertEquals(json, "[fw null]", request(OtherTaskService.getUpdateFwIntent(), 1).events.toString());
        }
        // With the firmware answer missing altogether, the result is also a null bean.
        Files.delete(www.resolve("home/file/firmware.json"));
        assertEquals("[fw null]", request(OtherTaskService.getUpdateFwIntent(), 1).events.toString());
        // An intent without any known action is refused by returning false.
        assertFalse(service.get().update(new Intent()));
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        // Without the served apk, the check still reports the update and then the download
        // failure, leaving no partial file.
        Files.delete(www.resolve("app.apk"));
        assertEquals("[update true 1.1, downloadfailed]", request(OtherTaskService.getUpdateIntent(), 2).events.toString());
        assertFalse(apk.exists());
        // A firmware left from an earlier download must not outlive a failed one.
        File zip = new File(app.getExternalCacheDir(), "dfu.zip");
        Files.copy(www.resolve("dfu/fw_1.0.2.zip"), zip.toPath());
        // A direct download request: a flag, the target path and the source URL, here pointing at
        // a file the server does not have.
        Intent download = new Intent().putExtra("com.download", true).putExtra("com.downloadfilepath", zip.getPath())
                .putExtra("com.downloadurlonHandleIntent", "http://updates.example/dfu/missing.zip");
        assertEquals("[downloadfailed]", request(download, 1).events.toString());
        assertFalse(zip.exists());
        // The same intent with a served URL must finish and leave the file in place.
        download.putExtra("com.downloadurlonHandleIntent", "http://updates.example/dfu/fw_1.0.2.zip");
        assertEquals("[downloadfinish]", request(download, 1).events.toString());
        assertTrue(zip.exists());
        // After both downloads end, the shared HttpManager no longer reports a download in
        // progress.
        assertFalse(HttpManager.getInstance().isIsdownload());
    }

    @Test
    public void dfuScreenAsksAgainForADeniedStoragePermissionThatMayBeExplained() {
        String storage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The system reports that a rationale may be shown for storage, which selects the
        // ask-again path.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        DfuNotificationActivity activity = Robolectric.buildActivity(DfuNotificationActivity.class).setup().get();
        // Request code 1 with location granted (0, PERMISSION_GRANTED) and storage denied (-1,
        // PERMISSION_DENIED).
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, storage}, new int[]{0, -1});
        assertEquals(app.getString(R.string.permission_allow), ShadowToast.getTextOfLatestToast());
        // The screen stays open instead of finishing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void updateChecksAndTheirDownloadsGoOverHttps() throws Exception {
        // Stops the listener kept in the server's httpServer field with no delay, so the checks
        // and downloads below must succeed without it.
        org.robolectric.util.ReflectionHelpers.<com.sun.net.httpserver.HttpServer>getField(server, "httpServer").stop(0);
        assertEquals("[update true 1.1, downfinish true]", request(OtherTaskService.getUpdateIntent(), 2).events.toString());
        assertEquals("[fw 1.0.2]", request(OtherTaskService.getUpdateFwIntent(), 1).events.toString());
    }

    @Test
    public void batteryJobNeedsNeitherChargingNorNetwork() {
        ReadBatteryJobService.startBatteryJob(app, 60);
        // The first pending job is the one just scheduled.
        android.app.job.JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertFalse(job.isRequireCharging());
        assertEquals(android.app.job.JobInfo.NETWORK_TYPE_NONE, job.getNetworkType());
    }
}
