/*
 * Robolectric tests that drive the floating key editor through its overlay windows and check what
 * reaches the key manager, the database and the shared preferences. Before each test, setup clears
 * the overlays' static views, takes the application and its key manager, and waits for the seeded
 * presets. The helpers find overlay roots through the shadow window manager, tap views and then
 * run the main looper, poll with a timeout, and turn the database's callback queries into blocking
 * calls with latches. The tests first cover the editor's jobs, then its rules: preset seeding,
 * value limits and the thread that changes lists.
 */
package com.rensarix.nativereflect.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.activity.DeviceTestActivity;
import com.rensarix.nativereflect.bean.KeyBean;
import com.rensarix.nativereflect.db.DBUtils;
import com.rensarix.nativereflect.db.DbDefineConfigHelp;
import com.rensarix.nativereflect.db.bean.DefineTitle;
import com.rensarix.nativereflect.db.bean.KeyConfig;
import com.rensarix.nativereflect.db.inf.IDBQueryCallback;
import com.rensarix.nativereflect.impl.HSHandleTouchEventImpl;
import com.rensarix.nativereflect.impl.HSKeyBeanManagerImpl;
import com.rensarix.nativereflect.plug.drag.Keyview;
import com.rensarix.nativereflect.plug.drag.macroconfig.MacroTimeSet;
import com.rensarix.nativereflect.plug.drag.main.PlugAddConfig;
import com.rensarix.nativereflect.plug.drag.main.PlugChoiceConfig;
import com.rensarix.nativereflect.plug.drag.main.PlugChoiceDefineConfig;
import com.rensarix.nativereflect.plug.drag.main.PlugKeyAttbConfig;
import com.rensarix.nativereflect.plug.viewhelp.KeyAttrSettingHelp;
import com.rensarix.nativereflect.utils.GsonUtils;
import com.rensarix.nativereflect.utils.SharePerfenceUtils;
import com.rensarix.nativereflect.utils.Utils;
import com.rensarix.sdk.bean.HSBaseKeyBean;
import com.rensarix.sdk.bean.HSKeyData;
import com.rensarix.sdk.util.HSTouchMapKeyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The floating key editor from the app's start: the device test screen puts up the float with keys
 * 5 to 8 mapped at their centre points, for the app's own package.
 */
@RunWith(RobolectricTestRunner.class)
public class PlugEditorTest {
    /**
     * Set again before every test by setup, so each test works on the application object current
     * for that test.
     */
    private MyApplication app;
    /**
     * Key manager of the application; the tests read the live key map and edit mode through it,
     * never through the views alone.
     */
    private HSKeyBeanManagerImpl keys;

    @Before
    public void setUp() throws Exception {
        // The overlays keep their one shown view in statics, which outlive an emulated application.
        for (Class<?> c : new Class<?>[]{WindowGuideView.class, WindowToast.class, WindowAnim.class}) {
            // Every field whose type is its own class is cleared with a null target, which
            // reflection accepts only for static fields.
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Taken after the overlays are cleared, so no earlier view leaks into this test's windows.
        app = MyApplication.getApplication();
        keys = app.getHsKeyBeanManager();
        // The presets are seeded at the start; wait for them, so they do not race the tests.
        waitFor(() -> !SharePerfenceUtils.getInstance().getValue(DbDefineConfigHelp.KEY).isEmpty());
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every task already due on the main looper; posted UI work done by a listener is
        // only seen after this.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls a condition for at most 5000 ms, running the main looper before each check so
     * callbacks posted from background threads can land. The 10 ms sleep gives those threads time
     * to work between rounds.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
            // The check comes after the condition, so a condition that turns true on the last
            // round still passes; otherwise the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Root views currently added to the emulated window manager, which is how every overlay in
     * these tests is found.
     */
    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * The loop never breaks, so with several matching windows the last one in the list is
     * returned; null when none match.
     */
    private <T extends View> T window(Class<T> type) {
        T found = null;
        for (View v : windows()) {
            if (type.isInstance(v)) {
                found = type.cast(v);
            }
        }
        return found;
    }

    /**
     * First root whose tree holds the id; findViewById also matches the root itself, so the root
     * may be that view.
     */
    private View windowWith(int id) {
        for (View v : windows()) {
            if (v.findViewById(id) != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Advancing the clock past the toast's life removes its window, so the next call waits for a
     * new toast instead of reading this one's text at once.
     */
    private String toast() throws Exception {
        waitFor(() -> window(WindowToast.class) != null);
        String text = ((TextView) window(WindowToast.class).findViewById(R.id.toasttext)).getText().toString();
        // The toast goes after 2.5 s; the next one can show then.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return text;
    }

    /**
     * Idling after the click lets any work the listener posted run before the test checks its
     * effects.
     */
    private void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Starts the device test screen and opens the editor from the float.
     */
    private ViewGroup openEditor() {
        // Setup runs the activity up to resumed, which puts up the float; idling first lets that
        // window be added before it is looked up and tapped.
        Robolectric.buildActivity(DeviceTestActivity.class).setup();
        idle();
        windowWith(R.id.float_button).performClick();
        idle();
        // The editor window is found by the content id, then the content group itself is taken
        // from it; its children are the key views.
        return (ViewGroup) windowWith(R.id.key_content).findViewById(R.id.key_content);
    }

    /**
     * Every child is cast to Keyview, so the content must hold nothing else; returns the first
     * view whose key code matches, or null.
     */
    private Keyview keyview(ViewGroup content, int keyCode) {
        for (int i = 0; i < content.getChildCount(); i++) {
            Keyview k = (Keyview) content.getChildAt(i);
            if (k.getmKeydata().getHsKeyData().getKeyCode() == keyCode) {
                return k;
            }
        }
        return null;
    }

    private static HSKeyData data(HSBaseKeyBean bean) {
        return bean.getHsKeyData();
    }

    /**
     * Turns a callback query into a blocking call: the result goes through an AtomicReference so
     * another thread's write is seen here. The wait does not run the main looper, so the callback
     * must arrive from another thread, within 5 s or the test fails.
     */
    private <T> T query(java.util.function.Consumer<IDBQueryCallback<T>> q) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        q.accept(t -> {
            result.set(t);
            latch.countDown();
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        return result.get();
    }

    /**
     * Names of the preset titles stored for a package, kept in the order the database returns
     * them.
     */
    private List<String> titles(String pkg) throws Exception {
        List<DefineTitle> list = query(cb -> DBUtils.getInstance().getDefineTitleConfig(pkg, cb));
        List<String> names = new ArrayList<>();
        for (DefineTitle t : list) {
            names.add(t.getName());
        }
        return names;
    }

    /**
     * One down, one move and one up share the same down time, 10 ms apart; the key is expected to
     * move by the up point minus the down point, (50, 60) in the first test.
     */
    private static void drag(View v, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    // ---- jobs ----

    @Test
    public void floatOpensEditorWithKeysAtTheirPointsAndDragMovesOne() {
        ViewGroup content = openEditor();
        // The first time, the guide points at the float.
        assertNotNull(window(WindowGuideView.class));
        // Opening the editor puts the key manager into edit mode.
        assertTrue(keys.isInEdit());
        assertEquals(4, content.getChildCount());
        for (int i = 0; i < content.getChildCount(); i++) {
            Keyview k = (Keyview) content.getChildAt(i);
            PointF p = data(k.getmKeydata()).getPoint();
            // The key's centre, its left plus half its layout width, must stand within half a
            // pixel of its stored point; the same holds for y with the height.
            assertEquals(p.x, k.getX() + k.getLayoutParams().width / 2f, 0.5f);
            assertEquals(p.y, k.getY() + k.getLayoutParams().height / 2f, 0.5f);
        }
        Keyview r1 = keyview(content, 7);
        assertEquals("R1", r1.getText().toString());
        // The point is copied, so p keeps the start values even if the drag changes the stored
        // PointF in place.
        PointF p = new PointF(data(r1.getmKeydata()).getPoint().x, data(r1.getmKeydata()).getPoint().y);
        drag(r1, p.x, p.y, p.x + 50, p.y + 60);
        // The moved point is read back from the key manager, which shows the drag reached the key
        // map and not just the view.
        PointF moved = data(keys.getBeanList(7).get(0)).getPoint();
        assertEquals(p.x + 50, moved.x, 0.01f);
        assertEquals(p.y + 60, moved.y, 0.01f);
        // A drag is not a tap: no key attributes opened.
        assertNull(window(PlugKeyAttbConfig.class));

        // Closing must remove the editor window and leave edit mode.
        click(windowWith(R.id.close_edit), R.id.close_edit);
        assertNull(windowWith(R.id.key_content));
        assertFalse(keys.isInEdit());
    }

    @Test
    public void floatIsAFortyDpButton() {
        openEditor();
        // The float is found by its button id and its window layout params are read.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) windowWith(R.id.float_button).getLayoutParams();
        assertEquals(Utils.dp2px(40), lp.width);
        assertEquals(Utils.dp2px(40), lp.height);
    }

    @Test
    public void onAGameWithNoKeysAPadKeyPressedInTheEditorGetsAKeyAtItsDefaultPoint() {
        // A game opened with no configuration: its float over an empty key map.
        app.getPlugManager().setPkgName("com.game.a");
        // Showing the float for the package just set; no stored configuration exists for it.
        app.showFloat();
        windowWith(R.id.float_button).performClick();
        idle();
        ViewGroup content = (ViewGroup) windowWith(R.id.key_content).findViewById(R.id.key_content);
        assertEquals(0, content.getChildCount());
        HSHandleTouchEventImpl.getInstance(keys).handleTouchEvent(5, 0, 0, 0, 0);
        // The same press is sent twice, yet one key view is expected, so a press on a key already
        // placed adds no second key.
        HSHandleTouchEventImpl.getInstance(keys).handleTouchEvent(5, 0, 0, 0, 0);
        idle();
        assertEquals(1, content.getChildCount());
        Keyview l1 = keyview(content, 5);
        // The manager's list for key 5 must equal a list holding just the view's bean.
        assertEquals(java.util.Collections.singletonList(l1.getmKeydata()), keys.getBeanList(5));
        // The expected position is the library's default centre point for that key code.
        PointF p = HSTouchMapKeyUtils.getCentrePoint(5);
        assertEquals(p.x, l1.getX() + l1.getLayoutParams().width / 2f, 0.5f);
        assertEquals(p.y, l1.getY() + l1.getLayoutParams().height / 2f, 0.5f);

        // With the editor closed a press adds nothing.
        click(windowWith(R.id.close_edit), R.id.close_edit);
        // After the editor is closed, a press on key 6 must leave its list empty.
        HSHandleTouchEventImpl.getInstance(keys).handleTouchEvent(6, 0, 0, 0, 0);
        idle();
        assertTrue(keys.getBeanList(6).isEmpty());
    }

    @Test
    public void inLandscapeKeysStandWhereTheirNaturalPointsTurnToAndDragsTurnBack() {
        // The rotation is set before the editor opens, so the keys are laid out in landscape.
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ViewGroup content = openEditor();
        Keyview r1 = keyview(content, 7);
        PointF p = new PointF(data(r1.getmKeydata()).getPoint().x, data(r1.getmKeydata()).getPoint().y);
        int h = ScreenUtils.getScreenHeight();
        // Half the width is used for both axes, which fits only a square key.
        float half = r1.getLayoutParams().width / 2f;
        assertEquals(p.y, r1.getX() + half, 0.5f);
        // Landscape shows a point at (x, y) at view centre (y, h - x). With h = 800 and a point at
        // (100, 200) the centre is (200, 700); dragging by (50, 60) moves it to (250, 760), which
        // maps back to the point (40, 250), that is (x - 60, y + 50).
        assertEquals(h - p.x, r1.getY() + half, 0.5f);
        drag(r1, p.y, h - p.x, p.y + 50, h - p.x + 60);
        assertEquals(p.x - 60, data(r1.getmKeydata()).getPoint().x, 0.01f);
        assertEquals(p.y + 50, data(r1.getmKeydata()).getPoint().y, 0.01f);
    }

    @Test
    public void saveConfigNeedsANameSavesTheKeysAsTheGamesConfigAndRefusesTheSameName() throws Exception {
        openEditor();
        String pkg = app.getPackageName();
        // The save button opens the add-config window, found next by its class.
        click(windowWith(R.id.save_config), R.id.save_config);
        PlugAddConfig add = window(PlugAddConfig.class);
        // Saving with the name left empty must be refused with the empty-name toast.
        click(add, R.id.save);
        assertEquals(app.getString(R.string.config_empty_tips), toast());

        ((EditText) add.findViewById(R.id.detail)).setText("mine");
        click(add, R.id.save);
        assertEquals(app.getString(R.string.save_success), toast());
        // A successful save closes the add-config window.
        assertNull(window(PlugAddConfig.class));
        List<KeyConfig> saved = query(cb -> DBUtils.getInstance().getAllConfig(pkg, cb));
        assertEquals(1, saved.size());
        // The new row's id becomes the package's current configuration in the shared preferences.
        assertEquals(saved.get(0).getId(), SharePerfenceUtils.getInstance().getAppConfig(pkg));
        // The stored JSON holds the editor's four keys.
        assertEquals(4, GsonUtils.fromConfig(saved.get(0).getConfig()).size());

        // A second save under the same name must be refused with the repeat toast.
        click(windowWith(R.id.save_config), R.id.save_config);
        add = window(PlugAddConfig.class);
        ((EditText) add.findViewById(R.id.detail)).setText("mine");
        click(add, R.id.save);
        assertEquals(app.getString(R.string.save_repeat), toast());
    }

    /**
     * Inserts a configuration for this package holding one key with one step at (x, y) and returns
     * the row id given to the insert callback, failing after 5 s.
     */
    private long insertConfig(String name, int keyCode, float x, float y) throws Exception {
        KeyBean bean = new KeyBean();
        data(bean).setKeyCode(keyCode);
        data(bean).setPoint(new PointF(x, y));
        HashMap<Integer, List<HSBaseKeyBean>> map = new HashMap<>();
        // A mutable list typed to the base bean class, as the map's value type needs.
        map.put(keyCode, new ArrayList<HSBaseKeyBean>(java.util.Collections.singletonList(bean)));
        AtomicReference<Long> id = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        DBUtils.getInstance().insert(new KeyConfig(-1, app.getPackageName(), name, GsonUtils.toConfig(map)), (ok, row) -> {
            id.set(row);
            latch.countDown();
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        return id.get();
    }

    @Test
    public void chooseConfigMarksTheStoredOneDeletesAndLoadsTheChosenOne() throws Exception {
        String pkg = app.getPackageName();
        long stored = insertConfig("a", 7, 100, 200);
        long chosen = insertConfig("b", 5, 30, 40);
        insertConfig("c", 6, 10, 20);
        // Config "a" is marked as the package's current one before the editor opens.
        SharePerfenceUtils.getInstance().putAppConfig(pkg, stored);
        ViewGroup content = openEditor();
        click(windowWith(R.id.choice_config), R.id.choice_config);
        PlugChoiceConfig choice = window(PlugChoiceConfig.class);
        ViewGroup list = choice.findViewById(R.id.listview);
        // Rows come from an async query, so the test waits for all three.
        waitFor(() -> list.getChildCount() == 3);
        // Only the current configuration, in the first row, shows its focus flag.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.focus_flag).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.focus_flag).getVisibility());

        // Deleting the third row, "c", must show the delete toast, shrink the list and remove it
        // from the database.
        list.getChildAt(2).findViewById(R.id.delete_bt).performClick();
        assertEquals(app.getString(R.string.delete_success), toast());
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(2, this.<List<KeyConfig>>query(cb -> DBUtils.getInstance().getAllConfig(pkg, cb)).size());

        // Tapping the second row, "b", then sure stores its id as current and replaces the key map
        // with b's single key 5 at (30, 40).
        list.getChildAt(1).performClick();
        idle();
        click(choice, R.id.sure);
        assertNull(window(PlugChoiceConfig.class));
        assertEquals(chosen, SharePerfenceUtils.getInstance().getAppConfig(pkg));
        assertEquals(1, keys.getDefineKeyMap().size());
        assertEquals(30, data(keys.getBeanList(5).get(0)).getPoint().x, 0.01f);
        // The editor's content is rebuilt to match the loaded map: one view, for key 5.
        assertEquals(1, content.getChildCount());
        assertNotNull(keyview(content, 5));
    }

    /**
     * A tap on the key view, unlike a drag, opens its attribute window.
     */
    private PlugKeyAttbConfig openAttributes(ViewGroup content, int keyCode) {
        keyview(content, keyCode).performClick();
        idle();
        return window(PlugKeyAttbConfig.class);
    }

    @Test
    public void keyTabSetsPressGunOrMultiClickAndSureSavesIntoTheKeyMap() throws Exception {
        ViewGroup content = openEditor();
        PlugKeyAttbConfig attb = openAttributes(content, 8);
        // One step: the key tab, on press-gun.
        assertEquals(View.VISIBLE, attb.findViewById(R.id.key_left).getVisibility());
        // Checking press-gun shows the press-gun animation window the first time.
        click(attb, R.id.check);
        assertNotNull(window(WindowAnim.class));
        click(attb, R.id.seek_add);
        // Two steps of the seek bar give a press-gun degree of 2 once saved.
        click(attb, R.id.seek_add);
        click(attb, R.id.sure);
        assertEquals(app.getString(R.string.save_success), toast());
        assertNull(window(PlugKeyAttbConfig.class));
        HSKeyData r2 = data(keys.getBeanList(8).get(0));
        assertTrue(r2.isPressGun());
        assertEquals(2, r2.getPressGunDegree());
        // The view's own bean shows press-gun too, so the save reaches both the key map and the
        // view.
        assertTrue(data(keyview(content, 8).getmKeydata()).isPressGun());

        // The press-gun animation shows once only.
        window(WindowAnim.class).findViewById(R.id.imageview).performClick();
        // The animation is dismissed by tapping its image, then key 6 is opened.
        idle();
        attb = openAttributes(content, 6);
        click(attb, R.id.check);
        assertNull(window(WindowAnim.class));
        // Cancel must leave key 6's bean without press-gun.
        click(attb, R.id.cancel);
        assertFalse(data(keys.getBeanList(6).get(0)).isPressGun());

        attb = openAttributes(content, 5);
        // The multi-click tab sets key type 1; one seek step gives multi-click degree 1.
        click(attb, R.id.mult_click_tab);
        click(attb, R.id.seek_add);
        // The with-press check turns on both click-with-press and press-gun; the three press steps
        // give press-gun degree 3.
        click(attb, R.id.withpresscheck);
        click(attb, R.id.press_add);
        click(attb, R.id.press_add);
        click(attb, R.id.press_add);
        // While the pad's key is held down (pressed, then held) the key cannot be saved.
        HSHandleTouchEventImpl.getInstance(keys).handleTouchEvent(5, 0, 0, 0, 0);
        HSHandleTouchEventImpl.getInstance(keys).handleTouchEvent(5, 1, 0, 0, 0);
        click(attb, R.id.sure);
        assertEquals(app.getString(R.string.on_work), toast());
        // The refused save keeps the attribute window open.
        assertNotNull(window(PlugKeyAttbConfig.class));
        // After the event with action argument 2 the same sure saves the key.
        HSHandleTouchEventImpl.getInstance(keys).handleTouchEvent(5, 2, 0, 0, 0);
        click(attb, R.id.sure);
        HSKeyData l1 = data(keys.getBeanList(5).get(0));
        assertEquals(1, l1.getKeyType());
        assertEquals(1, l1.getMultClickDegree());
        assertTrue(l1.isClickwithpress());
        assertTrue(l1.isPressGun());
        assertEquals(3, l1.getPressGunDegree());
    }

    @Test
    public void macroTabAddsAndRemovesStepsAndSetsEachStepsTimes() throws Exception {
        ViewGroup content = openEditor();
        // Steps with index 1 and 2 and delays 100 and 200 ms are added to key 7, which then holds
        // three steps.
        for (int i = 1; i < 3; i++) {
            KeyBean step = new KeyBean();
            data(step).setKeyCode(7);
            data(step).setKeyIndex(i);
            data(step).setKeyDelayTime(100 * i);
            keys.addKeyMap(7, step);
        }
        PlugKeyAttbConfig attb = openAttributes(content, 7);
        // Several steps: the macro tab.
        assertEquals(View.VISIBLE, attb.findViewById(R.id.macro_left).getVisibility());
        TextView number = attb.findViewById(R.id.key_number);
        ViewGroup list = attb.findViewById(R.id.macro_list);
        // Rows are added asynchronously, so the test waits for all three.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("3", number.getText().toString());
        click(attb, R.id.key_add);
        assertEquals("4", number.getText().toString());
        // Adding then removing a step brings the count back to 3.
        click(attb, R.id.key_reduce);
        assertEquals("3", number.getText().toString());

        list.getChildAt(1).performClick();
        idle();
        MacroTimeSet time = window(MacroTimeSet.class);
        click(time, R.id.time_add);
        click(time, R.id.time_add);
        // Two steps up from 100 ms give 120 ms, so a step is 10 ms.
        assertEquals("120ms", ((TextView) time.findViewById(R.id.time_number)).getText().toString());
        click(time, R.id.cancel);
        assertNull(window(MacroTimeSet.class));

        list.getChildAt(1).performClick();
        idle();
        time = window(MacroTimeSet.class);
        // Reopening shows 100 ms, so cancel dropped the 120 ms.
        assertEquals("100ms", ((TextView) time.findViewById(R.id.time_number)).getText().toString());
        click(time, R.id.time_reduce);
        // Time down gives 90 ms; action time up gives 10 ms.
        click(time, R.id.action_time_add);
        click(time, R.id.sure);
        // Nothing reaches the key map before the attributes' sure.
        assertEquals(100, data(keys.getBeanList(7).get(1)).getKeyDelayTime());
        // Only the attribute window's sure writes the edited steps into the key map.
        click(attb, R.id.sure);
        List<HSBaseKeyBean> steps = keys.getBeanList(7);
        assertEquals(3, steps.size());
        assertEquals(90, data(steps.get(1)).getKeyDelayTime());
        assertEquals(10, data(steps.get(1)).getActioncontinuedTime());
        // The last step keeps its index; the view still holds the first step.
        assertEquals(2, data(steps.get(2)).getKeyIndex());
        assertEquals(steps.get(0), keyview(content, 7).getmKeydata());
    }

    @Test
    public void presetImportPutsItsStepsOnTheChosenKeyScaledToThisScreen() throws Exception {
        ViewGroup content = openEditor();
        PlugKeyAttbConfig attb = openAttributes(content, 8);
        // Choosing a preset closes the attribute window and opens the preset picker.
        click(attb, R.id.select_config);
        assertNull(window(PlugKeyAttbConfig.class));
        PlugChoiceDefineConfig define = window(PlugChoiceDefineConfig.class);
        ViewGroup titles = define.findViewById(R.id.title);
        TextView introduce = define.findViewById(R.id.introduce);
        // The first title and its first macro are chosen by themselves.
        waitFor(() -> titles.getChildCount() == 1 && "Test".equals(introduce.getText().toString()));
        assertEquals("Test Config", ((TextView) titles.getChildAt(0).findViewById(R.id.text)).getText().toString());
        // Sure imports the chosen macro's steps onto key 8.
        click(define, R.id.sure);
        assertNull(window(PlugChoiceDefineConfig.class));

        // "Config one": keys 5 to 8, one step each, all put on key 8, in key order. Offsets are in
        // cm of a 20.143885 x 6.3488126 cm reference screen, from its right (or left) and bottom.
        List<HSBaseKeyBean> steps = keys.getBeanList(8);
        assertEquals(4, steps.size());
        int w = ScreenUtils.getScreenWidth();
        int h = ScreenUtils.getScreenHeight();
        // Each row holds the offset from the bottom, the offset from the right and the offset from
        // the left; a left offset of zero means the right one is used.
        float[][] phy = {{1.5225394f, 1.4583333f, 0}, {2.6570957f, 0, 0.8393285f}, {2.6923668f, 1.4478416f, 0}, {1.2109772f, 3.6405876f, 0}};
        for (int i = 0; i < 4; i++) {
            HSKeyData d = data(steps.get(i));
            assertEquals(8, d.getKeyCode());
            // x scales with the screen height and y with the width. If h were 1000, the first
            // step's x would be 1000 × 1.5225394 / 6.3488126 ≈ 239.8, and its y would be w × (1 −
            // 1.4583333 / 20.143885).
            assertEquals(h * phy[i][0] / 6.3488126, d.getPoint().x, 0.5);
            double y = phy[i][2] != 0 ? w * phy[i][2] / 20.143885 : w - w * phy[i][1] / 20.143885;
            assertEquals(y, d.getPoint().y, 0.5);
        }
        // The view on key 8 holds the first imported step.
        assertEquals(steps.get(0), keyview(content, 8).getmKeydata());
    }

    // ---- rules ----

    @Test
    public void presetsAreSeededOnceInTheAppsLanguageAndAgainOnAChangeOrWithoutTheFlag() throws Exception {
        String game = "com.tencent.tmgp.sgame";
        // The seeding done at the start used the English presets, which give this game a single
        // title.
        assertEquals(DbDefineConfigHelp.EN, SharePerfenceUtils.getInstance().getValue(DbDefineConfigHelp.KEY));
        assertEquals(java.util.Arrays.asList("Recommended configuration"), titles(game));

        // Same language, flag set: left alone.
        DBUtils.getInstance().insert(new DefineTitle("mark", game, 0), null);
        // A new helper reruns the seeding check; with the same language and the flag set, it keeps
        // the marker.
        new DbDefineConfigHelp(app);
        assertTrue(titles(game).contains("mark"));

        // Another language: seeded again in it.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        new DbDefineConfigHelp(app);
        // The stored language changes to CN only once the reseed has run, so the test waits for
        // it.
        waitFor(() -> DbDefineConfigHelp.CN.equals(SharePerfenceUtils.getInstance().getValue(DbDefineConfigHelp.KEY)));
        // The exact list shows the marker was dropped and the Chinese presets replaced the English
        // one.
        assertEquals(java.util.Arrays.asList("英雄宏配置", "装备宏配置"), titles(game));

        // No flag: seeded again even in the stored language.
        DBUtils.getInstance().insert(new DefineTitle("mark", game, 0), null);
        // Clearing this flag must force a reseed even though the stored language is unchanged.
        SharePerfenceUtils.getInstance().putConfig(DbDefineConfigHelp.TAG + "12", false);
        new DbDefineConfigHelp(app);
        // The reseed sets the flag again, which marks its end.
        waitFor(() -> SharePerfenceUtils.getInstance().getConfig(DbDefineConfigHelp.TAG + "12"));
        assertEquals(java.util.Arrays.asList("英雄宏配置", "装备宏配置"), titles(game));
    }

    @Test
    public void macroTimesMoveInTenMsStepsWithinTheirLimitsAndStepsStayBetweenOneAndTen() {
        ViewGroup content = openEditor();
        // A helper built on key 7's view edits a copy of the key's steps.
        KeyAttrSettingHelp help = new KeyAttrSettingHelp(app.getPlugManager(), keyview(content, 7));
        // Times do not go below 0, and the progress is the time divided by 10.
        help.reduceTime();
        assertEquals(0, help.getTime());
        help.addTime();
        assertEquals(10, help.getTime());
        assertEquals(1, help.getProgress());
        help.setProgressTime(299);
        help.addTime();
        help.addTime();
        // Progress 299 gives 2990 ms; the first step reaches 3000 ms and the second stays there,
        // the cap.
        assertEquals(3000, help.getTime());
        assertEquals("3000ms", help.getTimeStr());
        // A negative time is clamped to 0.
        help.setTime(-5);
        assertEquals(0, help.getTime());

        help.reduceActionTime();
        assertEquals(0, help.getActionProgress());
        help.setActionProgressTime(100);
        help.addActionTime();
        // Progress 100 gives 1000 ms, and a step up stays there, the action-time cap.
        assertEquals("1000ms", help.getActionTimeStr());
        assertEquals(100, help.getActionProgress());

        int added = 0;
        while (help.addKey()) {
            added++;
        }
        // Starting from one step, nine adds succeed before addKey returns false, a cap of 10
        // steps.
        assertEquals(9, added);
        assertEquals(10, help.getKeyNumber());
        for (int i = 0; i < 12; i++) {
            help.removeKey();
        }
        // Twelve removes leave one step, the floor.
        assertEquals(1, help.getKeyNumber());
        // The copy is edited; the key map keeps its step until saved.
        assertEquals(0, data(keys.getBeanList(7).get(0)).getActioncontinuedTime());
        help.saveMacroConfig();
        // Saving copies the edited action time into the key map.
        assertEquals(1000, data(keys.getBeanList(7).get(0)).getActioncontinuedTime());
    }

    @Test
    public void choiceListChangesOnlyOnTheMainThread() throws Exception {
        insertConfig("a", 7, 100, 200);
        openEditor();
        // The choice window is opened without idling, so its list query's result is still waiting
        // on the main looper.
        windowWith(R.id.choice_config).findViewById(R.id.choice_config).performClick();
        // The db thread takes one job at a time: the list's query has answered when this one has.
        int stored = this.<List<KeyConfig>>query(cb -> DBUtils.getInstance().getAllConfig(app.getPackageName(), cb)).size();
        androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = ((androidx.recyclerview.widget.RecyclerView)
                window(PlugChoiceConfig.class).findViewById(R.id.listview)).getAdapter();
        // Until the main looper runs, the adapter is still empty: the query's result is not
        // applied on the database thread.
        assertEquals(0, adapter.getItemCount());
        idle();
        // After idling, the adapter holds as many rows as are stored.
        assertEquals(stored, adapter.getItemCount());
    }
}
