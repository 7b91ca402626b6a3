/*
 * Picks which fragment fills R.id.layout. HomeFragment is shown when FileUtils.copydriver and
 * FileUtils.isExitMap both return true for "com.android.ex", and DownloadFragment otherwise. The
 * check runs in onCreate and again in every onResume, so the screen follows any change made while
 * the activity was hidden. A TipsDialog is shown only when nothing is stored under TipsDialog.TAG.
 */
package com.rensarix.nativereflect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.rensarix.nativereflect.fragment.DownloadFragment;
import com.rensarix.nativereflect.fragment.HomeFragment;
import com.rensarix.nativereflect.utils.FileUtils;
import com.rensarix.nativereflect.utils.SharePerfenceUtils;
import com.rensarix.nativereflect.widget.TipsDialog;

public class WelcomeActivity extends AppCompatActivity {
    private DownloadFragment downloadFragment;
    private HomeFragment homeFragment;
    /**
     * True only when onCreate ran without saved state. While it is false, goDownload and goHome
     * build a new fragment on every call instead of reusing the held one.
     */
    private boolean createFlag = false;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, WelcomeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        if (savedInstanceState == null) {
            createFlag = true;
        } else {
            createFlag = false;
        }
        init();
        String tips = SharePerfenceUtils.getInstance().getValue(TipsDialog.TAG);
        if (TextUtils.isEmpty(tips)) {
            // The value is stored before the dialog shows, so later launches find it non-empty and
            // skip the dialog.
            SharePerfenceUtils.getInstance().putValue(TipsDialog.TAG, "1111");
            new TipsDialog(this).show();
        }
    }

    private void init() {
        boolean copy = FileUtils.copydriver(this, "com.android.ex");
        boolean exitMap = FileUtils.isExitMap(this, "com.android.ex");
        if (copy && exitMap) {
            goHome();
        } else {
            goDownload();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a first launch the choice runs twice, once from onCreate and once here, and each run
        // commits its own replace transaction.
        init();
    }

    public void goDownload() {
        if (downloadFragment == null || !createFlag) {
            downloadFragment = new DownloadFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.layout, downloadFragment).commit();
    }

    public void goHome() {
        if (homeFragment == null || !createFlag) {
            homeFragment = new HomeFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.layout, homeFragment).commit();
    }
}
