/*
 * Hosts the macro configuration screen: a set of tab views, here the single down_action tab, whose
 * selection fills a content frame. Clicking a tab marks it selected. For down_action, it also
 * replaces the frame's children with a newly built MacroSet that shares the same
 * KeyAttrSettingHelp. save hands persistence to the helper.
 */
package com.rensarix.nativereflect.plug.drag.macroconfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.plug.viewhelp.KeyAttrSettingHelp;

import java.util.ArrayList;
import java.util.List;

public class MacroKeyConfig implements View.OnClickListener {

    private Context context;
    private KeyAttrSettingHelp keyAttrSettingHelp;
    private View mLayout;
    private FrameLayout mViewContent;
    /**
     * Tab views; selection is kept by setSelected on these views, so setselect has to see every
     * tab.
     */
    private List<View> mSelect = new ArrayList<>();
    private MacroSet macroSet;


    public MacroKeyConfig(Context context, KeyAttrSettingHelp keyAttrSettingHelp) {
        this.context = context;
        this.keyAttrSettingHelp = keyAttrSettingHelp;
        initview();
    }

    private void initview() {
        mLayout = LayoutInflater.from(context).inflate(R.layout.macro_key_config, null);
        mViewContent = mLayout.findViewById(R.id.content);
        mSelect.clear();
        mSelect.add(mLayout.findViewById(R.id.down_action));
        for (View view : mSelect) {
            view.setOnClickListener(this);
        }
        // Posting defers the first click until the view runs its queued work, so the first tab's
        // content is built once the layout is attached rather than inside the constructor.
        mSelect.get(0).post(new Runnable() {
            @Override
            public void run() {
                mSelect.get(0).callOnClick();
            }
        });

    }


    public View getLayout() {
        return mLayout;
    }

    /**
     * When view is in the list exactly one tab ends up selected; a view not in the list clears
     * them all.
     */
    private void setselect(View view) {
        for (int i = 0; i < mSelect.size(); i++) {
            if (view == mSelect.get(i)) {
                mSelect.get(i).setSelected(true);
            } else {
                mSelect.get(i).setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        setselect(v);
        if(v.getId() == R.id.down_action){
            v.findViewById(R.id.down_left).setVisibility(View.VISIBLE);
            ((TextView)(v.findViewById(R.id.down_text))).setTextColor(context.getResources().getColor(R.color.macro_select_color));
            mViewContent.removeAllViews();
            // Each click builds a fresh MacroSet, so clicking the tab again rebuilds the key grid
            // from the helper.
            macroSet = new MacroSet(context,keyAttrSettingHelp);
            mViewContent.addView(macroSet.getLayout());
        }
    }

    public void save(){

        keyAttrSettingHelp.saveMacroConfig();

    }
}
