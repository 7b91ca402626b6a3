/*
 * Checks under Robolectric that the running application is the one MyApplication.getApplication
 * returns, and that the package's launch intent names HomeActivity. It then builds that activity
 * from the same intent and expects it to stay open.
 */
package com.rensarix.nativereflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import com.rensarix.nativereflect.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void launcherStartsHomeActivityOnMyApplication() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, MyApplication.getApplication());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // setup() runs create through resume, so a finish called in any of those steps would show
        // up here.
        assertFalse(home.isFinishing());
    }
}
