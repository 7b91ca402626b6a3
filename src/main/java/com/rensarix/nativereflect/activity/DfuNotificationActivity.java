/*
 * Shows a firmware update screen for a connected Bluetooth device and drives the update through
 * DfuNotifitionFunc. onCreate reads the UpdateFwNewBean extra, hands it to the helper, fills in
 * the version text and asks for location and storage permissions. onResume binds OtherTaskService
 * and registers the helper's DFU listener, and onPause undoes both, so the helper only has a
 * download service while the screen is in front. The update button starts the download-then-flash
 * sequence, and the helper reports back through the Callback methods, which update the
 * DfuAnimCircle. mMainHandler runs the animated dots and the countdown after a successful update.
 */
package com.rensarix.nativereflect.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.bean.UpdateFwNewBean;
import com.rensarix.nativereflect.fragment.DFUComplateDialogFragment;
import com.rensarix.nativereflect.inf.FragmentCallback;
import com.rensarix.nativereflect.service.OtherTaskService;
import com.rensarix.nativereflect.utils.ToastUtils;
import com.rensarix.nativereflect.utils.Utils;
import com.rensarix.nativereflect.widget.DfuAnimCircle;
import com.umeng.analytics.MobclickAgent;

public class DfuNotificationActivity extends AppCompatActivity implements View.OnClickListener, DfuNotifitionFunc.Callback {
    public static final String TAG = DfuNotificationActivity.class.getName();
    private Button mUpdateBt;
    private View mBackIv;
    private Handler mMainHandler;
    private DfuAnimCircle mCircle;
    private TextView mNewVersionTv;
    private TextView mNewFwFixContentTv;
    private UpdateFwNewBean updateFwNewBean;
    private DfuNotifitionFunc dfuNotifitionFunc;
    private OtherTaskService otherTaskService;
    /**
     * Receives the binder from OtherTaskService and accepts only an OtherTaskService.OtherBinder.
     * The service is forwarded to the helper, and canStart needs it. The connection is re-made on
     * every onResume.
     */
    private ServiceConnection otherconnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof OtherTaskService.OtherBinder) {
                otherTaskService = ((OtherTaskService.OtherBinder) service).getService();
                if (dfuNotifitionFunc != null) {
                    dfuNotifitionFunc.setUpdateservice(otherTaskService);
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the activity's own reference; the helper keeps the service it was given
            // until the next connection replaces it.
            otherTaskService = null;
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be launched from a Context that is not an activity. The
     * bean travels as a Parcelable under "data", which onCreate reads back.
     */
    public static void startActivity(Context c, UpdateFwNewBean data) {
        Intent intent = new Intent(c, DfuNotificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data", data);
        c.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfunotification);
        // Runnables posted here run on the main looper, so the dot animation and the countdown can
        // touch views directly.
        mMainHandler = new Handler(getMainLooper());
        updateFwNewBean = getIntent().getParcelableExtra("data");
        // The helper must exist before initview and onResume use it. This activity is its
        // callback.
        dfuNotifitionFunc = new DfuNotifitionFunc(this, this);
        dfuNotifitionFunc.setUpdateFwBean(updateFwNewBean);
        initview();
        Utils.setStatusBarLightMode(this, getResources().getColor(R.color.colorMain), true);
        requestAllPermission();

    }

    private void initview() {
        mCircle = findViewById(R.id.circle);
        mNewVersionTv = findViewById(R.id.new_version);
        mNewFwFixContentTv = findViewById(R.id.fw_update_content);
        mUpdateBt = findViewById(R.id.updatebt);
        mBackIv = findViewById(R.id.backbt);
        mUpdateBt.setOnClickListener(this);
        mBackIv.setOnClickListener(this);
        // Opened from the DFU notification, the screen has no firmware info; update then says so.
        if (updateFwNewBean != null && updateFwNewBean.data != null && updateFwNewBean.data.size() > 0) {
            UpdateFwNewBean.Data data = updateFwNewBean.data.get(0);
            mNewVersionTv.setText(data.getVersionName());
            mNewFwFixContentTv.setText(data.getUpdatemsg());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending dot or countdown runnable so none runs after destruction. destory then
        // nulls the helper's callback, so late DFU events are ignored.
        mMainHandler.removeCallbacksAndMessages(null);
        dfuNotifitionFunc.destory();
        dfuNotifitionFunc = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Paired with the bind in onResume. Between a pause and the next connection,
        // otherTaskService may be null.
        OtherTaskService.unbind(this, otherconnection);
        if (dfuNotifitionFunc != null) {
            dfuNotifitionFunc.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        OtherTaskService.bindservice(this, otherconnection);
        if (dfuNotifitionFunc != null) {
            dfuNotifitionFunc.onResume();
        }
    }


    /**
     * Both permissions must be granted before requestAllPermission goes on to check whether
     * location services are switched on.
     */
    private String[] mRequestPermission = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Request code for the location settings screen, matched in onActivityResult to re-run the
     * permission check.
     */
    private static final int REQ_LOCATION = 0x2712;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1, which requestAllPermission uses, is handled. On the first denied
        // permission it returns early. If the system will not show a rationale any more, it asks
        // the user to go to settings and closes the screen. Otherwise it asks for everything
        // again.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                            if (!showRequestPermission) {
                                ToastUtils.toast(this, getString(R.string.permission_setting));
                                finish();
                            } else {
                                ToastUtils.toast(this, getString(R.string.permission_allow));
                                requestAllPermission();
                            }
                            return;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Requests the whole array in one go if any entry is missing. Only when all are granted does
     * it check location services and, if they are off, open settings with REQ_LOCATION. Returning
     * from settings re-enters this method, so the check repeats.
     */
    private void requestAllPermission() {
        boolean requestPermission = false;
        for (int i = 0; i < mRequestPermission.length; i++) {
            int granted = ContextCompat.checkSelfPermission(this, mRequestPermission[i]);
            if (granted != PackageManager.PERMISSION_GRANTED) {
                requestPermission = true;
                break;
            }
        }
        if (requestPermission)
            ActivityCompat.requestPermissions(this, mRequestPermission, 1);
        else {
            if (!Utils.isLocationEnable(this)) {
                Toast.makeText(this, getString(R.string.location_en_a), Toast.LENGTH_SHORT).show();
                Utils.setLocationService(this, REQ_LOCATION);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_LOCATION) {
            requestAllPermission();
        }
    }

    @Override
    public void onClick(View v) {
        if (mUpdateBt == v) {
            // canStart needs both a bound service and at least one firmware entry. The button is
            // disabled after start so a second tap cannot begin another download. It is re-enabled
            // only in onDfuAborted.
            if (dfuNotifitionFunc == null || !dfuNotifitionFunc.canStart()) {
                Toast.makeText(this, getString(R.string.new_fw_info_error), Toast.LENGTH_SHORT).show();
                return;
            }
            MobclickAgent.onEvent(MyApplication.getApplication(), "Dfu_total");
            dfuNotifitionFunc.start();
            mUpdateBt.setEnabled(false);

        } else if (mBackIv == v) {
            onBackPressed();
        }
    }

    /**
     * dotsRunning keeps the anim loop alive; number counts its ticks.
     */
    private boolean dotsRunning = false;
    private int number = 1;

    @Override
    public void status(final boolean finish, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUpdateBt.setEnabled(false);
                if (finish) {
                    mCircle.setText(msg);
                    if (getString(R.string.enablingdfumode).equals(msg)) {
                        anim();
                    }
                }
            }
        });
    }

    /**
     * Clearing the handler first leaves only one dots loop running. Every 500 ms, number goes up
     * and number % 6 dots are appended, so the suffix cycles 1 to 5 dots and then none; for
     * example, number 7 gives one dot. Once progress or an abort clears dotsRunning, the runnable
     * stops reposting itself.
     */
    private void anim() {
        mMainHandler.removeCallbacksAndMessages(null);
        dotsRunning = true;
        number = 0;
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dotsRunning) {
                    number++;
                    mMainHandler.postDelayed(this, 500);
                    StringBuilder buffer = new StringBuilder();
                    for (int i = 0; i < number % 6; i++) {
                        buffer.append(".");
                    }
                    mCircle.setText(getString(R.string.enablingdfumode) + buffer.toString());
                }
            }
        }, 500);
    }

    @Override
    public void onDfuCompleted() {
        // Counts down from waitSeconds once per second on the main handler. Starting at 10, the
        // screen shows 10, then 9 after one second, and reaches 0 after ten seconds. At 0 the
        // reboot text replaces it and the completion dialog opens; any result from the dialog
        // closes the screen.
        mCircle.setText(getString(R.string.waittime, waitSeconds));
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                waitSeconds--;
                mCircle.setText(getString(R.string.waittime, waitSeconds));
                if (waitSeconds == 0) {
                    mCircle.setText(getString(R.string.update_finish_reboot));
                    DFUComplateDialogFragment.show(getSupportFragmentManager(), new FragmentCallback() {
                        @Override
                        public void onResult(boolean result) {
                            finish();
                        }
                    });
                } else {
                    mMainHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    int waitSeconds = 10;

    @Override
    public void onDfuAborted(int type, final String reason) {
        // The analytics label joins type, reason and device model. Type 0 comes from a library
        // abort, where the reason is the device address. Type 1 comes from an error, where the
        // reason is the library message.
        MobclickAgent.onEvent(MyApplication.getApplication(), "Dfu_up_error", type + "_" + reason + "_" + Build.MODEL);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dotsRunning = false;
                mUpdateBt.setEnabled(true);
                Toast.makeText(DfuNotificationActivity.this, getString(R.string.update_failed_retry), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void progress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dotsRunning = false;
                mCircle.setText(null);
                mCircle.setProgress(progress);
                if (progress == 100) {
                    mCircle.setText(getString(R.string.fw_check));
                }
            }
        });
    }

}
