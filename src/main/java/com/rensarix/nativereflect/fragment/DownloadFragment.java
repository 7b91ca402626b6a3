/*
 * Shows the download state of a companion app and lets the user download it, install it or open it
 * through one main button. init() runs on every resume and picks one of three states: installed,
 * meaning either of two package names is present; downloaded, meaning the cached APK is larger
 * than 3,000 bytes; or not yet fetched. It records the state in the button's tag, and onClick
 * dispatches on that tag. Downloads run on a new thread through HttpManager, which reports back
 * through the IDownloadCallback methods. Those methods update the progress circle and start the
 * install once a download finishes.
 */
package com.rensarix.nativereflect.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.inf.IDownloadCallback;
import com.rensarix.nativereflect.utils.HttpManager;
import com.rensarix.nativereflect.utils.Utils;
import com.rensarix.nativereflect.widget.AnimCircle;

import java.io.File;

public class DownloadFragment extends Fragment implements View.OnClickListener, IDownloadCallback {
    private AnimCircle animCircle;
    private TextView mTipsTv;
    private TextView mReSureBt;
    private View mLayout;
    private Button mSureBt;
    private HttpManager httpManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.activity_download, container, false);
        initview();
        return mLayout;
    }

    /**
     * Called from onCreateView, so the views and httpManager exist before onResume calls init().
     */
    private void initview() {
        animCircle = (AnimCircle) mLayout.findViewById(R.id.download_view);
        animCircle.setText("");
        mTipsTv = mLayout.findViewById(R.id.tips);
        mSureBt = (Button) mLayout.findViewById(R.id.sure);
        mReSureBt = (TextView) mLayout.findViewById(R.id.redownload);
        mReSureBt.setOnClickListener(this);
        mSureBt.setOnClickListener(this);
        httpManager = new HttpManager();
    }

    /**
     * The button tag set here ("open", "install" or "download") is the only state onClick uses to
     * decide what the main button does. Because this runs from onResume, the screen re-checks
     * after returning from an installer or another app.
     */
    private void init() {
        // An installed app under either package name takes priority over any cached file.
        if ((Utils.checkPackInfo(getContext(), "com.android.ex")) || Utils.checkPackInfo(getContext(), "com.rensarix.muja")) {
            mTipsTv.setText(getString(R.string.open_tips));
            mSureBt.setTag("open");
            mSureBt.setText(getString(R.string.open_bttext));
            animCircle.setText(getString(R.string.down_finish));
            animCircle.setProgress(100);
        } else {
            // The same cache path is rebuilt in several methods. A rename must change each of
            // them, or the size check and the installer would look at different files.
            String path = getContext().getExternalCacheDir() + File.separator + "RensaRix_app.apk";
            File file = new File(path);
            // The size threshold stands in for "download complete". For example, a 2,500-byte
            // partial file fails it and the screen offers a fresh download.
            if (file.exists() && file.length() > 3 * 1000) {
                mReSureBt.setVisibility(View.VISIBLE);
                mTipsTv.setText(R.string.install_tips);
                mSureBt.setText(getString(R.string.install));
                mSureBt.setTag("install");
                animCircle.setText(getString(R.string.down_finish));
                animCircle.setProgress(100);

            } else {
                animCircle.setText("");
                mReSureBt.setVisibility(View.GONE);
                mTipsTv.setText(R.string.download);
                mSureBt.setText(getString(R.string.download_bttext));
                mSureBt.setTag("download");

            }
        }
    }


    @Override
    public void onClick(View v) {
        // The redownload link deletes the cached APK and fetches it again, unless httpManager
        // reports a download already in progress.
        if (mReSureBt == v) {
            if (httpManager.isIsdownload()) {
                Toast.makeText(getContext(), getString(R.string.indownloading), Toast.LENGTH_LONG).show();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String path = getContext().getExternalCacheDir() + File.separator + "RensaRix_app.apk";
                        try {
                            // A failed delete is ignored; the download then writes to the same
                            // path.
                            new File(path).delete();
                        } catch (Exception e) {

                        }
                        try {
                            httpManager.httpdownload("https://downloads.example/app.apk", path, DownloadFragment.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

        } else if (mSureBt == v) {
            if (httpManager.isIsdownload()) {
                Toast.makeText(getContext(), getString(R.string.indownloading), Toast.LENGTH_LONG).show();
            } else {
                // A null tag, which can only occur before init() has run, makes the click do
                // nothing.
                if (v.getTag() != null) {
                    String tag = (String) v.getTag();
                    if ("install".equals(tag)) {
                        String path = getContext().getExternalCacheDir() + File.separator + "RensaRix_app.apk";
                        File file = new File(path);
                        Utils.installApk(getActivity(), file, 100);
                    } else if ("open".equals(tag)) {
                        Utils.startApp(getContext());
                    } else if ("download".equals(tag)) {

                        // The network is checked only for the "download" tag. The other tags work
                        // offline.
                        if (!Utils.isNetworkConnected(getContext())) {
                            Toast.makeText(getContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String path = getContext().getExternalCacheDir() + File.separator + "RensaRix_app.apk";
                                File file = new File(path);
                                // Re-checks the cache on the worker thread, so a file finished
                                // since init() ran is installed instead of fetched again.
                                if (file.exists() && file.length() > 3 * 1000) {
                                    Utils.installApk(DownloadFragment.this, new File(path), 100);

                                } else {
                                    try {
                                        httpManager.httpdownload("https://downloads.example/app.apk", path, DownloadFragment.this);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }).start();

                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the activity started with request code 100 returns, the install is requested again
        // with code 99. This method does not act on 99, so the retry happens only once per return.
        if (requestCode == 100) {
            String path = getContext().getExternalCacheDir() + File.separator + "RensaRix_app.apk";
            Utils.installApk(this, new File(path), 99);
        }
    }

    /**
     * Progress callback. The view update is posted to animCircle so it runs on the UI thread even
     * when called from the download thread.
     */
    @Override
    public void download(final long totalsize, final long download) {
        animCircle.post(new Runnable() {
            @Override
            public void run() {
                animCircle.setText("");
                // Multiplying before dividing keeps integer precision. For example, 1,500 of 3,000
                // bytes gives 150,000 / 3,000 = 50.
                animCircle.setProgress((int) (download * 100 / totalsize));
            }
        });
    }

    @Override
    public void downloadfinish() {
        // Skips all work once the fragment is detached, because getString and getContext below
        // need an attached host.
        if (getActivity() == null) {
            return;
        }
        animCircle.post(new Runnable() {
            @Override
            public void run() {
                animCircle.setText(getString(R.string.down_finish));
                animCircle.setProgress(100);
            }
        });
        String path = getContext().getExternalCacheDir() + File.separator + "RensaRix_app.apk";
        File file = new File(path);
        // The same 3,000-byte threshold as init() decides whether the finished file is handed to
        // the installer.
        if (file.exists() && file.length() > 3 * 1000) {
            Utils.installApk(getActivity(), new File(path), 100);

        }
    }


    @Override
    public void downloadfailed() {
        // Without an attached activity there is nowhere to show the toast, so the failure is
        // dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), getString(R.string.download_error), Toast.LENGTH_SHORT).show();

            }
        });

    }


}
