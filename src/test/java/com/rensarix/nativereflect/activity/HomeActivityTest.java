/*
 * Robolectric tests of HomeActivity with games registered in ShadowPackageManager and rows stored
 * through DBUtils, which answers through callbacks on its own thread. Helpers install launchable
 * packages and insert rows while blocking on latches. drain() alternates a database round trip
 * with idling the main looper, so results from the database thread reach the screen before
 * assertions. Grids are measured and laid out by settle() before view holders are fetched, because
 * a RecyclerView has holders only for laid-out positions. windowView searches the views added to
 * the window manager, where the floating button and toast live.
 */
package com.rensarix.nativereflect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.activity.present.HomeActivityPresent;
import com.rensarix.nativereflect.bean.KeyBean;
import com.rensarix.nativereflect.bean.UpdateFwNewBean;
import com.rensarix.nativereflect.db.DBBaseBean;
import com.rensarix.nativereflect.db.DBUtils;
import com.rensarix.nativereflect.db.bean.AddGame;
import com.rensarix.nativereflect.db.bean.KeyConfig;
import com.rensarix.nativereflect.fragment.DeviceConnectDialogFragment;
import com.rensarix.nativereflect.fragment.DfuAutoUpdateFragment;
import com.rensarix.nativereflect.fragment.HomeActiveDialogFragment;
import com.rensarix.nativereflect.fragment.UpdateAppDialogFragment;
import com.rensarix.nativereflect.inf.ILocalUpdateCallback;
import com.rensarix.nativereflect.plug.WindowToast;
import com.rensarix.nativereflect.utils.GsonUtils;
import com.rensarix.nativereflect.utils.SharePerfenceUtils;
import com.rensarix.sdk.bean.HSBaseKeyBean;
import com.rensarix.stubs.driver.TouchDriver;
import com.rensarix.stubs.pad.BlePad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The home screen from the launcher, on games installed in the test's package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    // Key 7 with two steps and key 8 with one, in the seeded presets' form.
    private static final String CONFIG = "{\"7\":[{\"hsKeyData\":{\"isPressGun\":false,\"keyCode\":7,\"keyDelayTime\":0,\"keyIndex\":0,"
            + "\"keyPointId\":0,\"keyType\":0,\"multClickDegree\":10,\"pressGunDegree\":0,\"mPhyRect\":{\"bottom\":0.46,\"left\":13.8,"
            + "\"right\":6.2,\"top\":5.8},\"mappingPoint\":{\"x\":184.0,\"y\":1485.0},\"point\":{\"x\":79.0,\"y\":1485.0}}},"
            + "{\"hsKeyData\":{\"keyCode\":7,\"keyDelayTime\":250,\"keyIndex\":1,\"point\":{\"x\":378.0,\"y\":1799.0}}}],"
            + "\"8\":[{\"hsKeyData\":{\"keyCode\":8,\"point\":{\"x\":206.0,\"y\":1573.0}}}]}";
    /**
     * The running application, which also holds the key, plug and Linux service managers the tests
     * inspect.
     */
    private MyApplication app;
    private ShadowPackageManager packages;
    /**
     * Kept so tests can pause and resume the same screen.
     */
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        // The floating toast keeps its one shown view in a static, which outlives an application.
        ReflectionHelpers.setStaticField(WindowToast.class, "toast", null);
        app = MyApplication.getApplication();
        packages = shadowOf(app.getPackageManager());
    }

    @Test
    public void gridShowsSavedGamesStillInstalledInSavedOrderAndAddCell() throws Exception {
        // Installed in one order and saved in another, to show that the grid follows the saved
        // order.
        install("com.game.b", "B Game");
        install("com.game.a", "A Game");
        insert(new AddGame(-1, "com.game.b", "B Game"));
        // Saved but never installed, so the grid must leave it out.
        insert(new AddGame(-1, "com.game.gone", "Gone"));
        insert(new AddGame(-1, "com.game.a", "A Game"));
        HomeActivity home = launch();
        // Two installed games plus the trailing add cell.
        assertEquals(3, grid(home).getAdapter().getItemCount());
        assertEquals("B Game", cellName(home, 0));
        assertEquals("A Game", cellName(home, 1));
        assertEquals(home.getString(R.string.add_game), cellName(home, 2));
    }

    @Test
    public void addCellOffersLaunchableAppsSavesChoiceAndRefusesSecondAdd() throws Exception {
        install("com.game.a", "A Game");
        HomeActivity home = launch();
        chooseInAddDialog(home, "A Game");
        assertEquals("A Game", cellName(home, 0));
        // The choice is stored in the database, not only shown.
        assertEquals(1, savedGames().size());
        chooseInAddDialog(home, "A Game");
        // Choosing the same app again is refused with a toast and stores nothing.
        assertEquals(home.getString(R.string.app_has_add), ShadowToast.getTextOfLatestToast());
        assertEquals(1, savedGames().size());
        // One game plus the add cell.
        assertEquals(2, grid(home).getAdapter().getItemCount());
    }

    @Test
    public void deleteListRemovesGame() throws Exception {
        install("com.game.a", "A Game");
        insert(new AddGame(-1, "com.game.a", "A Game"));
        HomeActivity home = launch();
        // The manage button shows the delete list.
        home.findViewById(R.id.manage).performClick();
        RecyclerView list = home.findViewById(R.id.delete_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Laid out first so that getChildAt(0) returns a row.
        settle(list);
        list.getChildAt(0).findViewById(R.id.remove_app).performClick();
        // The delete runs on the database thread; draining lets its result and the toast arrive.
        drain();
        assertEquals(home.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, savedGames().size());
        assertEquals(1, grid(home).getAdapter().getItemCount());
    }

    @Test
    public void openGameLoadsItsConfigLaunchesItAndShowsFloat() throws Exception {
        install("com.game.a", "A Game");
        insert(new AddGame(-1, "com.game.a", "A Game"));
        // Keeps the row id so the package can be pointed at this config.
        long id = insert(new KeyConfig(-1, "com.game.a", "mine", CONFIG));
        // One game keeps one config per description.
        assertEquals(-1, insert(new KeyConfig(-1, "com.game.a", "mine", "{}")));
        // The same description under another package is accepted.
        assertTrue(insert(new KeyConfig(-1, "com.game.b", "mine", "{}")) > 0);
        // Marks the inserted config as the chosen one for com.game.a.
        SharePerfenceUtils.getInstance().putAppConfig("com.game.a", id);
        HomeActivity home = launch();
        openCell(home, 0);
        HashMap<Integer, List<HSBaseKeyBean>> keys = app.getHsKeyBeanManager().getDefineKeyMap();
        // Key 7 has two steps in CONFIG, so its list has two entries.
        assertEquals(2, keys.get(7).size());
        // Loaded steps are KeyBean instances, not just the base type.
        assertTrue(keys.get(7).get(1) instanceof KeyBean);
        assertEquals(250, keys.get(7).get(1).getHsKeyData().getKeyDelayTime());
        // The mPhyRect of the first step comes back as its phyRect.
        assertEquals(13.8f, keys.get(7).get(0).getHsKeyData().getPhyRect().left, 0.001);
        assertEquals(206f, keys.get(8).get(0).getHsKeyData().getPoint().x, 0);
        // What the editor saves reads back the same.
        String saved = GsonUtils.toConfig(keys);
        // Saving keeps the mappingPoint field under the same name and number format as the input.
        assertTrue(saved.contains("\"mappingPoint\":{\"x\":184.0,\"y\":1485.0}"));
        HashMap<Integer, List<HSBaseKeyBean>> again = GsonUtils.fromConfig(saved);
        assertEquals(1799f, again.get(7).get(1).getHsKeyData().getPoint().y, 0);
        // The launch resolves to the Main activity that install() registered for the package.
        assertEquals(new ComponentName("com.game.a", "com.game.a.Main"), shadowOf(home).getNextStartedActivity().getComponent());
        assertEquals("com.game.a", app.getPlugManager().getPkgName());
        // Opening a game adds the floating button to the window manager.
        assertNotNull(windowView(R.id.float_button));
    }

    @Test
    public void openGameWithoutConfigTipsAndLaunchesAndGoneConfigFallsBackToDefault() throws Exception {
        install("com.game.a", "A Game");
        install("com.game.b", "B Game");
        insert(new AddGame(-1, "com.game.a", "A Game"));
        insert(new AddGame(-1, "com.game.b", "B Game"));
        HomeActivity home = launch();
        openCell(home, 0);
        // With no config, the floating toast shows the no-config tip and the game still launches
        // with an empty key map.
        assertEquals(home.getString(R.string.noconfigtips), ((TextView) windowView(R.id.toasttext)).getText().toString());
        assertEquals("com.game.a", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(app.getHsKeyBeanManager().getDefineKeyMap().isEmpty());
        // A chosen config that is gone: the stored default is loaded.
        SharePerfenceUtils.getInstance().putAppConfig("com.game.b", 99);
        // The stored default read from the "data" preferences; with it, key 7 again gets two
        // steps.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("default_config", CONFIG).commit();
        openCell(home, 1);
        assertEquals(2, app.getHsKeyBeanManager().getDefineKeyMap().get(7).size());
        assertEquals("com.game.b", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
        // Text that is not JSON gives null instead of throwing.
        assertNull(GsonUtils.fromConfig("not json"));
    }

    @Test
    public void activateDriver() throws Exception {
        HomeActivity home = launch();
        // No driver on its status port: the activation guide.
        home.findViewById(R.id.active_driver).performClick();
        // With no driver answering, the click ends in the activation guide dialog.
        assertTrue(waitFor(home, () -> home.getSupportFragmentManager().findFragmentByTag(HomeActiveDialogFragment.TAG) instanceof HomeActiveDialogFragment));
        // The driver answers: a status request, and the screen shows it active.
        TouchDriver driver = new TouchDriver();
        driver.start();
        try {
            home.findViewById(R.id.active_driver).performClick();
            // Polled, because the driver's answer comes over a socket and then through the main
            // looper.
            assertTrue(waitFor(home, () -> home.getString(R.string.driver_active).equals(text(home, R.id.driver_status))));
            assertTrue(driver.getReceived().contains("a"));
            // Already active: answered at once.
            home.findViewById(R.id.active_driver).performClick();
            assertEquals(home.getString(R.string.linux_success), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped even on failure, so the driver does not keep running into later tests.
            driver.stop();
        }
    }

    @Test
    public void statusFollowsLinuxServiceManagerAndAutoConnect() throws Exception {
        HomeActivity home = launch();
        assertEquals(home.getString(R.string.device_unconnected), text(home, R.id.device_status));
        assertEquals(home.getString(R.string.driver_inactive), text(home, R.id.driver_status));
        assertEquals(home.getString(R.string.touch_dev_none), text(home, R.id.touch_status));
        // Marking the touch device created and notifying changes all three status rows together.
        app.getLinuxServiceManager().setCreatTouchDev(true);
        app.getLinuxServiceManager().notifyUi();
        drain();
        assertEquals(home.getString(R.string.device_connected), text(home, R.id.device_status));
        assertEquals(home.getString(R.string.driver_active), text(home, R.id.driver_status));
        assertEquals(home.getString(R.string.touch_dev_created), text(home, R.id.touch_status));
        // A pad the system knows reconnects by itself when the screen comes back.
        new BlePad("MUJA", "11:22:33:44:55:66", 80, "1.0.1", "MUJA").bond();
        controller.pause();
        // Set while paused, so the resume sees a disconnected device and starts connecting.
        app.getLinuxServiceManager().setDeviceBleConnect(false);
        controller.resume();
        assertEquals(home.getString(R.string.in_auto_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(home.getString(R.string.connecting), text(home, R.id.device_status));
    }

    @Test
    public void deviceButtonsAndUpdateOffers() throws Exception {
        HomeActivity home = launch();
        home.findViewById(R.id.connect_device).performClick();
        drain();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(DeviceConnectDialogFragment.TAG) instanceof DeviceConnectDialogFragment);
        home.findViewById(R.id.device_detail).performClick();
        assertEquals(DeviceDetailActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // What the update service reports to the presenter.
        HomeActivityPresent present = ReflectionHelpers.getField(home, "present");
        ILocalUpdateCallback service = ReflectionHelpers.getField(present, "localUpdateCallback");
        service.update(true, "2.0", "new app");
        drain();
        Fragment update = home.getSupportFragmentManager().findFragmentByTag(UpdateAppDialogFragment.TAG);
        assertEquals("new app", ((TextView) update.getView().findViewById(R.id.updatecontent)).getText().toString());
        // Firmware: offered once when the pad's differs, not when it is the same.
        app.getDeviceConnectReceive().getDeviceInfo().setFirmwareVersion("1.0.1");
        app.getLinuxServiceManager().setDeviceBleConnect(true);
        service.updateFw(fw("1.0.1"));
        drain();
        assertNull(home.getSupportFragmentManager().findFragmentByTag(DfuAutoUpdateFragment.TAG));
        service.updateFw(fw("1.0.2"));
        drain();
        Fragment dfu = home.getSupportFragmentManager().findFragmentByTag(DfuAutoUpdateFragment.TAG);
        assertEquals("fix", ((TextView) dfu.getView().findViewById(R.id.updatecontent)).getText().toString());
        ((DfuAutoUpdateFragment) dfu).dismiss();
        // A UI refresh after dismissal must not offer the same firmware again.
        app.getLinuxServiceManager().notifyUi();
        drain();
        assertNull(home.getSupportFragmentManager().findFragmentByTag(DfuAutoUpdateFragment.TAG));
    }

    private static UpdateFwNewBean fw(String version) {
        // A one-entry answer with the given version, the note "fix", and a download path.
        return new Gson().fromJson("{\"code\":1,\"data\":[{\"versionName\":\"" + version + "\",\"updatemsg\":\"fix\",\"path\":\"/dfu/fw.zip\"}]}", UpdateFwNewBean.class);
    }

    /**
     * Registers a package under the given label with a Main activity carrying a MAIN/LAUNCHER
     * filter, so the app list and the launch intent both resolve to it.
     */
    private void install(String pkg, String label) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = info;
        packages.installPackage(packageInfo);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    private HomeActivity launch() throws Exception {
        // setup() runs create, start and resume; draining then applies the grid's database load.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        drain();
        return controller.get();
    }

    /**
     * Lets the database thread finish what is queued, then the main looper.
     */
    private void drain() throws Exception {
        // Each round first waits for a database read, which queues behind earlier database work,
        // and then idles the main looper; a second round covers database work that the first idle
        // queued.
        for (int i = 0; i < 2; i++) {
            savedGames();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<AddGame> savedGames() throws Exception {
        final List<AddGame> games = new ArrayList<>();
        // The read answers on another thread; the latch blocks for up to 5 s, and a timeout fails
        // the test.
        final CountDownLatch latch = new CountDownLatch(1);
        DBUtils.getInstance().getAddGame(result -> {
            games.addAll(result);
            latch.countDown();
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        return games;
    }

    private long insert(DBBaseBean bean) throws Exception {
        final long[] id = new long[1];
        final CountDownLatch latch = new CountDownLatch(1);
        DBUtils.getInstance().insert(bean, (result, rowId) -> {
            // A refused insert reports -1 instead of a row id.
            id[0] = result ? rowId : -1;
            latch.countDown();
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        return id[0];
    }

    private interface Check {
        boolean ok();
    }

    private boolean waitFor(HomeActivity home, Check check) throws Exception {
        // Up to 200 rounds of a 50 ms sleep plus a drain, about 10 s in all; the return value is
        // the final check, so callers assert it.
        for (int i = 0; i < 200 && !check.ok(); i++) {
            Thread.sleep(50);
            drain();
        }
        return check.ok();
    }

    private static RecyclerView grid(HomeActivity home) {
        return home.findViewById(R.id.game_list);
    }

    private static void settle(RecyclerView list) {
        // An exact 1080 by 1920 pass, so holders exist for the visible positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static String cellName(HomeActivity home, int position) {
        settle(grid(home));
        return ((TextView) grid(home).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.app_name)).getText().toString();
    }

    private void openCell(HomeActivity home, int position) throws Exception {
        settle(grid(home));
        grid(home).findViewHolderForAdapterPosition(position).itemView.performClick();
        drain();
    }

    private void chooseInAddDialog(HomeActivity home, String label) throws Exception {
        settle(grid(home));
        RecyclerView grid = grid(home);
        // The last adapter position is always the add cell.
        grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1).itemView.performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = -1;
        // Scans every entry and keeps the last match; with no match the position stays -1.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                position = i;
            }
        }
        // Clicking an entry saves the choice; draining applies it to the database and the grid.
        shadowOf(items).performItemClick(position);
        drain();
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private View windowView(int id) {
        // The window manager shadow lists every view added to it, including the floating windows
        // that are not part of the activity.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            View found = view.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void roundLayoutClipsToItsSizeAfterAResize() {
        // Measured and laid out at 200 and then at 100, so the clip path must follow the latest
        // size, 0..100 on both axes, and not the first one.
        com.rensarix.nativereflect.widget.RoundRelativeLayout round = new com.rensarix.nativereflect.widget.RoundRelativeLayout(app);
        for (int size : new int[]{200, 100}) {
            int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
            round.measure(spec, spec);
            round.layout(0, 0, size, size);
        }
        android.graphics.RectF clip = new android.graphics.RectF();
        ReflectionHelpers.<android.graphics.Path>getField(round, "rountPath").computeBounds(clip, true);
        assertEquals(new android.graphics.RectF(0, 0, 100, 100), clip);
    }
}
