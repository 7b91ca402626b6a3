/*
 * Builds the long-press settings panel for one key and keeps it in step with the shared
 * KeyAttrSettingHelp, which holds the values. A checkbox switches press-gun mode on and off. A 0
 * to 30 seek bar, with add and reduce buttons, sets its degree. Every change is written to the
 * helper first, and initdata then repaints the panel from the helper, so the helper's values, not
 * the widgets, decide what is shown. The caller takes the inflated view from getLayout.
 */
package com.rensarix.nativereflect.plug.drag.keyconfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.plug.WindowAnim;
import com.rensarix.nativereflect.plug.viewhelp.KeyAttrSettingHelp;

public class KeyDownSet implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {


    private Context context;
    private View mLayout;
    private CheckBox mCheckBox;
    private View mReduce;
    private View mAdd;
    private SeekBar mSeekBar;
    private TextView mSeekNumberTv;
    private View mSetView;
    private KeyAttrSettingHelp keyAttrSettingHelp;

    public KeyDownSet(Context context, KeyAttrSettingHelp keyAttrSettingHelp) {
        this.context = context;
        this.keyAttrSettingHelp = keyAttrSettingHelp;
        // Opening this panel clears the multi-click flag in the helper before anything is shown.
        this.keyAttrSettingHelp.setMultClick(false);
        initview();
        // Listeners are attached in initview before this runs, so a stored press-gun value of true
        // fires onCheckedChanged during construction, which also plays the animation.
        initdata();

    }

    private void initview() {
        mLayout = LayoutInflater.from(context).inflate(R.layout.key_down_config_view, null);
        mCheckBox = mLayout.findViewById(R.id.check);
        mReduce = mLayout.findViewById(R.id.seek_reduce);
        mAdd = mLayout.findViewById(R.id.seek_add);
        mSeekBar = mLayout.findViewById(R.id.seekbar);
        // Progress is set while the default max of 100 still applies; setMax(30) then limits the
        // bar to 0 to 30.
        mSeekBar.setProgress(1);
        mSeekBar.setMax(30);
        mSeekNumberTv = mLayout.findViewById(R.id.seekprogress);
        mSetView = mLayout.findViewById(R.id.press_set);
        mCheckBox.setOnCheckedChangeListener(this);
        mAdd.setOnClickListener(this);
        mReduce.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so progress set by code, from initdata or the buttons, is
                // written back as well; initdata then sets the same progress again, and an
                // unchanged progress does not fire this listener a second time.
                keyAttrSettingHelp.setPressGunDegree(progress);
                initdata();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initdata() {
        // setChecked calls the listener only when the state changes, so calling this from
        // onCheckedChanged does not loop.
        mCheckBox.setChecked(keyAttrSettingHelp.isPressGun());
        if (keyAttrSettingHelp.isPressGun()) {
            mSetView.setVisibility(View.VISIBLE);
            mSeekBar.setProgress(keyAttrSettingHelp.getPressGunDegree());
            // The degree and its text are refreshed only while press-gun is on; with it off, the
            // bar and text keep their old values.
            mSeekNumberTv.setText(context.getString(R.string.format_number, keyAttrSettingHelp.getPressGunDegree()));
        } else {
            mSetView.setVisibility(View.GONE);
        }
    }

    public View getLayout() {
        return mLayout;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (MyApplication.getApplication().isCn()) {
                WindowAnim.show(MyApplication.getApplication(), MyApplication.getApplication().getPlugManager(), R.drawable.press_anim);
            } else {
                WindowAnim.show(MyApplication.getApplication(), MyApplication.getApplication().getPlugManager(), R.drawable.press_anim_en);
            }
            mSetView.setVisibility(View.VISIBLE);

        } else {
            mSetView.setVisibility(View.GONE);

        }
        // The flag is stored before initdata runs, because initdata reads it back to set the
        // checkbox and the panel.
        keyAttrSettingHelp.setPressGun(isChecked);


        initdata();

    }

    @Override
    public void onClick(View v) {
        if (v == mAdd) {
            // SeekBar clamps to its 0 to 30 range, so add at 30 or reduce at 0 leaves the progress
            // unchanged, and then no listener call reaches the helper.
            mSeekBar.setProgress(mSeekBar.getProgress() + 1);
        } else if (v == mReduce) {
            mSeekBar.setProgress(mSeekBar.getProgress() - 1);
        }
    }
}
