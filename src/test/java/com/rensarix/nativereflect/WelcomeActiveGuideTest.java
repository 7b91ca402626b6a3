/*
 * Drives ActiveActivity's three-step guide under Robolectric. Each test writes global settings or
 * system properties, opens the guide from a plain caller activity, clicks next and before, and
 * reads the step title, the status texts and the next button's label. The shared controller holds
 * the guide that startGuide built last, so calling pause().resume() on it makes that screen pick
 * up settings changed after creation. Steps are told apart by the tips_titls text, and next() maps
 * the button label back to one of three string resources.
 */
package com.rensarix.nativereflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensarix.nativereflect.activity.ActiveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The three-step activation guide, started through ActiveActivity.startActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActiveGuideTest {
    private Application app;
    /**
     * Set by each startGuide call and replaced by the next one, so pause().resume() reaches the
     * newest guide.
     */
    private ActivityController<ActiveActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void labelsFollowDeveloperAndAdbSettings() {
        // With both settings at 0, the first step offers open rather than next.
        setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        setGlobal(Settings.Global.ADB_ENABLED, 0);
        Activity activity = startGuide();
        assertEquals(R.string.open, next(activity));
        assertEquals(app.getString(R.string.develop_disable_text), text(activity, R.id.check_text));

        setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // The label is checked only after this cycle, which is when the guide picks up the changed
        // setting.
        controller.pause().resume();
        assertEquals(R.string.next, next(activity));
        assertEquals(app.getString(R.string.develop_enable_text), text(activity, R.id.check_text));

        // Next moves forward here because developer options are now on; it leads to the second
        // step.
        click(activity, R.id.next);
        assertEquals(app.getString(R.string.tips_2), text(activity, R.id.tips_titls));
        assertEquals(R.string.open, next(activity));
        // With the default manufacturer no vendor check applies, so the extra row stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.checkcharge).getVisibility());
        setGlobal(Settings.Global.ADB_ENABLED, 1);
        controller.pause().resume();
        assertEquals(R.string.next, next(activity));
        assertEquals(app.getString(R.string.adb_enable_text), text(activity, R.id.check_text));
    }

    @Test
    public void vendorChecksJoinTheAdbStep() {
        // Both general switches are on, so only the vendor checks can hold the second step at
        // open.
        setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        setGlobal(Settings.Global.ADB_ENABLED, 1);

        // The first manufacturer reads two system properties: input at 0 blocks the step, while
        // install at 1 only shows as enabled.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowSystemProperties.override("persist.security.adbinput", "0");
        ShadowSystemProperties.override("persist.security.adbinstall", "1");
        Activity activity = atAdbStep();
        assertEquals(R.string.open, next(activity));
        assertEquals(app.getString(R.string.xm_input_disable_text), text(activity, R.id.checkcharge_text));
        assertEquals(app.getString(R.string.xm_install_enable_text), text(activity, R.id.usb_item_text));
        // Turning input on is enough for next, since install was already on.
        ShadowSystemProperties.override("persist.security.adbinput", "1");
        controller.pause().resume();
        assertEquals(R.string.next, next(activity));

        // The manufacturer and the settings persist across atAdbStep calls in one test. Here the
        // second manufacturer allows charge-only adb, yet the usb tips setting at 1 still holds
        // the step at open.
        ShadowBuild.setManufacturer("HUAWEI");
        setGlobal("allow_adb_in_charge_only_mode", 1);
        setGlobal("usb_connect_tips", 1);
        activity = atAdbStep();
        assertEquals(R.string.open, next(activity));
        assertEquals(app.getString(R.string.usb_connect_disable_tips_text), text(activity, R.id.usb_item_text));
        // Setting usb tips to 0 releases the step and switches the row to its enabled text.
        setGlobal("usb_connect_tips", 0);
        controller.pause().resume();
        assertEquals(R.string.next, next(activity));
        assertEquals(app.getString(R.string.usb_connect_enable_tips_text), text(activity, R.id.usb_item_text));

        // Permission monitoring is on until turned off; file transfer must be the USB default.
        ShadowBuild.setManufacturer("OPPO");
        // A usb config that lists mtp satisfies the file-transfer check, so the monitor setting,
        // still unset, alone keeps the step at open.
        ShadowSystemProperties.override("persist.sys.usb.config", "mtp,adb");
        activity = atAdbStep();
        assertEquals(R.string.open, next(activity));
        assertEquals(app.getString(R.string.oppo_system_disable), text(activity, R.id.checkcharge_text));
        // Writing 0 turns the monitor off, which was the last condition for next.
        setGlobal("oppo_permission_monitor", 0);
        controller.pause().resume();
        assertEquals(R.string.next, next(activity));
        assertEquals(app.getString(R.string.mtp_enable), text(activity, R.id.usb_item_text));
    }

    @Test
    public void nextAndBeforeMoveAndLeaveAtTheEnds() throws Exception {
        setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        setGlobal(Settings.Global.ADB_ENABLED, 1);
        // Both switches are on, so next on each step moves forward instead of opening settings.
        Activity activity = startGuide();
        assertEquals(app.getString(R.string.rreturn_home), text(activity, R.id.before));
        // Glide decodes the step's picture on its own threads and sets it on the main thread.
        ImageView picture = activity.findViewById(R.id.image);
        // At most 500 rounds of 10 ms, about 5 s. Each round idles the main looper so the posted
        // image can be set.
        for (int i = 0; i < 500 && picture.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(picture.getDrawable());
        click(activity, R.id.next);
        // Before on the second step returns to the first.
        click(activity, R.id.before);
        assertEquals(app.getString(R.string.tips_1), text(activity, R.id.tips_titls));
        // On the first step, before is labelled rreturn_home; it finishes the guide and leaves the
        // page unchanged.
        click(activity, R.id.before);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.tips_1), text(activity, R.id.tips_titls));

        // A fresh guide is needed, since the first one is finishing.
        activity = startGuide();
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertEquals(app.getString(R.string.tips_3), text(activity, R.id.tips_titls));
        // On the last step next becomes rreturn_home, and the guide stays open until that button
        // is clicked.
        assertEquals(R.string.rreturn_home, next(activity));
        assertFalse(activity.isFinishing());
        click(activity, R.id.next);
        assertTrue(activity.isFinishing());
        // The step is clamped: the last page stays, and before goes back one page from it.
        assertEquals(app.getString(R.string.tips_3), text(activity, R.id.tips_titls));
        click(activity, R.id.before);
        assertEquals(app.getString(R.string.tips_2), text(activity, R.id.tips_titls));
    }

    @Test
    public void openLeadsToTheSettingsScreens() {
        setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        setGlobal(Settings.Global.ADB_ENABLED, 0);
        // Both switches are off, so next on each step opens a settings screen for a result instead
        // of moving on.
        Activity activity = startGuide();
        ShadowActivity shadow = shadowOf(activity);
        click(activity, R.id.next);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started.intent.getAction());
        // The first step asks with request code 100 and stays on tips_1 while away.
        assertEquals(100, started.requestCode);
        assertEquals(app.getString(R.string.tips_1), text(activity, R.id.tips_titls));

        // Back with developer options still off: "About phone", to turn them on.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadow.getNextStartedActivity().getAction());

        setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        controller.pause().resume();
        // The first click moves on, since developer options are now on. The second, with adb still
        // at 0, opens the settings screen.
        click(activity, R.id.next);
        click(activity, R.id.next);
        started = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started.intent.getAction());
        // The second step asks with 101, one above the first step's 100.
        assertEquals(101, started.requestCode);
        assertEquals(app.getString(R.string.tips_2), text(activity, R.id.tips_titls));
    }

    private Activity startGuide() {
        // Started from a screen of the app, as its callers do.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The guide is built from the intent this call fires, so any extras or flags it sets reach
        // the screen.
        ActiveActivity.startActivity(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // setup() runs the guide through resume. The controller is kept for the later pause and
        // resume cycles.
        controller = Robolectric.buildActivity(ActiveActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Needs developer options on so that next moves forward. It then requires the vendor row to be
     * visible, so callers must already have set a manufacturer that adds the row.
     */
    private Activity atAdbStep() {
        Activity activity = startGuide();
        click(activity, R.id.next);
        assertEquals(app.getString(R.string.tips_2), text(activity, R.id.tips_titls));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checkcharge).getVisibility());
        return activity;
    }

    private void setGlobal(String name, int value) {
        // Written through the app's content resolver; the values last for the rest of the test.
        Settings.Global.putInt(app.getContentResolver(), name, value);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The string resource the next button shows, of open, next and rreturn_home.
     */
    private int next(Activity activity) {
        // The next control is read as a TextView, which a Button is.
        String label = text(activity, R.id.next);
        int[] labels = {R.string.open, R.string.next, R.string.rreturn_home};
        for (int res : labels) {
            if (app.getString(res).equals(label)) {
                return res;
            }
        }
        // Returns 0 for any other label; 0 is never a resource id, so the caller's assertEquals
        // fails.
        return 0;
    }
}
