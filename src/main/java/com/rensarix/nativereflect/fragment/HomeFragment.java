/*
 * Home screen that shows whether activation succeeded and reacts to USB connection changes. A
 * StatusSocketClient check reports through callback, and callback enables or disables the result
 * image. The image's enabled flag is the shared "activated" state that onUsbConnect reads
 * afterwards. A broadcast on activeAction, registered in onCreateView and unregistered in
 * onDestroyView, triggers a new status check. Clicks open the first installed companion app, the
 * activation steps, or an update check through UpdateManager.
 */
package com.rensarix.nativereflect.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.WelcomeActivity;
import com.rensarix.nativereflect.activity.ActiveActivity;
import com.rensarix.nativereflect.inf.UsbCallback;
import com.rensarix.nativereflect.sock.StatusSocketClient;
import com.rensarix.nativereflect.utils.UpdateManager;
import com.rensarix.nativereflect.utils.Utils;

import java.io.File;

public class HomeFragment extends Fragment implements View.OnClickListener, UsbCallback {

    private Button mActiveTipsBt;
    private TextView mActiveMoreTv;
    private StatusSocketClient socketClient;
    private ImageView mImageResult;
    private TextView mTextView;
    private ImageView progressBar;
    private View mLayout;
    private Button mUpdateBt;
    private UpdateManager updateManager;
    private TextView mVersionTv;
    /**
     * Action string for the broadcast that prompts a status recheck. The receiver is registered
     * with this filter, and onReceive compares against it.
     */
    private String activeAction = "com.rensarix.nativereflect.action";
    /**
     * Socket result handler. It posts to mImageResult so the UI change runs on the UI thread
     * whatever thread reports the result.
     */
    private StatusSocketClient.Callback callback = new StatusSocketClient.Callback() {
        @Override
        public void onResult(final boolean result) {
            if (mImageResult != null) {
                mImageResult.post(new Runnable() {
                    @Override
                    public void run() {
                        // The post may run after the fragment is detached; isAdded() guards the
                        // getString calls.
                        if (isAdded()) {
                            if (result) {
                                mImageResult.setBackgroundResource(R.drawable.success);
                                mImageResult.setEnabled(true);
                                mTextView.setText(getString(R.string.active_success));
                                progressBar.setVisibility(View.GONE);
                            } else {
                                // A disabled image marks "not activated". onUsbConnect reads this
                                // flag to decide whether to show the waiting animation.
                                mImageResult.setEnabled(false);
                                mTextView.setText(getString(R.string.active_failed));
                            }

                        }

                    }
                });
            }

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.activity_home, container, false);
        initview();
        // Registers this fragment to receive onUsbConnect calls from the application object.
        MyApplication.getInstance().setUsbCallback(this);
        // This must stay paired with the unregister in onDestroyView. A second registration
        // without it would deliver each broadcast twice.
        getContext().registerReceiver(receiver, new IntentFilter(activeAction));
        return mLayout;
    }


    @Override
    public void onDestroyView() {
        getContext().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    private void initview() {
        mTextView = (TextView) mLayout.findViewById(R.id.result);
        progressBar = (ImageView) mLayout.findViewById(R.id.anim);
        mActiveTipsBt = (Button) mLayout.findViewById(R.id.active_step);
        mImageResult = (ImageView) mLayout.findViewById(R.id.result_image);
        mActiveMoreTv = (TextView) mLayout.findViewById(R.id.active_text);
        mVersionTv = mLayout.findViewById(R.id.version);
        mUpdateBt = mLayout.findViewById(R.id.update);

        mImageResult.setOnClickListener(this);
        mUpdateBt.setOnClickListener(this);
        mActiveMoreTv.setOnClickListener(this);
        mActiveTipsBt.setOnClickListener(this);
        socketClient = new StatusSocketClient();
        mVersionTv.setText(getString(R.string.version, Utils.getVersionName(getContext())));
        mLayout.findViewById(R.id.toptips).setSelected(true);
        // Starts the first status check as soon as the views exist; its answer arrives later
        // through callback.
        socketClient.isConnect(callback);
        // The animation stays hidden until a USB connection is reported.
        progressBar.setVisibility((View.GONE));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a request-code-100 result, installation of the cached APK is requested again with
        // the same code, so each return from the installer asks once more.
        if (requestCode == 100) {
            String path = getContext().getExternalCacheDir() + File.separator + "RensaRix_app.apk";
            Utils.installApk(this, new File(path), 100);
        }

    }

    @Override
    public void onClick(View v) {
        if (mUpdateBt == v) {
            // The UpdateManager is created on first use and reused on later clicks.
            if (updateManager == null) {
                updateManager = new UpdateManager(getActivity());
            }
            updateManager.update();
        } else if (mActiveMoreTv == v) {
            Uri uri = Uri.parse("https://mp.weixin.qq.com/s/0MJEl0WIZokZbDfphfhKuQ");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else if (mActiveTipsBt == v) {
            ActiveActivity.startActivity(getContext());
        } else if (mImageResult == v) {
            // The first package name is tried before the second. If neither is installed, the user
            // is sent to the download screen.
            if ((Utils.checkPackInfo(getContext(), "com.android.ex"))) {
                try {
                    startActivity(Utils.getAppOpenIntentByPackageName(getContext(), "com.android.ex"));
                } catch (Exception e) {
                    Toast.makeText(getContext(), getString(R.string.open_error), Toast.LENGTH_LONG).show();
                }
            } else if (Utils.checkPackInfo(getContext(), "com.rensarix.muja")) {
                try {
                    startActivity(Utils.getAppOpenIntentByPackageName(getContext(), "com.rensarix.muja"));
                } catch (Exception e) {
                    Toast.makeText(getContext(), getString(R.string.open_error), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.need_install), Toast.LENGTH_LONG).show();
                // The cast fails if the host activity is not a WelcomeActivity. The exception is
                // caught and only logged.
                try {
                    ((WelcomeActivity) getActivity()).goDownload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onUsbConnect(final boolean isConnect) {
        Log.v("aaaaaaaa","onUsbConnect="+isConnect);
        // Once activation has succeeded (image enabled), USB events only hide the animation.
        if (mImageResult.isEnabled()) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    // A connect shows the animation and starts a 30-second timeout. A disconnect
                    // hides the animation at once.
                    if (isConnect) {
                        // The visibility check prevents repeated connect events from restarting
                        // the animation and stacking extra timeouts.
                        if (progressBar.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                            Glide.with(getContext()).load(R.drawable.active_anim).into(progressBar);
                            // After 30,000 ms the animation is hidden. If status is still not
                            // activated by then, a failure hint is shown.
                            progressBar.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        progressBar.setVisibility(View.GONE);
                                        if (!mImageResult.isEnabled()) {
                                            showToast(getContext(), getString(R.string.active_failed_tips));
                                        }
                                    }

                                }
                            }, 30000);
                        }

                    } else {
                        progressBar.setVisibility(View.GONE);

                    }

                }
            });
        }
    }

    /**
     * Receives the activation broadcast, shows a success toast and asks the socket client again so
     * the screen reflects the new status.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(activeAction)) {
                showToast(getContext(), getString(R.string.active_success_tips));
                socketClient.isConnect(callback);

            }
        }
    };

    /**
     * Shows a short toast centred on screen rather than at the default position.
     */
    private void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


}
