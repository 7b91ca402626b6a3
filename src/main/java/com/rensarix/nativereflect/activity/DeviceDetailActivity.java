/*
 * Shows the connected device's battery level, name and firmware version next to app settings rows,
 * and sends taps to app or firmware update checks, a device test screen, a phone info screen, a
 * web page or the clipboard. On every resume it binds OtherTaskService, and while the SDK reports
 * a connection it also registers a local receiver for four device actions, starts the battery read
 * job and fills the text views from the cached DeviceInfo. onPause unbinds, unregisters and stops
 * the job. Once bound, the service holds this activity as both its local update callback and its
 * download callback. Update results, download progress and firmware checks come back through the
 * interface methods at the end, which drive an UpdateAppDialogFragment or open the firmware
 * screen.
 */
package com.rensarix.nativereflect.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.bean.DeviceInfo;
import com.rensarix.nativereflect.bean.UpdateFwNewBean;
import com.rensarix.nativereflect.fragment.UpdateAppDialogFragment;
import com.rensarix.nativereflect.inf.IDownloadCallback;
import com.rensarix.nativereflect.inf.ILocalUpdateCallback;
import com.rensarix.nativereflect.service.OtherTaskService;
import com.rensarix.nativereflect.service.ReadBatteryJobService;
import com.rensarix.nativereflect.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class DeviceDetailActivity extends AppCompatActivity implements View.OnClickListener, ILocalUpdateCallback, IDownloadCallback {
    public static final String TAG = "com.rensarix." +
            "nativereflect.activity.DeviceDetailActivity";
    private View mQQLayout;
    private View mBackView;
    private View mUpdateAppView;
    private View mUpdateFwView;
    private View mDeviceTestView;
    private View mWechatLayout;
    private View mWebsiteLayout;
    private View mDeviceLayout;
    private TextView mWechatTv;
    private TextView mQQTv;
    private TextView mSoftVersionTv;
    private TextView mDeviceNameTv;
    private TextView mBatteryTv;
    private TextView mFwVersionTv;
    private OtherTaskService otherTaskService;
    private UpdateAppDialogFragment updateAppDialogFragment;
    private ClipboardManager myClipboard;

    private View mDeviceInfoLayout;
    private View mTopDivider;

    /**
     * Opens this screen from the given context with an explicit intent and no extras.
     */
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, DeviceDetailActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Fetched once and reused by both copy rows in onClick.
        myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        initview();
        Utils.setStatusBarLightMode(this, getResources().getColor(R.color.white), true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Binding here and unbinding in onPause limits the service link to the visible period.
        // otherTaskService stays null until onServiceConnected runs, so an update tap made before
        // then does nothing.
        OtherTaskService.bindservice(this, otherConnection);
        // Checked on every resume, so the device info block and its divider appear or hide to
        // match the current BLE link state.
        if (MyApplication.getApplication().getLinuxServiceManager().isDeviceBleConnect()) {
            mDeviceInfoLayout.setVisibility(View.VISIBLE);
            mTopDivider.setVisibility(View.VISIBLE);
        } else {

            mDeviceInfoLayout.setVisibility(View.GONE);
            mTopDivider.setVisibility(View.GONE);
        }
        // The receiver and battery job are set up only while the SDK manager reports a connection;
        // otherwise only a toast is shown. onPause unregisters and stops the job whichever branch
        // ran here.
        if (MyApplication.getApplication() != null && MyApplication.getApplication().getmSdkManager().isConnect()) {
            MyApplication.getApplication().getLocalBroadCast().register(mBatteryInfoReceiver,
                    "com.rensarix.fwversion",
                    "com.rensarix.battery",
                    "com.rensarix.blestatus",
                    "com.rensarix.devicename");
            ReadBatteryJobService.startBatteryJob(this, 2);
            DeviceInfo deviceInfo = MyApplication.getApplication().getDeviceConnectReceive()
                    .getDeviceInfo();
            // The live connected device's name overwrites the cached one, so the name shown
            // follows the current connection rather than an older stored value.
            if (deviceInfo != null && MyApplication.getApplication() != null && MyApplication.getApplication().getmSdkManager() != null && MyApplication.getApplication().getmSdkManager().getConnectedDevice() != null) {
                deviceInfo.setDeviceName(MyApplication.getApplication().getmSdkManager().getConnectedDevice().getName());
            }
            String geting = getString(R.string.geting);
            // With no cached info yet, all three fields show the "getting" placeholder and the
            // rest of the method is skipped; the receiver fills them in later.
            if (deviceInfo == null) {
                mBatteryTv.setText(geting);
                mDeviceNameTv.setText(geting);
                mFwVersionTv.setText(geting);
                return;
            }
            // A level of 0 is treated as not read yet, the same rule the receiver uses; a level of
            // 57 shows as "57%".
            if (deviceInfo.getBatteryLevel() == 0) {
                mBatteryTv.setText(getString(R.string.geting));
            } else {
                mBatteryTv.setText(deviceInfo.getBatteryLevel() + "%");
            }
            if (TextUtils.isEmpty(deviceInfo.getDeviceName())) {
                mDeviceNameTv.setText(getString(R.string.geting));
            } else {
                mDeviceNameTv.setText(deviceInfo.getDeviceName());
            }
            if (TextUtils.isEmpty(deviceInfo.getFirmwareVersion())) {
                mFwVersionTv.setText(getString(R.string.geting));
            } else {
                mFwVersionTv.setText(deviceInfo.getFirmwareVersion());
            }
        } else {
            Toast.makeText(this, getString(R.string.device_disconnect), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        OtherTaskService.unbind(this, otherConnection);
        MyApplication.getApplication().getLocalBroadCast().unregister(mBatteryInfoReceiver);

        ReadBatteryJobService.stopJob(this);
    }

    /**
     * Binds the views, shows the app version as "V" followed by the version name, and makes this
     * activity the click listener for nine views.
     */
    private void initview() {
        mUpdateAppView = findViewById(R.id.update_app);
        mUpdateFwView = findViewById(R.id.update_fw);
        mDeviceTestView = findViewById(R.id.device_test);
        mBackView = findViewById(R.id.back);
        mDeviceNameTv = (TextView) findViewById(R.id.deviceName);
        mBatteryTv = (TextView) findViewById(R.id.batteryInfo);
        mFwVersionTv = (TextView) findViewById(R.id.fwVersion);
        mSoftVersionTv = (TextView) findViewById(R.id.soft_version);
        mTopDivider = findViewById(R.id.top_divider);
        mDeviceInfoLayout = findViewById(R.id.device_info_layout);
        mDeviceLayout = findViewById(R.id.device_info);
        mQQLayout = findViewById(R.id.qq);
        mWechatLayout = findViewById(R.id.wechar);
        mWebsiteLayout = findViewById(R.id.website);
        mQQTv = (TextView) findViewById(R.id.qq_arrow);
        mWechatTv = (TextView) findViewById(R.id.wechat_number_arrow);
        mSoftVersionTv.setText("V" + Utils.getVersionName(this));
        mWebsiteLayout.setOnClickListener(this);
        mQQLayout.setOnClickListener(this);
        mWechatLayout.setOnClickListener(this);
        mUpdateAppView.setOnClickListener(this);
        mUpdateFwView.setOnClickListener(this);
        mDeviceTestView.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        mDeviceLayout.setOnClickListener(this);
        mDeviceInfoLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackView) {
            onBackPressed();
        }
        if (v == mUpdateAppView) {
            // The check request goes through the bound service, and its answer arrives
            // asynchronously in update or updateLocal.
            if (otherTaskService != null) {
                otherTaskService.update(OtherTaskService.getUpdateIntent());
            }
        }
        if (v == mUpdateFwView) {
            // A firmware check needs the BLE link. Its answer arrives in updateFw.
            if (MyApplication.getApplication().getLinuxServiceManager().isDeviceBleConnect()) {
                if (otherTaskService != null) {
                    otherTaskService.update(OtherTaskService.getUpdateFwIntent());
                }
            } else {
                Toast.makeText(this, getString(R.string.device_disconnect), Toast.LENGTH_SHORT).show();
            }

        }
        if (v == mDeviceTestView) {
            DeviceTestActivity.startActivity(this);
        }
        if (v == mWebsiteLayout) {
            // isCn chooses which of two web pages the browser opens.
            if (MyApplication.getApplication().isCn()) {
                Uri uri = Uri.parse("http://www.vendor-cn.example");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else {
                Uri uri = Uri.parse("http://www.vendor.example/index.php/home/index/index.html");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }

        if (v == mQQLayout) {
            // Copies the text the row currently displays. The toast appears only when the
            // clipboard, read back, holds equal text.
            ClipData myClip = ClipData.newPlainText("text", mQQTv.getText().toString());
            myClipboard.setPrimaryClip(myClip);
            if(mQQTv.getText().equals(myClipboard.getPrimaryClip().getItemAt(0).getText())){
                Toast.makeText(this, getString(R.string.copysuccess), Toast.LENGTH_SHORT).show();
            }
        }
        if (v == mWechatLayout) {
            ClipData myClip = ClipData.newPlainText("text", mWechatTv.getText().toString());
            myClipboard.setPrimaryClip(myClip);
            if(mWechatTv.getText().equals(myClipboard.getPrimaryClip().getItemAt(0).getText())) {
                Toast.makeText(this, getString(R.string.copysuccess), Toast.LENGTH_SHORT).show();
            }
        }
        if (v == mDeviceLayout) {
            PhoneInfoActivity.startActivity(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
    //Updates battery level, device name and firmware version from local broadcasts
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is acted on only when it carries a "data" extra. The text change is
            // posted to the view's queue, so it runs on the view's thread whatever thread
            // delivered the broadcast. A battery value of 0 falls back to the placeholder.
            if ("com.rensarix.battery".equals(intent.getAction()) && intent.hasExtra("data")) {
                final int batterylevel = intent.getIntExtra("data", 0);
                mBatteryTv.post(new Runnable() {
                    @Override
                    public void run() {
                        if (batterylevel == 0) {
                            String geting = getString(R.string.geting);
                            mBatteryTv.setText(geting);
                        } else {
                            mBatteryTv.setText(batterylevel + "%");
                        }
                    }
                });
            }
            if ("com.rensarix.devicename".equals(intent.getAction()) && intent.hasExtra("data")) {
                // Unlike onResume, the name and firmware version are shown exactly as received,
                // with no placeholder for an empty value.
                final String deviceName = intent.getStringExtra("data");
                mDeviceNameTv.post(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceNameTv.setText(deviceName);
                    }
                });
            }
            if ("com.rensarix.fwversion".equals(intent.getAction()) && intent.hasExtra("data")) {
                final String fwVersion = intent.getStringExtra("data");
                mFwVersionTv.post(new Runnable() {
                    @Override
                    public void run() {
                        mFwVersionTv.setText(fwVersion);
                    }
                });
            }

        }
    };
    /**
     * Accepts only an OtherBinder. It keeps the service reference and registers this activity for
     * both callbacks, and on disconnect it clears both callbacks before dropping the reference so
     * the service stops calling into this activity.
     */
    private ServiceConnection otherConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof OtherTaskService.OtherBinder) {
                OtherTaskService.OtherBinder otherBinder = (OtherTaskService.OtherBinder) service;
                otherTaskService = otherBinder.getService();
                otherTaskService.setLocalUpdateCallback(DeviceDetailActivity.this);
                otherTaskService.setCallback(DeviceDetailActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (otherTaskService != null) {
                otherTaskService.setLocalUpdateCallback(null);
                otherTaskService.setCallback(null);
                otherTaskService = null;
            }
        }
    };

    @Override
    public void update(boolean isNeed, String version, String updateLog) {
        if (isNeed) {
            // A new dialog is built only when none is currently showing, so update results that
            // arrive while a dialog is up are dropped. A result saying no update is needed only
            // shows a toast.
            if (updateAppDialogFragment == null || updateAppDialogFragment.getDialog() == null || !updateAppDialogFragment.getDialog().isShowing()) {
                updateAppDialogFragment = new UpdateAppDialogFragment();
                updateAppDialogFragment.setUpdatecontent(updateLog);
                // Shown at once: the download's progress and end may follow right after.
                updateAppDialogFragment.showNow(getSupportFragmentManager(), UpdateAppDialogFragment.TAG);
            }
        } else {
            Toast.makeText(this, getString(R.string.noneedupdate), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateLocal(String filePath, String updateLog) {
        // Handles a package that is already on disk. The dialog starts in its finished state with
        // the file path set and is shown through the asynchronous show().
        if (updateAppDialogFragment == null || updateAppDialogFragment.getDialog() == null || !updateAppDialogFragment.getDialog().isShowing()) {
            updateAppDialogFragment = new UpdateAppDialogFragment();
            updateAppDialogFragment.setUpdatecontent(updateLog);
            updateAppDialogFragment.setFinish(true);
            updateAppDialogFragment.setFilePath(filePath);
            updateAppDialogFragment.show(getSupportFragmentManager(), UpdateAppDialogFragment.TAG);
        }
    }


    @Override
    public void download(long total, long done) {
        // Progress is passed unchanged to whichever dialog was created last, if any. Without one
        // it is ignored.
        if (updateAppDialogFragment != null) {
            updateAppDialogFragment.download(total, done);
        }
    }

    @Override
    public void downloadfailed() {


    }

    @Override
    public void downloadfinish() {


    }

    @Override
    public void downfinish(boolean isSuccess, String path) {
        // Completion and the file path go to the last created dialog, if there is one.
        if (updateAppDialogFragment != null) {
            updateAppDialogFragment.downfinish(isSuccess, path);
        }
    }

    @Override
    public void updateFw(UpdateFwNewBean updateFwNewBean) {

        // The installed firmware version comes from the cached DeviceInfo, or is the empty string
        // when the application or its connect receiver is null.
        String fwVersion = MyApplication.getApplication() != null && MyApplication.getApplication().getDeviceConnectReceive() != null ?
                MyApplication.getApplication().getDeviceConnectReceive().getDeviceInfo().getFirmwareVersion() : "";

        // A null bean or an empty data list does nothing. Only the first entry's version name is
        // compared. For example, installed "1.2" against offered "1.3" opens
        // DfuNotificationActivity with the whole bean, while a match shows the "already newest"
        // toast.
        if (updateFwNewBean != null && updateFwNewBean.data != null && updateFwNewBean.data.size() > 0) {
            if (fwVersion.equals(updateFwNewBean.data.get(0).getVersionName())) {
                Toast.makeText(this, getString(R.string.fw_new), Toast.LENGTH_SHORT).show();
            } else {
                DfuNotificationActivity.startActivity(this, updateFwNewBean);
            }

        }
    }
}
