/*
 * Connects the home screen's views to HomeActivityPresent, which supplies the games list and
 * receives every tap. Both RecyclerView adapters are built from present.getApplicationInfoList(),
 * and onUpdateApp notifies both so they redraw together. Each resume calls the presenter's
 * onResume, binds the update service, requests installed apps and redraws. Each pause calls the
 * presenter's onPause and unbinds. The status and update callbacks switch to the UI thread with
 * runOnUiThread, and updateAppDialogFragment holds the one update dialog that progress calls are
 * routed to.
 */
package com.rensarix.nativereflect.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.activity.adapter.HomeDeleteAdapter;
import com.rensarix.nativereflect.activity.manager.HomeItem;
import com.rensarix.nativereflect.activity.present.HomeActivityPresent;
import com.rensarix.nativereflect.activity.present.inf.IHomeActivityInf;
import com.rensarix.nativereflect.bean.UpdateFwNewBean;
import com.rensarix.nativereflect.fragment.DeviceConnectDialogFragment;
import com.rensarix.nativereflect.fragment.DfuAutoUpdateFragment;
import com.rensarix.nativereflect.fragment.UpdateAppDialogFragment;
import com.rensarix.nativereflect.inf.FragmentCallback;

import java.util.List;

/**
 * The home screen and launcher: the added games (tap to open, the last cell adds one), the list
 * that removes them, the pad, driver and touch-device states, and the way to the device-connect
 * dialog and the device details. App-update results and a newer pad firmware are offered here.
 */
public class HomeActivity extends AppCompatActivity implements IHomeActivityInf, View.OnClickListener {
    private static final int GRID_COLUMNS = 4;
    /**
     * Created in onCreate before initview and used by every later callback.
     */
    private HomeActivityPresent present;
    private RecyclerView mGameListView;
    private RecyclerView mDeleteListView;
    private HomeAdapter homeAdapter;
    private HomeDeleteAdapter homeDeleteAdapter;
    private TextView mManageTv;
    private TextView mDeviceStatusTv;
    private TextView mDriverStatusTv;
    private TextView mTouchStatusTv;
    private View mConnectBt;
    private View mDetailBt;
    private View mActiveBt;
    /**
     * The last update dialog created. It is kept after being dismissed, so downfinish and download
     * still reach it until a new one replaces it.
     */
    private UpdateAppDialogFragment updateAppDialogFragment;
    /**
     * The firmware version last offered, so one version is offered once.
     */
    private String offeredFwVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        // Must come before initview, since both adapters are built from
        // present.getApplicationInfoList().
        present = new HomeActivityPresent(this);
        initview();
    }

    private void initview() {
        mGameListView = findViewById(R.id.game_list);
        mDeleteListView = findViewById(R.id.delete_list);
        mManageTv = findViewById(R.id.manage);
        mDeviceStatusTv = findViewById(R.id.device_status);
        mDriverStatusTv = findViewById(R.id.driver_status);
        mTouchStatusTv = findViewById(R.id.touch_status);
        mConnectBt = findViewById(R.id.connect_device);
        mDetailBt = findViewById(R.id.device_detail);
        mActiveBt = findViewById(R.id.active_driver);
        // Both lists show the presenter's list of added games.
        homeAdapter = new HomeAdapter(this, present.getApplicationInfoList(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Grid cells carry their ApplicationInfo as the view tag; a tag of any other type
                // is ignored.
                if (v.getTag() instanceof ApplicationInfo) {
                    present.openApp((ApplicationInfo) v.getTag());
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddGame();
            }
        });
        mGameListView.setLayoutManager(new GridLayoutManager(this, GRID_COLUMNS));
        mGameListView.addItemDecoration(HomeItem.instance);
        mGameListView.setAdapter(homeAdapter);
        homeDeleteAdapter = new HomeDeleteAdapter(this, present.getApplicationInfoList(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ApplicationInfo) {
                    // The removal goes through the presenter; this adapter shows the change only
                    // after it is notified, as onUpdateApp does.
                    present.removeApp((ApplicationInfo) v.getTag());
                }
            }
        });
        mDeleteListView.setLayoutManager(new LinearLayoutManager(this));
        mDeleteListView.setAdapter(homeDeleteAdapter);
        mManageTv.setOnClickListener(this);
        mConnectBt.setOnClickListener(this);
        mDetailBt.setOnClickListener(this);
        mActiveBt.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        present.onResume();
        // Bound while resumed, so the update service calls back here and not into a screen
        // opened meanwhile.
        present.bindServer();
        // Games uninstalled meanwhile drop out. The list stays empty until the query returns.
        present.getInstallApp();
        // Redraws at once with the current list, before getInstallApp's results arrive.
        onUpdateApp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        present.onPause();
        // Pairs with bindServer in onResume.
        present.unbindServer();
    }

    /**
     * Offers the launchable installed apps; the chosen one is added.
     */
    private void showAddGame() {
        // names is filled index for index from apps, so the index the dialog reports picks the
        // matching ApplicationInfo from the same captured list. An empty list gives a dialog with
        // no items.
        final List<ApplicationInfo> apps = present.getAppManager().getAllApp();
        String[] names = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            names[i] = apps.get(i).loadLabel(getPackageManager()).toString();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_game)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        present.addApp(apps.get(which));
                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        if (v == mManageTv) {
            // Switches between the grid and the list that removes games.
            if (mDeleteListView.getVisibility() == View.VISIBLE) {
                mDeleteListView.setVisibility(View.GONE);
                mGameListView.setVisibility(View.VISIBLE);
                mManageTv.setText(R.string.home_manage);
            } else {
                mDeleteListView.setVisibility(View.VISIBLE);
                mGameListView.setVisibility(View.GONE);
                mManageTv.setText(R.string.home_manage_done);
            }
        } else if (v == mConnectBt) {
            DeviceConnectDialogFragment fragment = new DeviceConnectDialogFragment();
            fragment.setFragmentCallback(new FragmentCallback() {
                @Override
                public void onResult(boolean result) {
                    // Runs for every result, whether true or false.
                    MyApplication.getApplication().getLinuxServiceManager().notifyUi();
                }
            });
            fragment.show(getSupportFragmentManager(), DeviceConnectDialogFragment.TAG);
        } else if (v == mDetailBt) {
            DeviceDetailActivity.startActivity(this);
        } else if (v == mActiveBt) {
            present.activeLinux(this);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onDeviceStatusChange(final boolean bleConnect, final boolean touchDevCreate, final boolean linuxActive, final boolean isResume) {
        // runOnUiThread runs this directly when called on the UI thread and posts it otherwise, so
        // the views are only touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceStatusTv.setText(bleConnect ? R.string.device_connected : R.string.device_unconnected);
                mDriverStatusTv.setText(linuxActive ? R.string.driver_active : R.string.driver_inactive);
                mTouchStatusTv.setText(touchDevCreate ? R.string.touch_dev_created : R.string.touch_dev_none);
                // A change may bring the server's firmware or the pad's version.
                if (!isResume && bleConnect) {
                    checkFwUpdate();
                }
            }
        });
    }

    /**
     * Offers the server's firmware when it differs from the pad's, as the device details compare
     * them: the server holds the newest.
     */
    private void checkFwUpdate() {
        UpdateFwNewBean fwNewBean = present.getFwNewBean();
        String fwVersion = MyApplication.getApplication().getDeviceConnectReceive().getDeviceInfo().getFirmwareVersion();
        // Nothing is offered unless the server list has at least one entry and the pad reports a
        // non-empty version.
        if (fwNewBean == null || fwNewBean.data == null || fwNewBean.data.size() == 0 || TextUtils.isEmpty(fwVersion)) {
            return;
        }
        // Only the first entry is compared, taken as the newest.
        UpdateFwNewBean.Data newest = fwNewBean.data.get(0);
        // Example: the pad reports 1.2, the server's first entry is 1.3 and nothing has been
        // offered, so the dialog shows. A pad reporting 1.3, or a second call after 1.3 was
        // offered, returns here.
        if (TextUtils.equals(fwVersion, newest.getVersionName()) || TextUtils.equals(newest.getVersionName(), offeredFwVersion)) {
            return;
        }
        // Recorded before showing, so a later status change with the same server version returns
        // early even if the dialog was dismissed.
        offeredFwVersion = newest.getVersionName();
        DfuAutoUpdateFragment fragment = new DfuAutoUpdateFragment();
        fragment.setUpdatecontent(newest.getUpdatemsg());
        fragment.setFwNewBean(fwNewBean);
        fragment.show(getSupportFragmentManager(), DfuAutoUpdateFragment.TAG);
    }

    @Override
    public void onAutoConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceStatusTv.setText(R.string.connecting);
            }
        });
    }

    @Override
    public void onUpdateApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                homeAdapter.notifyDataSetChanged();
                homeDeleteAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A dialog is made only when none is showing; later progress goes to the newest one.
     */
    @Override
    public void update(final boolean isNeed, String version, final String updateLog) {
        if (isNeed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If a dialog is already showing, the new offer is dropped and its updateLog
                    // is never shown.
                    if (!isUpdateDialogShowing()) {
                        updateAppDialogFragment = new UpdateAppDialogFragment();
                        updateAppDialogFragment.setUpdatecontent(updateLog);
                        // Shown at once, so a quick download's progress finds the dialog's views.
                        updateAppDialogFragment.showNow(getSupportFragmentManager(), UpdateAppDialogFragment.TAG);
                    }
                }
            });
        }
    }

    @Override
    public void updateLocal(final String filePath, final String updateLog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the dialog already in its finished state with the given file. show commits
                // the fragment asynchronously, unlike showNow in update.
                if (!isUpdateDialogShowing()) {
                    updateAppDialogFragment = new UpdateAppDialogFragment();
                    updateAppDialogFragment.setUpdatecontent(updateLog);
                    updateAppDialogFragment.setFinish(true);
                    updateAppDialogFragment.setFilePath(filePath);
                    updateAppDialogFragment.show(getSupportFragmentManager(), UpdateAppDialogFragment.TAG);
                }
            }
        });
    }

    private boolean isUpdateDialogShowing() {
        // False before any dialog was made, and also when the fragment exists but its dialog is
        // gone or not showing.
        return updateAppDialogFragment != null && updateAppDialogFragment.getDialog() != null && updateAppDialogFragment.getDialog().isShowing();
    }

    @Override
    public void downfinish(boolean success, String filePath) {
        if (updateAppDialogFragment != null) {
            // Forwarded even when the dialog is no longer showing. If no dialog was ever created,
            // the result is dropped.
            updateAppDialogFragment.downfinish(success, filePath);
        }
    }

    @Override
    public void download(long total, long done) {
        if (updateAppDialogFragment != null) {
            updateAppDialogFragment.download(total, done);
        }
    }
}
