/*
 * Lists the saved key configurations for the current package and lets the user delete one or apply
 * the selected one. On construction initview inflates the layout and initdata queries DBUtils,
 * then refills the shared keyConfigList on the main handler so the adapter is only notified on the
 * UI thread. delete is public and takes the row to remove; on success it drops that row from the
 * same list. Confirm passes the adapter's selection to the key bean manager, rebuilds the key map
 * from the selection's JSON, stores its id as the package's config, then removes the overlay and
 * asks PlugManager to reload.
 */
package com.rensarix.nativereflect.plug.drag.main;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.db.DBUtils;
import com.rensarix.nativereflect.db.bean.KeyConfig;
import com.rensarix.nativereflect.db.inf.IDBCallback;
import com.rensarix.nativereflect.db.inf.IDBQueryCallback;
import com.rensarix.nativereflect.plug.PlugManager;
import com.rensarix.nativereflect.plug.WindowToast;
import com.rensarix.nativereflect.plug.adapter.PlugChoiceConfigAdapter;
import com.rensarix.nativereflect.utils.GsonUtils;
import com.rensarix.nativereflect.utils.SharePerfenceUtils;
import com.rensarix.nativereflect.utils.Utils;
import com.rensarix.sdk.bean.HSBaseKeyBean;
import com.rensarix.sdk.util.HSTouchMapKeyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PlugChoiceConfig extends FrameLayout implements View.OnClickListener {
    public static final String TAG = PlugChoiceConfig.class.getName();
    private View mLayout;
    private RecyclerView mListView;
    private TextView mConfirmBt;
    private TextView mCancelBt;
    private List<KeyConfig> keyConfigList;
    private PlugChoiceConfigAdapter choiceConfigAdapter;
    private Handler mMainHandler;
    private TextView mActionResultTv;
    protected PlugManager plugManager;

    /**
     * Public pass-through to the package name held by PlugManager.
     */
    public String getPkgName() {
        return plugManager.getPkgName();
    }

    public PlugChoiceConfig(Context context, PlugManager plugManager) {
        super(context);
        this.setTag(TAG);
        mMainHandler = new Handler(context.getMainLooper());
        this.plugManager = plugManager;
        // Created before initdata so the adapter and every callback share this one list instance.
        keyConfigList = new ArrayList<>();
        initview();
        initdata();
    }

    private void initview() {
        mLayout = LayoutInflater.from(getContext()).inflate(R.layout.plug_choiceconfig, null);
        mListView = mLayout.findViewById(R.id.listview);
        mConfirmBt = mLayout.findViewById(R.id.sure);
        mCancelBt = mLayout.findViewById(R.id.cancel);
        mActionResultTv = mLayout.findViewById(R.id.action_result);
        mConfirmBt.setOnClickListener(this);
        mCancelBt.setOnClickListener(this);
        addView(mLayout);
    }

    private void initdata() {
        // The adapter receives this view and the shared list; refreshing it means changing that
        // list and calling notifyDataSetChanged.
        choiceConfigAdapter = new PlugChoiceConfigAdapter(this, keyConfigList);
        mListView.setAdapter(choiceConfigAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(getContext()));
        DBUtils.getInstance().getAllConfig(plugManager.getPkgName(), new IDBQueryCallback<List<KeyConfig>>() {
            @Override
            public void result(List<KeyConfig> data) {
                // A null or empty result leaves the list untouched instead of clearing it.
                if (data != null && data.size() > 0) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clear followed by addAll keeps the list object the adapter holds
                            // rather than replacing it.
                            keyConfigList.clear();
                            keyConfigList.addAll(data);
                            choiceConfigAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // Diagnostic logging of the physical size and each stored config; it does not
                // affect the list.
                PointF pointF = Utils.getPhonePhySize();
                Log.v("aaaa+ ", "x=" + pointF.x + "y=" + pointF.y);
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        Log.v("aaaa+ " + data.get(i).getDetail(), data.get(i).getConfig());

                    }
                }
            }
        });
    }

    public void delete(KeyConfig config) {
        // Returns without doing anything when no DBUtils instance is available.
        if (DBUtils.getInstance() == null) {
            return;
        }
        // Deletes by primary key: the where clause binds the config's id converted to a string.
        DBUtils.getInstance().delete(config, "id=?", new String[]{config.getId() + ""}, new IDBCallback() {
            @Override
            public void callback(boolean result, long id) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main handler; on success List.remove drops the first element
                        // equal to config before the adapter is notified.
                        if (result) {

                            keyConfigList.remove(config);
                            choiceConfigAdapter.notifyDataSetChanged();
                            WindowToast.show(getContext(), getContext().getString(R.string.delete_success),plugManager);
                        } else {

                            WindowToast.show(getContext(), getContext().getString(R.string.delete_failed),plugManager);
                        }
                    }
                });
            }
        });
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams params;
        params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Rotation is reported in degrees
        if (HSTouchMapKeyUtils.getScreenRotation() == 90 ||
                HSTouchMapKeyUtils.getScreenRotation() == 270) {
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        // Top-left gravity; with MATCH_PARENT in both directions the window covers the screen
        // either way.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.RGBA_8888;
        return params;
    }

    @Override
    public void onClick(View v) {
        if (v == mCancelBt) {
            plugManager.removeView(this);
        } else if (mConfirmBt == v) {
            // getSelect may return null; setConfig runs before the null check, so with no
            // selection the manager's config is set to null and nothing else changes before the
            // overlay closes.
            KeyConfig config = choiceConfigAdapter.getSelect();
            MyApplication.getApplication().getHsKeyBeanManager().setConfig(config);
            if (null != config) {
                // The current key map is cleared first so only the chosen config's keys remain
                // afterwards.
                MyApplication.getApplication().getHsKeyBeanManager().clearKeyMap();
                HashMap<Integer, List<HSBaseKeyBean>> keyBeanHashMap = GsonUtils.fromConfig(config.getConfig());
                // If parsing returns null the key map stays empty, but the package preference is
                // still pointed at this config's id.
                if (keyBeanHashMap != null) {
                    Set<Integer> keySet = keyBeanHashMap.keySet();
                    for (Integer key : keySet) {
                        List<HSBaseKeyBean> keyBeans = keyBeanHashMap.get(key);
                        // Every bean in each list is re-added under the integer key it was stored
                        // with.
                        for (int i = 0; i < keyBeans.size(); i++) {
                            MyApplication.getApplication().getHsKeyBeanManager().addKeyMap(key, keyBeans.get(i));
                        }
                    }
                }
                SharePerfenceUtils.getInstance().putAppConfig(plugManager.getPkgName(), config.getId());
            }
            // Removal and reload happen whether or not a config was selected.
            plugManager.removeView(this);
            plugManager.reloadConfig();
        }
    }
}
