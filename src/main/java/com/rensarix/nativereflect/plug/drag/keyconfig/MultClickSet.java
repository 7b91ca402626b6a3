/*
 * Builds the multi-click settings panel. It has a seek bar for the multi-click degree and an
 * optional long-press section with its own seek bar, each with add and reduce buttons. Every
 * widget change is written straight into the shared KeyAttrSettingHelp, and the label then shows
 * the value read back from the helper. initview both wires the listeners and loads the stored
 * values, and it marks the helper as multi-click, so constructing the panel changes the helper's
 * mode.
 */
package com.rensarix.nativereflect.plug.drag.keyconfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.plug.viewhelp.KeyAttrSettingHelp;

public class MultClickSet implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private View mLayout;
    private View mAddBt;
    private View mReduceBt;
    private SeekBar mSeekbar;
    private TextView mProgressTv;
    private CheckBox mWithPressCt;
    private View mPressView;
    private View mPressReduceView;
    private View mPressAddView;
    private SeekBar mPressSeekBar;
    private TextView mPressTv;
    private Context context;
    private KeyAttrSettingHelp keyAttrSettingHelp;

    public MultClickSet(Context context, KeyAttrSettingHelp keyAttrSettingHelp) {
        this.context = context;
        this.keyAttrSettingHelp = keyAttrSettingHelp;
        initview();
    }


    private void initview() {
        mLayout = LayoutInflater.from(context).inflate(R.layout.mult_click_set_view, null);
        mReduceBt = mLayout.findViewById(R.id.seek_reduce);
        mAddBt = mLayout.findViewById(R.id.seek_add);
        mSeekbar = mLayout.findViewById(R.id.seekbar);
        mProgressTv = mLayout.findViewById(R.id.seekprogress);
        mWithPressCt = mLayout.findViewById(R.id.withpresscheck);
        mPressView = mLayout.findViewById(R.id.press_set);
        mPressReduceView = mLayout.findViewById(R.id.press_reduce);
        mPressAddView = mLayout.findViewById(R.id.press_add);
        mPressTv = mLayout.findViewById(R.id.press_seek);
        mPressSeekBar = mLayout.findViewById(R.id.press_seekbar);
        mPressAddView.setOnClickListener(this);
        mPressReduceView.setOnClickListener(this);
        mPressSeekBar.setOnSeekBarChangeListener(this);
        // The with-press checkbox drives two helper flags together: withPress and pressGun get the
        // same value, and the press section is visible only while both are on.
        mWithPressCt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                keyAttrSettingHelp.setWithPress(isChecked);
                if (isChecked) {
                    keyAttrSettingHelp.setPressGun(true);
                    mPressView.setVisibility(View.VISIBLE);

                } else {
                    //设置不带有长按
                    keyAttrSettingHelp.setPressGun(false);
                    mPressView.setVisibility(View.GONE);
                }
            }
        });
        mReduceBt.setOnClickListener(this);
        mAddBt.setOnClickListener(this);
        mSeekbar.setOnSeekBarChangeListener(this);
        // The listener is already attached, so loading the stored degree writes it back through
        // onProgressChanged and fills the label; if it equals the bar's current progress no
        // callback fires, and the text set just below fills the label instead.
        mSeekbar.setProgress(keyAttrSettingHelp.getMultClickDegree());
        keyAttrSettingHelp.setMultClick(true);
        mProgressTv.setText(keyAttrSettingHelp.getMultClickDegree() + "");
         // If the checkbox starts unchecked, a stored true value fires the checkbox listener here,
         // which also sets pressGun to true in the helper.
         mWithPressCt.setChecked(keyAttrSettingHelp.isWithPress());
        if (keyAttrSettingHelp.isWithPress()) {
            mPressView.setVisibility(View.VISIBLE);
            // Press-bar values are loaded only when with-press is on; otherwise the bar keeps its
            // layout default until the checkbox is ticked and the user moves it.
            mPressSeekBar.setProgress(keyAttrSettingHelp.getPressGunDegree());
            mPressTv.setText(keyAttrSettingHelp.getPressGunDegree() + "");
        } else {
            mPressView.setVisibility(View.GONE);
        }
    }

    public View getLayout() {
        return mLayout;
    }


    @Override
    public void onClick(View v) {
        // The main bar's progress is read up front but used only by the first two branches, and
        // the press buttons read their own bar; for example, main at 5 with add gives 6, and
        // SeekBar clamps at its limits.
        int degree = mSeekbar.getProgress();
        if (v == mAddBt) {
            mSeekbar.setProgress(degree + 1);
        } else if (v == mReduceBt) {
            mSeekbar.setProgress(degree - 1);
        } else if(v == mPressReduceView){
            int pressDegree = mPressSeekBar.getProgress();
            mPressSeekBar.setProgress(pressDegree-1);
        }else if(v == mPressAddView){
            int pressDegree = mPressSeekBar.getProgress();
            mPressSeekBar.setProgress(pressDegree+1);
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Both bars share this listener, so the source is told apart by identity; fromUser is not
        // checked, so changes made by code are saved too.
        if (mPressSeekBar == seekBar) {
            keyAttrSettingHelp.setPressGunDegree(progress);
            mPressTv.setText(keyAttrSettingHelp.getPressGunDegree() + "");
        }

        if (mSeekbar == seekBar) {
            keyAttrSettingHelp.setMultClickDegree(progress);
            mProgressTv.setText(keyAttrSettingHelp.getMultClickDegree() + "");
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
