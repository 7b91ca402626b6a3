/*
 * Dialog that gets the app connected to a supported BLE device through the application's SDK
 * manager. Once the view is posted, it registers a verify callback with the application. It then
 * closes at once if the manager is already connected, shows "searching" if a scan is running, or
 * asks the manager to check and connect. The search button starts a scan whose supported results
 * fill up to three slots (A, B, C) in the order they are found. Tapping a filled slot stops
 * scanning and connects to that device. Every success goes through connectsuccess, which posts
 * dismiss and reports true, and dismiss unregisters the verify callback. The dot animation runs
 * during a scan, and stopAnimation resets it when the scan finishes or fails.
 */
package com.rensarix.nativereflect.fragment;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.inf.FragmentCallback;
import com.rensarix.nativereflect.inf.IDeviceVerifyCallback;
import com.rensarix.nativereflect.utils.ToastUtils;
import com.rensarix.nativereflect.utils.Utils;
import com.rensarix.sdk.inf.IHSBleScanCallBack;
import com.rensarix.sdk.inf.IHSConnectCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceConnectDialogFragment extends DialogFragment implements View.OnClickListener {
    public final static String TAG = DeviceConnectDialogFragment.class.getName();
    private TextView mSureBt;
    private View mLayout;
    private TextView mNameA;
    private TextView mAddressA;
    private View mItemA;
    private View mItemB;
    private View mItemC;
    private TextView mNameB;
    private TextView mAddressB;
    private TextView mNameC;
    private TextView mAddressC;
    /**
     * Offset into the dot image array for the next animation tick. It always stays in the range 0
     * to 4.
     */
    private int index = 0;
    private Handler timerHandler = new Handler();
    // rotates the five dot images every 300 ms while scanning
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            int array[] = new int[]{R.drawable.dot1, R.drawable.dot2, R.drawable.dot3, R.drawable.dot4, R.drawable.dot5};
            imageViewDot1.setImageResource(array[index]);
            imageViewDot2.setImageResource(array[(index + 1) % 5]);
            imageViewDot3.setImageResource(array[(index + 2) % 5]);
            imageViewDot4.setImageResource(array[(index + 3) % 5]);
            imageViewDot5.setImageResource(array[(index + 4) % 5]);
            // Adding 4 mod 5 steps the index back by one: 0, 4, 3, 2, 1, 0. At index 4 the first
            // dot shows dot5 and the second shows dot1, so the pattern moves one view along on
            // each tick.
            index = (index + 4) % 5;
            // The runnable reschedules itself. Only removeCallbacks in stopAnimation ends the
            // loop.
            timerHandler.postDelayed(this, 300);
        }
    };

    /**
     * Set this before a connect can finish, because connectsuccess and the already-connected
     * branch of onClick only report to a callback that is already present.
     */
    public void setFragmentCallback(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    private FragmentCallback fragmentCallback;

    private ImageView imageViewDot1;
    private ImageView imageViewDot2;
    private ImageView imageViewDot3;
    private ImageView imageViewDot4;
    private ImageView imageViewDot5;
    /**
     * Holds each supported device once, in discovery order. It is cleared before each scan, so
     * slots fill from A again. Scan results may add to it off the UI thread, which reads it.
     */
    private List<BluetoothDevice> deviceList = Collections.synchronizedList(new ArrayList<BluetoothDevice>());

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // The dialog is three quarters of the screen width wide, and its height follows its
        // content.
        params.width = ((getResources().getDisplayMetrics().widthPixels) * 3) / 4;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is inflated with no parent, so mLayout is the root that initview searches and
        // that later posts run through.
        mLayout = inflater.inflate(R.layout.fragment_deviceconnect, null);
        initview();
        return mLayout;
    }

    private void initview() {
        mSureBt = (TextView) mLayout.findViewById(R.id.button);
        mItemA = mLayout.findViewById(R.id.item_a);
        mItemB = mLayout.findViewById(R.id.item_b);
        mItemC = mLayout.findViewById(R.id.item_c);
        mNameA = mLayout.findViewById(R.id.name);
        mNameB = mLayout.findViewById(R.id.name_1);
        mNameC = mLayout.findViewById(R.id.name_2);
        mAddressA = mLayout.findViewById(R.id.address);
        mAddressB = mLayout.findViewById(R.id.address_1);
        mAddressC = mLayout.findViewById(R.id.address_2);
        imageViewDot1 = mLayout.findViewById(R.id.imgDot1);
        imageViewDot2 = mLayout.findViewById(R.id.imgDot2);
        imageViewDot3 = mLayout.findViewById(R.id.imgDot3);
        imageViewDot4 = mLayout.findViewById(R.id.imgDot4);
        imageViewDot5 = mLayout.findViewById(R.id.imgDot5);
        mSureBt.setOnClickListener(this);
        mItemA.setOnClickListener(this);
        mItemB.setOnClickListener(this);
        mItemC.setOnClickListener(this);
        // Posting defers the connection checks until after onCreateView has returned, so the
        // checks run on the UI thread against a fully built view.
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if (MyApplication.getApplication() != null) {
                    MyApplication.getApplication()
                            .setiDeviceVerifyCallback(new IDeviceVerifyCallback() {
                                @Override
                                public void onSuccess(BluetoothGatt gatt, int status) {
                                    connectsuccess();
                                }
                            });
                    // The checks run in order: already connected closes the dialog; a running scan
                    // only changes the label; otherwise checkSystemAndConnect is called.
                    if (MyApplication.getApplication().getmSdkManager().isConnect()) {
                        connectsuccess();
                    } else if (MyApplication.getApplication().getmSdkManager().isScanning()) {
                        mSureBt.setText(getString(R.string.searching));
                    } else if (!MyApplication.getApplication().getmSdkManager()
                            .checkSystemAndConnect(new IHSConnectCallback() {
                                @Override
                                public void actionfinish() {
                                    // When the check ends without a connection nothing changes
                                    // here, and the button stays in whichever state the branch
                                    // below set.
                                    if (MyApplication.getApplication().getmSdkManager().isConnect()) {
                                        connectsuccess();
                                    }
                                }
                            })) {
                        // A false result from checkSystemAndConnect leaves the user to search by
                        // hand, so the search button is enabled.
                        mSureBt.setEnabled(true);
                        mSureBt.setText(getString(R.string.search));
                    } else {
                        // A true result shows the in-auto-connect toast and disables the search
                        // button.
                        Toast.makeText(getContext(), getString(R.string.in_auto_connect), Toast.LENGTH_SHORT).show();
                        mSureBt.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Callers may be SDK callbacks, so the dismiss and the report are posted onto the view. The
     * guard skips both once the fragment is no longer added.
     */
    private void connectsuccess() {
        if (mLayout != null && isAdded())
            mLayout.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    if (fragmentCallback != null) {
                        fragmentCallback.onResult(true);
                    }
                }
            });
    }

    @Override
    public void dismiss() {
        MyApplication.getApplication().setiDeviceVerifyCallback(null);
        super.dismiss();
    }

    private void startAnimation() {
        // The first tick runs as soon as the handler's looper processes it. Each later tick comes
        // 300 apart, as the runnable schedules.
        timerHandler.post(timerRunnable);
    }

    /**
     * This cancels any pending tick, puts the dots back in their default order and restores the
     * button label to "search".
     */
    private void stopAnimation() {
        timerHandler.removeCallbacks(timerRunnable);

        imageViewDot1.setImageResource(R.drawable.dot1);
        imageViewDot2.setImageResource(R.drawable.dot2);
        imageViewDot3.setImageResource(R.drawable.dot3);
        imageViewDot4.setImageResource(R.drawable.dot4);
        imageViewDot5.setImageResource(R.drawable.dot5);
        mSureBt.setText(getString(R.string.search));
    }

    @Override
    public void onClick(View view) {
        if (view == mSureBt) {
            // A second press during a scan only shows a toast and does not restart the scan.
            if (MyApplication.getApplication().getmSdkManager().isScanning()) {
                ToastUtils.toast(getContext(), getString(R.string.scanning));
                return;
            }
            // The label shows "searching" before it is known which branch runs. The connected
            // branch then closes the dialog, and the auto-connect branch disables the button.
            mSureBt.setText(getString(R.string.searching));
            if (MyApplication.getApplication().getmSdkManager().isConnect()) {
                dismiss();
                if (fragmentCallback != null) {
                    fragmentCallback.onResult(true);
                }
            } else if (!MyApplication.getApplication().getmSdkManager().checkSystemAndConnect(new IHSConnectCallback() {
                @Override
                public void actionfinish() {
                    // isAdded is checked so that a check finishing after the dialog has closed
                    // does nothing.
                    if (isAdded() && MyApplication.getApplication().getmSdkManager().isConnect()) {
                        connectsuccess();
                    }
                }
            })) {
                // Clearing the list makes the new scan fill the slots from A again.
                deviceList.clear();
                // The slots of an earlier scan are emptied, so they neither show nor connect.
                mItemA.setTag(null);
                mItemB.setTag(null);
                mItemC.setTag(null);
                for (TextView text : new TextView[]{mNameA, mAddressA, mNameB, mAddressB, mNameC, mAddressC}) {
                    text.setText("");
                }
                // startAnimation only posts to timerHandler. That handler was created with no
                // looper argument, so the dot updates run on the looper of the thread that built
                // the fragment, not on this worker.
                MyApplication.getApplication().runWithOutUIThread(new Runnable() {
                    @Override
                    public void run() {
                        startAnimation();
                        // The scan limit is 10 * 1000 (10000). Results, failure and the end of the
                        // scan all arrive at bleScanCallBack.
                        MyApplication.getApplication().getmSdkManager().startScanning(
                                10 * 1000, bleScanCallBack);
                    }
                });

            } else {
                Toast.makeText(getContext(), getString(R.string.in_auto_connect), Toast.LENGTH_SHORT).show();
                mSureBt.setEnabled(false);
            }
        } else if (view == mItemA || view == mItemB || view == mItemC) {
            // Only a slot tagged by a scan result reacts. A slot that is empty or was reset has a
            // null tag and is ignored.
            if (view.getTag() instanceof BluetoothDevice) {
                // The button stays disabled during the connect and is enabled again only when the
                // connect ends without a connection.
                mSureBt.setEnabled(false);
                mSureBt.setText(getString(R.string.connecting));
                BluetoothDevice device = (BluetoothDevice) view.getTag();
                // Scanning is stopped before the connect starts. Its scanfinish may still arrive
                // afterwards and resets the label through stopAnimation.
                MyApplication.getApplication().getmSdkManager().stopScanning(null);
                MyApplication.getApplication().getmSdkManager()
                        .connectBySystem(device, 5 * 1000, new IHSConnectCallback() {
                            @Override
                            public void actionfinish() {
                                if (isAdded()) {
                                    if (MyApplication.getApplication().getmSdkManager().isConnect()) {
                                        connectsuccess();
                                    } else {
                                        mSureBt.setEnabled(true);
                                        mSureBt.setText(getString(R.string.search));
                                    }

                                }
                            }
                        });

            }

        }
    }

    /**
     * Receives scan events from the SDK manager, which may deliver them off the UI thread. For
     * that reason every view change here is posted through mLayout.
     */
    private IHSBleScanCallBack bleScanCallBack = new IHSBleScanCallBack() {
        @Override
        public void scanfailed(int errorCode) {
            // On failure the animation stops and a toast appears. The slots keep whatever they
            // showed before.
            if (mLayout != null && isAdded()) {
                mLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();
                        Toast.makeText(getContext(), getString(R.string.scann_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi) {
            if (isAdded()) {
                // Devices that Utils.isSupportDevice rejects are dropped without any update to the
                // UI.
                if (Utils.isSupportDevice(device)) {
                    if (!deviceList.contains(device)) {
                        deviceList.add(device);
                    }
                    // only the first three found devices are shown
                    mLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            // All three slots are redrawn from the list on every result. For
                            // example, if devices X, Y, X, Z, W arrive, the list becomes X, Y, Z,
                            // W, the slots show X, Y and Z, and W is kept but never shown.
                            if (deviceList.size() >= 1) {
                                mItemA.setTag(deviceList.get(0));
                                mNameA.setText(deviceList.get(0).getName());
                                mAddressA.setText(deviceList.get(0).getAddress());
                            }
                            if (deviceList.size() >= 2) {
                                mItemB.setTag(deviceList.get(1));
                                mNameB.setText(deviceList.get(1).getName());
                                mAddressB.setText(deviceList.get(1).getAddress());

                            }
                            if (deviceList.size() >= 3) {
                                mItemC.setTag(deviceList.get(2));
                                mNameC.setText(deviceList.get(2).getName());
                                mAddressC.setText(deviceList.get(2).getAddress());
                            }
                        }
                    });

                }
            }

        }

        @Override
        public void onBatchScanResults(List<BluetoothDevice> results) {

        }

        @Override
        public void scanfinish() {
            if (isAdded() && mLayout != null) {
                mLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // stopAnimation also resets the button label to "search".
                        stopAnimation();
                    }
                });

                // The list is cleared before each scan, so an empty list means this scan found no
                // supported device.
                if (deviceList.size() == 0) {
                    Toast.makeText(getContext(), getString(R.string.scann_finish_result), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

}
