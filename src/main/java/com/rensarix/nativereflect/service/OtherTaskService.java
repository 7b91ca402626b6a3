/*
 * Clients bind through bindservice, take the instance from OtherBinder.getService, set their
 * callbacks, and then pass intents such as getUpdateIntent or getUpdateFwIntent to update.
 * onCreate starts a single HandlerThread, so queued requests run one at a time, in the order they
 * arrive, off the main thread. Version-check, cached-APK and firmware answers, and the end of the
 * app download, go to localUpdateCallback. Progress and the end of a plain download go to callback
 * through mainDownloadCallback. Every answer is posted to the main looper, and each callback field
 * is read only when the post runs.
 */
package com.rensarix.nativereflect.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.bean.UpdateAppBean;
import com.rensarix.nativereflect.bean.UpdateFwNewBean;
import com.rensarix.nativereflect.inf.IDownloadCallback;
import com.rensarix.nativereflect.inf.ILocalUpdateCallback;
import com.rensarix.nativereflect.utils.HttpManager;
import com.rensarix.nativereflect.utils.UpdateManager;
import com.rensarix.nativereflect.utils.Utils;

import java.io.File;

/**
 * Bound service that runs the update requests its clients send through update(Intent) on its own
 * thread: the app update check and download, the firmware list, and a plain file download. The
 * answers reach the two callbacks on the main thread.
 */
public class OtherTaskService extends Service {
    public static final String TAG = OtherTaskService.class.getName();
    private static final String UPDATE_URL = "https://updates.example/home/file/software?method=get&mobile_type=1&ID=14";
    private static final String UPDATE_FW_URL = "https://updates.example/home/file/firmware?method=get&ID=14";
    /**
     * Boolean extras that select the request; update reads them in the order download, app update,
     * firmware.
     */
    private static final String EXTRA_UPDATE = "com.update";
    private static final String EXTRA_UPDATE_FW = "com.updatefw";
    private static final String EXTRA_DOWNLOAD = "com.download";
    /**
     * A download request carries EXTRA_DOWNLOAD as true, with the URL and destination path under
     * this key and the next.
     */
    private static final String EXTRA_DOWNLOAD_PATH = "com.downloadfilepath";
    private static final String EXTRA_DOWNLOAD_URL = "com.downloadurlonHandleIntent";
    private HandlerThread handlerThread;
    /**
     * Runs on handlerThread's looper; it exists only after onCreate, so update must not be called
     * earlier.
     */
    private Handler handler;
    /**
     * Main-thread handler through which every answer reaches the clients.
     */
    private Handler mainHandler;
    /**
     * Receives update, updateLocal, updateFw and downfinish; null is allowed, and the answer is
     * then dropped.
     */
    private ILocalUpdateCallback localUpdateCallback;
    /**
     * Receives download progress, finish and failure; null is allowed, and these are then dropped.
     */
    private IDownloadCallback callback;
    private OtherBinder binder = new OtherBinder();

    /**
     * Returns the service instance itself, so clients call its public methods directly in the same
     * process.
     */
    public class OtherBinder extends Binder {
        public OtherTaskService getService() {
            return OtherTaskService.this;
        }
    }

    public static void bindservice(Context context, ServiceConnection connection) {
        // BIND_AUTO_CREATE creates the service if needed, so onCreate has run before the
        // connection hands over the binder.
        context.bindService(new Intent(context, OtherTaskService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static void unbind(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    public static Intent getUpdateIntent() {
        // The intent names no component; it only carries the extra that update reads.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_UPDATE, true);
        return intent;
    }

    public static Intent getUpdateFwIntent() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_UPDATE_FW, true);
        return intent;
    }

    public void setLocalUpdateCallback(ILocalUpdateCallback localUpdateCallback) {
        this.localUpdateCallback = localUpdateCallback;
    }

    public void setCallback(IDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("othertask");
        // The thread must be started before getLooper is asked for, or there is no looper for the
        // handler.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quit discards any requests still waiting in the queue, so those requests never run.
        handlerThread.quit();
    }

    /**
     * Queues the request the intent names. False when it names none, or names a download while
     * one is running.
     */
    public boolean update(Intent intent) {
        // Only the first matching extra is honoured; an intent with several flags set runs just
        // the download.
        if (intent.getBooleanExtra(EXTRA_DOWNLOAD, false)) {
            // The check happens on the caller's thread when the request is queued; a refused
            // download is neither queued nor reported through callback.
            if (HttpManager.getInstance().isIsdownload()) {
                return false;
            }
            final String url = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
            final String path = intent.getStringExtra(EXTRA_DOWNLOAD_PATH);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress, finish and failure all go through mainDownloadCallback to callback
                    // on the main thread.
                    HttpManager.getInstance().httpdownload(url, path, mainDownloadCallback);
                }
            });
            return true;
        }
        if (intent.getBooleanExtra(EXTRA_UPDATE, false)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkAppUpdate();
                }
            });
            return true;
        }
        if (intent.getBooleanExtra(EXTRA_UPDATE_FW, false)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkFwUpdate();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Newer version code on the server: the APK already in the cache is offered through
     * updateLocal, else update(true) and the download follows. A bad or empty answer is
     * update(false) with no version.
     */
    private void checkAppUpdate() {
        // Blocking request; it runs on the worker thread, so later requests wait behind it.
        String result = HttpManager.getInstance().httpGet(UPDATE_URL);
        UpdateAppBean.Data data = null;
        long versionCode = 0;
        try {
            UpdateAppBean appBean = new Gson().fromJson(result, UpdateAppBean.class);
            // Only a code of 1 with a non-null first entry counts; any other answer leaves data
            // null.
            if (appBean != null && appBean.code == 1 && appBean.data != null && appBean.data.size() > 0 && appBean.data.get(0) != null) {
                // The version is parsed before data is set, so a non-numeric versionCode throws
                // and leaves data null, giving update(false, null, null).
                versionCode = Long.valueOf(appBean.data.get(0).versionCode);
                data = appBean.data.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null) {
            answerUpdate(false, null, null);
            return;
        }
        // A Chinese-language app, or an empty English message, shows updatemsg; otherwise
        // updatemsgEN is shown.
        String log = MyApplication.getApplication().isCn() || TextUtils.isEmpty(data.updatemsgEN) ? data.updatemsg : data.updatemsgEN;
        // An equal or older server version is not an update; the client still gets the version
        // name and message.
        if (versionCode <= Utils.getVersionCode(this)) {
            answerUpdate(false, data.versionName, log);
            return;
        }
        String cacheDir = String.valueOf(getExternalCacheDir());
        final String filePath = cacheDir + File.separator + data.fullName;
        File file = new File(filePath);
        // The file name comes from the server; an empty name, or a file UpdateManager.isInside
        // rejects against the cache folder, ends the check as update(false, null, null).
        if (TextUtils.isEmpty(data.fullName) || !UpdateManager.isInside(new File(cacheDir), file)) {
            answerUpdate(false, null, null);
            return;
        }
        // A cached file whose APK version code matches is offered as is; any other file, or one
        // whose info cannot be read, is deleted and downloaded again.
        if (file.isFile()) {
            try {
                if (Utils.getApkInfo(this, filePath).versionCode == versionCode) {
                    answerLocal(filePath, log);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            file.delete();
        }
        // Posted before the download starts, so the client learns an update is needed before any
        // progress arrives.
        answerUpdate(true, data.versionName, log);
        HttpManager.getInstance().httpdownload(data.path, filePath, new IDownloadCallback() {
            @Override
            public void download(long total, long done) {
                mainDownloadCallback.download(total, done);
            }

            @Override
            public void downloadfinish() {
                // The end of this download goes to localUpdateCallback.downfinish with the path,
                // not to callback.downloadfinish as a plain download does.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (localUpdateCallback != null) {
                            localUpdateCallback.downfinish(true, filePath);
                        }
                    }
                });
            }

            @Override
            public void downloadfailed() {
                mainDownloadCallback.downloadfailed();
            }
        });
    }

    /**
     * The server's firmware list through updateFw, or null when the answer is bad or empty.
     */
    private void checkFwUpdate() {
        String result = HttpManager.getInstance().httpGet(UPDATE_FW_URL);
        UpdateFwNewBean bean = null;
        try {
            bean = new Gson().fromJson(result, UpdateFwNewBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A parsed answer with a code other than 1, or no first entry, becomes null, so the client
        // sees the same null as for an answer that cannot be parsed.
        if (bean != null && (bean.code != 1 || bean.data == null || bean.data.size() == 0 || bean.data.get(0) == null)) {
            bean = null;
        }
        // Final copy so the posted Runnable can capture the possibly replaced bean.
        final UpdateFwNewBean answer = bean;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (localUpdateCallback != null) {
                    localUpdateCallback.updateFw(answer);
                }
            }
        });
    }

    /**
     * Posts the version-check answer to the main thread; isNeed is true only when a download has
     * been started.
     */
    private void answerUpdate(final boolean isNeed, final String version, final String log) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (localUpdateCallback != null) {
                    localUpdateCallback.update(isNeed, version, log);
                }
            }
        });
    }

    /**
     * Tells the client that the APK for the new version is already in the cache at filePath.
     */
    private void answerLocal(final String filePath, final String log) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (localUpdateCallback != null) {
                    localUpdateCallback.updateLocal(filePath, log);
                }
            }
        });
    }

    /**
     * Hands download progress and its end to the client's callback on the main thread.
     */
    private IDownloadCallback mainDownloadCallback = new IDownloadCallback() {
        // Each event is wrapped in its own post, so progress values arrive on the main thread in
        // the order they were reported.
        @Override
        public void download(final long total, final long done) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.download(total, done);
                    }
                }
            });
        }

        @Override
        public void downloadfinish() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.downloadfinish();
                    }
                }
            });
        }

        @Override
        public void downloadfailed() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.downloadfailed();
                    }
                }
            });
        }
    };
}
