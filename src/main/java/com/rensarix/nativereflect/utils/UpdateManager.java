/*
 * Checks a remote endpoint for a newer build of the app and either installs a cached APK or
 * downloads and installs a fresh one. The constructor starts a background HandlerThread for
 * network and file work and a second Handler for Toasts. update posts the whole check to the
 * background thread, and each outcome posts its Toast back through mainHandler. isInside keeps the
 * server-supplied file name within the external cache directory.
 */
package com.rensarix.nativereflect.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.bean.UpdateAppBean;
import com.rensarix.nativereflect.inf.IDownloadCallback;

import java.io.File;
import java.io.IOException;

public class UpdateManager {
    private Activity context;
    private HandlerThread handlerThread;
    private Handler handler;
    private Handler mainHandler;

    /**
     * mainHandler uses the no-argument Handler, which binds to the looper of the constructing
     * thread. The constructor must therefore run on a thread with a looper, normally the UI
     * thread, for the Toasts to appear there.
     */
    public UpdateManager(Activity context) {
        this.context = context;
        handlerThread = new HandlerThread("dd");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler();
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The appended
     * separator stops a sibling such as /x/cacheB/a.apk from matching base /x/cache, and means
     * base itself does not count as inside. Any IOException while resolving yields false.
     */
    public static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public void update() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread; the installed versionCode is read once and
                // compared with the server's below.
                final long versionCode = Utils.getVersionCode(context);
                String result = HttpManager.getInstance().httpGet("https://updates.example/home/file/software?method=get&mobile_type=1&ID=14");
                if (!TextUtils.isEmpty(result)) {
                    UpdateAppBean appBean = null;
                    try {
                        appBean = new Gson().fromJson(result, UpdateAppBean.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A parse failure, a code other than 1, an empty list or a null first entry
                    // falls through to the update_error Toast after these blocks.
                    if (appBean != null && appBean.code == 1 && appBean.data != null && appBean.data.size() > 0) {
                        if (appBean.data.get(0) != null) {
                            UpdateAppBean.Data data = appBean.data.get(0);
                            // Only the first entry is used, and an update needs a strictly greater
                            // versionCode. For example, installed 14 against server 15 downloads,
                            // while 15 against 15 shows is_latest.
                            long newVersionCode = Long.valueOf(data.versionCode);
                            if (newVersionCode > versionCode) {
                                // This Toast is posted before the file name is checked, so a
                                // rejected name shows "downloading" followed by update_error.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, context.getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                final String cacheDir = String.valueOf(context.getExternalCacheDir());
                                // fullName from the server is appended verbatim, which is why
                                // isInside is checked next.
                                final String filePath = cacheDir + File.separator + data.fullName;
                                boolean needDown = true;
                                File file = new File(filePath);
                                if (TextUtils.isEmpty(data.fullName) || !isInside(new File(cacheDir), file)) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, context.getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                                // Only a regular file larger than 2 MiB (2 * 1024 * 1024 =
                                // 2,097,152 bytes) is tried as a cached APK. Smaller or missing
                                // files skip straight to the download.
                                if (file.isFile() && file.length() > (1024 * 1024 * 2)) {
                                    try {
                                        // A versionCode mismatch, or any failure reading the
                                        // cached APK's info, deletes the file so it is downloaded
                                        // again.
                                        long cachedVersionCode = Utils.getApkInfo(context, filePath).versionCode;
                                        if (cachedVersionCode == Long.valueOf(data.versionCode)) {
                                            // A failed install of the cached apk deletes it and downloads again
                                            try {
                                                Utils.installApk(context, new File(filePath), 100);
                                                needDown = false;
                                            } catch (Exception e) {
                                                FileUtils.deleteFile(filePath, false);
                                            }
                                        } else {
                                            FileUtils.deleteFile(filePath, false);
                                        }
                                    } catch (Exception e) {
                                        FileUtils.deleteFile(filePath, false);
                                    }
                                }
                                if (needDown) {
                                    try {
                                        // Installation happens only in downloadfinish. The
                                        // progress and failure callbacks do nothing, so a failed
                                        // download shows no further Toast.
                                        HttpManager.getInstance().httpdownload(data.path, filePath, new IDownloadCallback() {
                                            @Override
                                            public void download(long total, long size) {

                                            }

                                            @Override
                                            public void downloadfailed() {


                                            }

                                            @Override
                                            public void downloadfinish() {
                                                Utils.installApk(context, new File(filePath), 100);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Returns so the update_error Toast after the outer checks is not
                                // shown on this path.
                                return;
                            } else {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, context.getString(R.string.is_latest), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }
                        }
                    }

                    // Reached when the response could not be parsed or carried no usable entry.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
