/*
 * Presenter for the home screen that links the view (the client interface) to the application-wide
 * Linux service manager, SDK manager, database and a bound background service. bindServer and
 * unbindServer attach a ServiceConnection; once bound, the service reports firmware and app
 * updates and download progress through two callback objects that forward to the client. onResume
 * registers this object for status notifications and pushes the current device state, and onPause
 * unregisters it. The list of added games is rebuilt from the database against installed apps and
 * changed by addApp and removeApp, each path ending in client.onUpdateApp. openApp loads the app's
 * key mapping from a stored configuration, then launches the app and shows the floating window.
 */
package com.rensarix.nativereflect.activity.present;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.activity.HomeActivity;
import com.rensarix.nativereflect.activity.manager.AppManager;
import com.rensarix.nativereflect.activity.present.inf.IHomeActivityInf;
import com.rensarix.nativereflect.bean.DeviceInfo;
import com.rensarix.nativereflect.bean.KeyBean;
import com.rensarix.nativereflect.bean.UpdateFwNewBean;
import com.rensarix.nativereflect.db.DBUtils;
import com.rensarix.nativereflect.db.bean.AddGame;
import com.rensarix.nativereflect.db.bean.KeyConfig;
import com.rensarix.nativereflect.db.inf.IDBCallback;
import com.rensarix.nativereflect.db.inf.IDBQueryCallback;
import com.rensarix.nativereflect.fragment.HomeActiveDialogFragment;
import com.rensarix.nativereflect.inf.IDownloadCallback;
import com.rensarix.nativereflect.inf.ILinuxServiceStatusCallback;
import com.rensarix.nativereflect.inf.ILocalUpdateCallback;
import com.rensarix.nativereflect.inf.TcpSocketCallback;
import com.rensarix.nativereflect.plug.WindowToast;
import com.rensarix.nativereflect.service.OtherTaskService;
import com.rensarix.nativereflect.utils.GsonUtils;
import com.rensarix.nativereflect.utils.SharePerfenceUtils;
import com.rensarix.nativereflect.utils.ToastUtils;
import com.rensarix.nativereflect.utils.Utils;
import com.rensarix.sdk.bean.HSBaseKeyBean;
import com.rensarix.sdk.inf.IHSConnectCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Implements the service-status callback so the Linux service manager can call onNotifyUi while
 * this object is registered, between onResume and onPause; the three per-event methods have empty
 * bodies, so state reaches the view only through onNotifyUi.
 */
public class HomeActivityPresent implements ILinuxServiceStatusCallback {
    /**
     * View side of the presenter; every UI update and every Context lookup goes through it.
     */
    private IHomeActivityInf client;
    /**
     * Bound to the main looper of the client's context; runs the delayed service and status
     * requests and the toast in addApp's failure path.
     */
    private Handler mMainHandler;
    /**
     * Replaced by a new instance on each getInstallApp call and null before the first one.
     */
    private AppManager appManager;
    private DeviceInfo deviceInfo;
    /**
     * Starts false and is set to true only in onResume, when the SDK reports that an automatic
     * connection was started; nothing in this class sets it back to false.
     */
    private boolean isAutoConnect;

    /**
     * Installed apps that the user has added as games; refilled by getInstallApp and changed by
     * addApp and removeApp. The getter hands out this same list object.
     */
    private ArrayList<ApplicationInfo> applicationInfoList;

    public AppManager getAppManager() {
        return appManager;
    }

    public boolean isAutoConnect() {
        return isAutoConnect;
    }

    public ArrayList<ApplicationInfo> getApplicationInfoList() {
        return applicationInfoList;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public UpdateFwNewBean getFwNewBean() {
        return fwNewBean;
    }

    /**
     * Latest firmware update info from the service; only non-null reports replace it, so a null
     * report keeps the previous value.
     */
    private UpdateFwNewBean fwNewBean;

    /**
     * The client must be non-null here, because its context's main looper is read to build the
     * handler.
     */
    public HomeActivityPresent(IHomeActivityInf client) {
        isAutoConnect=false;
        applicationInfoList=new ArrayList<>();
        this.client = client;
        this.mMainHandler = new Handler(client.getContext().getMainLooper());
    }


    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; null before binding
     * completes, so every use checks it first.
     */
    private OtherTaskService otherTaskService = null;
    /**
     * Receives update results from the bound service and forwards them to the client, skipping
     * them when the client is null.
     */
    private ILocalUpdateCallback localUpdateCallback = new ILocalUpdateCallback() {
        @Override
        public void update(boolean isNeed, String version, String updateLog) {
            if (client != null) {
                client.update(isNeed, version, updateLog);
            }
        }

        @Override
        public void updateLocal(String filePath, String updateLog) {
            if (client != null) {
                client.updateLocal(filePath, updateLog);
            }
        }

        @Override
        public void downfinish(boolean success, String filePath) {
            if (client != null) {
                client.downfinish(success, filePath);
            }
        }

        // Stores the firmware info, asks the Linux service manager to notify the UI (which reaches
        // onNotifyUi while this presenter is registered), then queues the app update request.
        @Override
        public void updateFw(UpdateFwNewBean newBean) {
            if (newBean != null) {
                fwNewBean = newBean;
            }
            MyApplication.getApplication().getLinuxServiceManager().notifyUi();
            // The app update request runs 3000 ms later on the main thread, so it follows the
            // firmware check started in onServiceConnected; if the service has disconnected by
            // then, nothing is sent.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (otherTaskService != null) {
                        otherTaskService.update(OtherTaskService.getUpdateIntent());
                    }
                }
            }, 3000);

        }
    };
    /**
     * Only download progress (total and done) is forwarded to the client; the finish and failure
     * events do nothing here.
     */
    private IDownloadCallback downloadCallback = new IDownloadCallback() {
        @Override
        public void download(long total, long done) {
            if(null!=client){
                client.download(total,done);
            }
        }

        @Override
        public void downloadfinish() {

        }

        @Override
        public void downloadfailed() {

        }
    };
    private ServiceConnection otherConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // Only a binder of the service's own OtherBinder class yields a service instance; any
            // other binder leaves otherTaskService null.
            if (iBinder instanceof OtherTaskService.OtherBinder) {
                OtherTaskService.OtherBinder otherBinder = ((OtherTaskService.OtherBinder) iBinder);
                otherTaskService = otherBinder.getService();
                // Both callbacks are registered before the first request, so results of the
                // firmware check can reach localUpdateCallback.
                otherTaskService.setLocalUpdateCallback(localUpdateCallback);
                otherTaskService.setCallback(downloadCallback);
                if (otherTaskService != null) {
                    // The first request is the firmware check; the app update request is sent
                    // later from updateFw.
                    otherTaskService.update(OtherTaskService.getUpdateFwIntent());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Detaches both callbacks so the service no longer calls into this presenter, then
            // drops the reference.
            if (otherTaskService != null) {
                otherTaskService.setLocalUpdateCallback(null);
                otherTaskService.setCallback(null);
                otherTaskService = null;
            }
        }
    };

    /**
     * Binds through the service's static helper using otherConnection; it is paired with
     * unbindServer, which passes the same connection object.
     */
    public void bindServer() {
        if (null != client) {
            OtherTaskService.bindservice(client.getContext(), otherConnection);
        }
    }

    public void unbindServer() {
        if (null != client) {
            client.getContext().unbindService(otherConnection);
        }
    }

    /**
     * Sends a version request at once and a driver-status request 1000 ms later, then registers
     * for notifications and pushes the cached device state to the view.
     */
    public void onResume() {
        checkLinuxVersion();
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLinuxRunning();
            }
        }, 1000);
        if (null != client) {
            MyApplication.getApplication().getLinuxServiceManager().setCallback(this);
            boolean isLinuxRun = MyApplication.getApplication().getLinuxServiceManager().isActive();
            boolean bleConnect = MyApplication.getApplication().getLinuxServiceManager().isDeviceBleConnect();
            boolean touchDevCreate = MyApplication.getApplication().getLinuxServiceManager().isCreatTouchDev();
            // The final argument is true on this path and false in onNotifyUi, which lets the view
            // tell a resume refresh from a pushed update.
            client.onDeviceStatusChange(bleConnect, touchDevCreate, isLinuxRun, true);
            // When the SDK is already connected but the manager's BLE flag is false, the flag is
            // corrected and a second update is pushed. For example, cached bleConnect false with
            // the SDK connected gives two calls: (false, …) and then (true, …).
            if (MyApplication.getApplication().getmSdkManager().isConnect()) {
                if (!bleConnect) {
                    MyApplication.getApplication().getLinuxServiceManager().setDeviceBleConnect(true);
                    client.onDeviceStatusChange(true, touchDevCreate, isLinuxRun, true);
                }
            } else if (MyApplication.getApplication().getmSdkManager().checkSystemAndConnect(new IHSConnectCallback() {
                @Override
                public void actionfinish() {

                }
            })) {
                ToastUtils.toast(client.getContext(), client.getContext().getString(R.string.in_auto_connect));
                isAutoConnect = true;
                if (null != client) {
                    client.onAutoConnect();
                }
            }
        }
    }

    /**
     * Unregistering stops onNotifyUi from reaching the view while the screen is paused.
     */
    public void onPause() {
        MyApplication.getApplication().getLinuxServiceManager().setCallback(null);
    }

    public void getInstallApp() {
        if (client == null) {
            return;
        }
        // Cleared before the database query so that the callback rebuilds the list from scratch.
        applicationInfoList.clear();
        appManager = new AppManager(client.getContext());

        DBUtils.getInstance().getAddGame(new IDBQueryCallback<List<AddGame>>() {
            @Override
            public void result(List<AddGame> addGames) {
                List<ApplicationInfo> allApp = appManager.getAllApp();
                // Each saved package name is matched against all installed apps; saved entries
                // whose app is not installed are skipped, and the contains check drops repeats.
                // For example, saved [a, b, a] with installed [a, c] gives [a].
                if (addGames != null && addGames.size() > 0) {
                    for (int i = 0; i < addGames.size(); i++) {
                        for (ApplicationInfo applicationInfo : allApp) {
                            if (applicationInfo.packageName.equals(addGames.get(i).getPkgName())) {
                                if (!applicationInfoList.contains(applicationInfo)) {
                                    applicationInfoList.add(applicationInfo);
                                }
                            }
                        }
                    }
                }
                // Runs even when nothing was saved, so the view shows an empty list.
                client.onUpdateApp();
            }
        });
    }

    /**
     * Sets the plug manager's package name first, then prepares the key mapping and finally
     * launches the app.
     */
    public void openApp(ApplicationInfo content) {
        MyApplication.getApplication().getPlugManager().setPkgName(content.packageName);
        // A negative id means no configuration has been chosen for this package, which leads to
        // the branch that clears the config and shows a tips window.
        long id = SharePerfenceUtils.getInstance().getAppConfig(content.packageName);
        if (id >= 0) {
            DBUtils.getInstance().getDefaultConfig(content.packageName, id, new IDBQueryCallback<List<KeyConfig>>() {
                @Override
                public void result(List<KeyConfig> keyConfigs) {
                    // Only the first returned configuration is used; the key map is cleared and
                    // rebuilt from that configuration's JSON.
                    if (keyConfigs != null && keyConfigs.size() > 0) {
                        KeyConfig key = keyConfigs.get(0);
                        MyApplication.getApplication().getHsKeyBeanManager().setConfig(key);
                        if (key != null) {
                            MyApplication.getApplication().getHsKeyBeanManager().clearKeyMap();
                            // The JSON maps a device id to a list of keys; each key's data is
                            // copied into a new KeyBean under the same id. For example, {1: [k1,
                            // k2], 2: [k3]} gives three addKeyMap calls.
                            HashMap<Integer, List<HSBaseKeyBean>> integerListHashMap = GsonUtils.fromConfig(key.getConfig());
                            if (integerListHashMap != null) {
                                Set<Integer> integers = integerListHashMap.keySet();
                                for (Integer devid : integers) {
                                    List<HSBaseKeyBean> hsBaseKeyBeans = integerListHashMap.get(devid);
                                    for (int i = 0; i < hsBaseKeyBeans.size(); i++) {
                                        KeyBean keyBean = new KeyBean();
                                        keyBean.setHSKeyData(hsBaseKeyBeans.get(i).getHsKeyData());
                                        MyApplication.getApplication().getHsKeyBeanManager().addKeyMap(devid, keyBean);
                                    }
                                }
                            }

                        }
                    } else {

                        // When the database has no row for the id, the global default
                        // configuration from preferences is used; an empty string leaves the
                        // current key map unchanged.
                        String defaultConfig = SharePerfenceUtils.getInstance().getDefaultConfig();
                        if (!TextUtils.isEmpty(defaultConfig)) {
                            MyApplication.getApplication().getHsKeyBeanManager().clearKeyMap();
                            HashMap<Integer, List<HSBaseKeyBean>> integerListHashMap = GsonUtils.fromConfig(defaultConfig);
                            if (integerListHashMap != null) {
                                Set<Integer> integers = integerListHashMap.keySet();
                                for (Integer devid : integers) {
                                    List<HSBaseKeyBean> hsBaseKeyBeans = integerListHashMap.get(devid);
                                    // Device ids whose list is null are skipped.
                                    if (hsBaseKeyBeans != null) {
                                        for (int i = 0; i < hsBaseKeyBeans.size(); i++) {
                                            KeyBean keyBean = new KeyBean();
                                            keyBean.setHSKeyData(hsBaseKeyBeans.get(i).getHsKeyData());
                                            MyApplication.getApplication().getHsKeyBeanManager().addKeyMap(devid, keyBean);
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            });
        } else {
            // Without a saved id, the active config is set to null and a floating tips window is
            // shown; the key map is not cleared on this path.
            MyApplication.getApplication().getHsKeyBeanManager().setConfig(null);
            WindowToast.show(MyApplication.getApplication(), MyApplication.getApplication().getString(R.string.noconfigtips),MyApplication.getApplication().getPlugManager());
        }
        // The launch runs whichever configuration branch was taken. Any exception, such as a
        // missing launch intent, is caught, and in that case showFloat is not reached.
        if (null != client) {
            try {
                Intent intent = Utils.getAppOpenIntentByPackageName(client.getContext(), content.packageName);
                client.getContext().startActivity(intent);
                MyApplication.getApplication().showFloat();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves the app as an AddGame row with id -1, its package name and its label. Success (state
     * true and id ≥ 0) adds it to the list once and refreshes the view; any other result shows the
     * already-added toast through the main handler.
     */
    public void addApp(final ApplicationInfo content) {
        if (null != content && null != client) {
            String appName = content.loadLabel(client.getContext().getPackageManager()).toString();
            final AddGame add = new AddGame(-1L, content.packageName, appName);
            if (null != DBUtils.getInstance()) {
                DBUtils.getInstance().insert(add, new IDBCallback() {
                    @Override
                    public void callback(boolean state, long id) {
                        if (state && id >= 0) {
                            if (!applicationInfoList.contains(content)) {
                                applicationInfoList.add(content);
                            }
                            client.onUpdateApp();
                        } else {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.toast(client.getContext(), client.getContext().getString(R.string.app_has_add));
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Deletes the row by package name; the callback shows a toast only on success, but it removes
     * the list entry and refreshes the view in every case.
     */
    public void removeApp(final ApplicationInfo content) {
        if (null != content) {
            DBUtils.getInstance().deleteGame(content.packageName, new IDBCallback() {
                @Override
                public void callback(boolean state, long id) {
                    if (null == client) {
                        return;
                    }
                    if (state) {
                        ToastUtils.toast(client.getContext(), client.getContext().getString(R.string.delete_success));
                    }
                    // Searches by package name and stops at the first match.
                    for (int i = 0; i < applicationInfoList.size(); i++) {
                        if (applicationInfoList.get(i).packageName.equals(content.packageName)) {
                            applicationInfoList.remove(content);
                            break;
                        }
                    }
                    client.onUpdateApp();
                }
            });
        }
    }

    /**
     * If the Linux service is already active, it reports success at once. Otherwise it starts the
     * TCP/IP driver: on success it requests the driver status, and on failure it shows the
     * activation dialog on the given activity.
     */
    public void activeLinux(final HomeActivity activity) {
        if (null != client) {
            if (MyApplication.getApplication().getLinuxServiceManager().isActive()) {
                onLinuxActive(true);
                ToastUtils.toast(client.getContext(), client.getContext().getString(R.string.linux_success));
            } else {
                MyApplication.getApplication().startTcpipDriver(new TcpSocketCallback() {
                    @Override
                    public void onComplete(boolean result) {
                        if (result) {
                            checkLinuxRunning();
                        } else {
                            HomeActiveDialogFragment.show(activity.getSupportFragmentManager());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBleConnect(boolean state) {

    }

    @Override
    public void onLinuxActive(boolean state) {

    }

    @Override
    public void onLinuxDevCreate(boolean state) {

    }

    /**
     * Only sends the driver-status request and returns nothing; it is skipped when no application
     * instance exists.
     */
    public void checkLinuxRunning() {
        if (MyApplication.getApplication() != null) {
            MyApplication.getApplication().sendGetDriverStatusRequest();
        }
    }

    /**
     * Only sends the current-version request and returns nothing; it is skipped when no
     * application instance exists.
     */
    public void checkLinuxVersion() {
        if (MyApplication.getApplication() != null) {
            MyApplication.getApplication().sendNowVersion();
        }
    }

    private void checkFwVersion() {

    }

    /**
     * Reads the same three flags as onResume and pushes them with a final argument of false.
     */
    @Override
    public void onNotifyUi() {
        boolean isLinuxRun = MyApplication.getApplication().getLinuxServiceManager().isActive();
        boolean bleConnect = MyApplication.getApplication().getLinuxServiceManager().isDeviceBleConnect();
        boolean touchDevCreate = MyApplication.getApplication().getLinuxServiceManager().isCreatTouchDev();
        client.onDeviceStatusChange(bleConnect, touchDevCreate, isLinuxRun, false);

    }

    /**
     * Returns true for any context.
     */
    public boolean checkEnable(Context context) {
        return true;
    }
}
