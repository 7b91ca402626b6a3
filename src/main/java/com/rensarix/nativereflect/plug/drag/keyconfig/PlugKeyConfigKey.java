package com.rensarix.nativereflect.plug.drag.keyconfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.plug.viewhelp.KeyAttrSettingHelp;

/**
 * The key tab of the key attributes: press-gun (KeyDownSet) or multi-click (MultClickSet), each
 * writing into the shared KeyAttrSettingHelp. It opens on the kind the key has.
 */
public class PlugKeyConfigKey implements View.OnClickListener {

    private Context context;
    private KeyAttrSettingHelp keyAttrSettingHelp;
    private View mLayout;
    private View mKeyDownTab;
    private View mMultClickTab;
    private FrameLayout mContent;

    public PlugKeyConfigKey(Context context, KeyAttrSettingHelp keyAttrSettingHelp) {
        this.context = context;
        this.keyAttrSettingHelp = keyAttrSettingHelp;
        initview();
    }

    private void initview() {
        mLayout = LayoutInflater.from(context).inflate(R.layout.plug_key_config_key, null);
        mKeyDownTab = mLayout.findViewById(R.id.key_down_tab);
        mMultClickTab = mLayout.findViewById(R.id.mult_click_tab);
        mContent = mLayout.findViewById(R.id.key_set_content);
        mKeyDownTab.setOnClickListener(this);
        mMultClickTab.setOnClickListener(this);
        if (keyAttrSettingHelp.isMultClick()) {
            onClick(mMultClickTab);
        } else {
            onClick(mKeyDownTab);
        }
    }

    public View getLayout() {
        return mLayout;
    }

    /**
     * Writes the settings into the key map; false, and nothing written, while the pad's key is held
     * down.
     */
    public boolean save() {
        int keyCode = keyAttrSettingHelp.getCopyList().get(0).getHsKeyData().getKeyCode();
        if (keyAttrSettingHelp.getPlugManager().isKeyDown(keyCode)) {
            return false;
        }
        keyAttrSettingHelp.saveMacroConfig();
        return true;
    }

    @Override
    public void onClick(View v) {
        mKeyDownTab.setSelected(v == mKeyDownTab);
        mMultClickTab.setSelected(v == mMultClickTab);
        mContent.removeAllViews();
        if (v == mKeyDownTab) {
            mContent.addView(new KeyDownSet(context, keyAttrSettingHelp).getLayout());
        } else {
            mContent.addView(new MultClickSet(context, keyAttrSettingHelp).getLayout());
        }
    }
}
