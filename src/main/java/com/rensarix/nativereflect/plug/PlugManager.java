package com.rensarix.nativereflect.plug;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.bean.KeyBean;
import com.rensarix.nativereflect.impl.HSHandleTouchEventImpl;
import com.rensarix.nativereflect.impl.HSKeyBeanManagerImpl;
import com.rensarix.nativereflect.inf.IHSReceiveEvent;
import com.rensarix.nativereflect.plug.drag.Keyview;
import com.rensarix.nativereflect.plug.drag.macroconfig.MacroTimeSet;
import com.rensarix.nativereflect.plug.drag.main.PlugAddConfig;
import com.rensarix.nativereflect.plug.drag.main.PlugChoiceConfig;
import com.rensarix.nativereflect.plug.drag.main.PlugChoiceDefineConfig;
import com.rensarix.nativereflect.plug.viewhelp.KeyAttrSettingHelp;
import com.rensarix.nativereflect.utils.Utils;
import com.rensarix.sdk.bean.HSBaseKeyBean;
import com.rensarix.sdk.util.HSTouchMapKeyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The overlay layer over the game: the game's package name, the floating button, and the key
 * editor it opens, with one Keyview per mapped key. Every overlay window goes through
 * PlugWindowManager.
 */
public class PlugManager implements View.OnClickListener, IHSReceiveEvent {
    public static final String TAG = PlugManager.class.getName();
    private Context context;
    private PlugWindowManager plugWindowManager;
    private String pkgName;
    private View mFloatView;
    private View mEditView;
    private FrameLayout mKeyContent;
    /**
     * The pad's keys held down now, as the editor hears them.
     */
    private Set<Integer> mDownKeys = ConcurrentHashMap.newKeySet();
    private Handler mMainHandler;

    public PlugManager(Context context) {
        this.context = context;
        plugWindowManager = PlugWindowManager.getInstance(context);
        mMainHandler = new Handler(context.getMainLooper());
        // Until a game is opened the keys belong to the app itself, as on its device test screen.
        pkgName = context.getPackageName();
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getPkgName() {
        return pkgName;
    }

    public boolean addView(View view, ViewGroup.LayoutParams params) {
        return plugWindowManager.addView(view, params);
    }

    public boolean removeView(View view) {
        return plugWindowManager.removeView(view);
    }

    /**
     * One of the Surface.ROTATION_ values.
     */
    public int getScreenRotation() {
        return plugWindowManager.getRotation();
    }

    /**
     * Puts up the floating button. A second call while it is up adds nothing, because
     * PlugWindowManager refuses a view it already holds. The first time, the guide points at it.
     */
    public void showFloat() {
        if (mFloatView == null) {
            mFloatView = LayoutInflater.from(context).inflate(R.layout.plug_float, null);
            mFloatView.setOnClickListener(this);
        }
        if (addView(mFloatView, getFloatLayoutParams())) {
            WindowGuideView.show(context, context.getResources().getDrawable(R.drawable.plug_float), 0, TAG);
        }
    }

    private void showEdit() {
        if (mEditView == null) {
            mEditView = LayoutInflater.from(context).inflate(R.layout.plug_editor, null);
            mKeyContent = mEditView.findViewById(R.id.key_content);
            mEditView.findViewById(R.id.save_config).setOnClickListener(this);
            mEditView.findViewById(R.id.choice_config).setOnClickListener(this);
            mEditView.findViewById(R.id.close_edit).setOnClickListener(this);
            HSHandleTouchEventImpl.getInstance(MyApplication.getApplication().getHsKeyBeanManager()).setIhsReceiveEvent(this);
        }
        if (addView(mEditView, getEditLayoutParams())) {
            // While the editor is open the pad's keys touch at their points, so the keys can be tried.
            MyApplication.getApplication().getHsKeyBeanManager().setInEdit(true);
            reloadConfig();
        }
    }

    private void hideEdit() {
        removeView(mEditView);
        MyApplication.getApplication().getHsKeyBeanManager().setInEdit(false);
    }

    /**
     * Lays the editor's keys out again from the key map: one Keyview per mapped key, on its first
     * step.
     */
    public void reloadConfig() {
        mKeyContent.removeAllViews();
        HashMap<Integer, List<HSBaseKeyBean>> keyMap = MyApplication.getApplication().getHsKeyBeanManager().getDefineKeyMap();
        for (Integer keyCode : keyMap.keySet()) {
            List<HSBaseKeyBean> beans = keyMap.get(keyCode);
            if (beans.size() > 0) {
                mKeyContent.addView(new Keyview(context, this, beans.get(0)));
            }
        }
    }

    /**
     * Called on the pad's thread for every raw key event: action 0 is a press, 1 a hold, 2 a
     * release. While the editor is open, a press of a key with no key yet adds one at its default
     * point, on the main thread.
     */
    @Override
    public void receive(final int keyCode, int action, int index, float x, float y) {
        if (action == 0) {
            mDownKeys.add(keyCode);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    addNewKey(keyCode);
                }
            });
        } else if (action == 2) {
            mDownKeys.remove(keyCode);
        }
    }

    private void addNewKey(int keyCode) {
        HSKeyBeanManagerImpl keyBeanManager = MyApplication.getApplication().getHsKeyBeanManager();
        if (!keyBeanManager.isInEdit() || keyBeanManager.getBeanList(keyCode).size() > 0) {
            return;
        }
        KeyBean keyBean = new KeyBean();
        keyBean.getHsKeyData().setKeyCode(keyCode);
        keyBean.getHsKeyData().getPoint().set(HSTouchMapKeyUtils.getCentrePoint(keyCode));
        keyBeanManager.addKeyMap(keyCode, keyBean);
        mKeyContent.addView(new Keyview(context, this, keyBean));
    }

    /**
     * Whether the pad's key is held down now, so its touches are running.
     */
    public boolean isKeyDown(int keyCode) {
        return mDownKeys.contains(keyCode);
    }

    public void showKeyMacroTimeConfig(KeyAttrSettingHelp keyAttrSettingHelp) {
        MacroTimeSet macroTimeSet = new MacroTimeSet(context, this, keyAttrSettingHelp);
        addView(macroTimeSet, macroTimeSet.getLayoutParams(0));
    }

    public void showChoiceDefineConfig(Keyview keyview) {
        PlugChoiceDefineConfig choiceDefineConfig = new PlugChoiceDefineConfig(context, this, keyview);
        addView(choiceDefineConfig, choiceDefineConfig.getLayoutParams());
    }

    @Override
    public void onClick(View v) {
        if (v == mFloatView) {
            showEdit();
        } else if (v.getId() == R.id.save_config) {
            PlugAddConfig addConfig = new PlugAddConfig(context, this);
            addView(addConfig, addConfig.getLayoutParams());
        } else if (v.getId() == R.id.choice_config) {
            PlugChoiceConfig choiceConfig = new PlugChoiceConfig(context, this);
            addView(choiceConfig, choiceConfig.getLayoutParams());
        } else if (v.getId() == R.id.close_edit) {
            hideEdit();
        }
    }

    private WindowManager.LayoutParams getFloatLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = Utils.dp2px(40);
        params.height = Utils.dp2px(40);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Where the first-time guide (position 0) draws its ring.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = Utils.dp2px(40);
        params.y = Utils.dp2px(40);
        // The button takes no key focus from the game.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.RGBA_8888;
        return params;
    }

    private WindowManager.LayoutParams getEditLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        if (HSTouchMapKeyUtils.getScreenRotation() == 90 ||
                HSTouchMapKeyUtils.getScreenRotation() == 270) {
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // Laid out from the screen's corner, so a key's place on the editor is its place on screen.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.format = PixelFormat.RGBA_8888;
        return params;
    }
}
