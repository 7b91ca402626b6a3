/*
 * Shows the macro keys of a KeyAttrSettingHelp as a grid, with add and reduce buttons and a count
 * label. The adapter and the helper share the key data: the buttons change it through the helper,
 * and then the adapter is told to refresh. Selecting a key in the adapter refreshes the grid and
 * asks the plug manager to open the time popup for that helper. The grid is set up only after the
 * first layout pass.
 */
package com.rensarix.nativereflect.plug.drag.macroconfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.plug.adapter.KeyAttbConfigAdapter;
import com.rensarix.nativereflect.plug.viewhelp.KeyAttrSettingHelp;
import com.rensarix.nativereflect.utils.Utils;

public class MacroSet implements View.OnClickListener{
    private Context context;
    private KeyAttrSettingHelp keyAttrSettingHelp;
    private View mLayout;
    private View mKeyAddBt;
    private View mKeyReduceBt;
    private TextView mKeynumberTv;
    private RecyclerView mKeyList;
    private KeyAttbConfigAdapter keyAttbConfigAdapter;

    public MacroSet(Context context, KeyAttrSettingHelp keyAttrSettingHelp) {
        this.context = context;
        this.keyAttrSettingHelp = keyAttrSettingHelp;
        initview();
    }

    private void initview() {
        mLayout = LayoutInflater.from(context).inflate(R.layout.key_attb_macro_content,null);

        mKeyAddBt = mLayout.findViewById(R.id.key_add);
        mKeyReduceBt = mLayout.findViewById(R.id.key_reduce);
        mKeynumberTv = mLayout.findViewById(R.id.key_number);
        mKeyList = mLayout.findViewById(R.id.macro_list);

        mKeyAddBt.setOnClickListener(this);
        mKeyReduceBt.setOnClickListener(this);
        keyAttbConfigAdapter = new KeyAttbConfigAdapter(context,keyAttrSettingHelp,
                new KeyAttbConfigAdapter.Callback(){
                    @Override
                    public void selectnotify(){
                        keyAttbConfigAdapter.notifyDataSetChanged();
                        //弹出窗口设置时间
                        keyAttrSettingHelp.getPlugManager().showKeyMacroTimeConfig(keyAttrSettingHelp);
                    }
                });
        // Runs after layout, so getWidth returns the measured width; before this the list has no
        // adapter or layout manager.
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                int width = mLayout.getWidth();
                mKeyList.setAdapter(keyAttbConfigAdapter);
                // The column count is the width divided by Utils.dp2px(45), rounded down: if that
                // cell is 135 pixels, a 900-pixel-wide layout gives 6 columns. The layout must be
                // at least one cell wide, since GridLayoutManager rejects a span count below 1.
                mKeyList.setLayoutManager(new GridLayoutManager(context,width/Utils.dp2px(45)));
                mKeynumberTv.setText(keyAttrSettingHelp.getKeyNumber()+"");
            }
        });
    }



    public View getLayout(){
        return mLayout;
    }



    public void save(){
        keyAttrSettingHelp.saveMacroConfig();
    }

    @Override
    public void onClick(View v) {
        if(v == mKeyAddBt){
            // addKey reports whether a key was added; on false the grid and count are left alone.
            if(keyAttrSettingHelp.addKey()){
                keyAttbConfigAdapter.notifyDataSetChanged();
                mKeynumberTv.setText(keyAttrSettingHelp.getKeyNumber()+"");
            }
        }else if(v == mKeyReduceBt){
            // The result of removeKey is not checked, so the grid and count are refreshed every
            // time, even if nothing was removed.
            keyAttrSettingHelp.removeKey();
            keyAttbConfigAdapter.notifyDataSetChanged();
            mKeynumberTv.setText(keyAttrSettingHelp.getKeyNumber()+"");
        }
    }
}
