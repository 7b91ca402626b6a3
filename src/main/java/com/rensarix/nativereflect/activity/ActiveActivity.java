/*
 * Walks the user through a three-page guide, indexed by step from 0 to 2, and shows for each page
 * whether the checks reported by Utils pass. setImage(step) rebuilds the labels, icons and image
 * for the current page from live checks. It runs from onCreate, onResume and each button press, so
 * returning from a settings screen refreshes the status rows. The next button doubles as an
 * action: when its text is the open string it launches a screen through Utils, and otherwise it
 * moves forward. Stepping past either end of the guide closes the activity through onBackPressed.
 */
package com.rensarix.nativereflect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.utils.RomUtils;
import com.rensarix.nativereflect.utils.Utils;

public class ActiveActivity extends Activity implements View.OnClickListener {
    private ImageView mImage;
    private Button mNextBt;
    private Button mBeforeBt;
    private TextView mDetailTv, mDetailTva, mDepHelpTv;
    private TextView mTips;
    /**
     * Current page, kept in 0..2 by onClick. The switch in setImage has no default, so any other
     * value would leave the views unchanged.
     */
    private int step = 0;
    /**
     * ROM-specific status row, shown only on page 1 when a RomUtils check matches. Its meaning
     * depends on which check matched.
     */
    private LinearLayout mUsbItem;
    private TextView mUsbTv;
    private ImageView mUsbIv;
    /**
     * Second ROM-specific row on page 1, hidden on the other pages and on ROMs that no RomUtils
     * check matches.
     */
    private LinearLayout mCheckChargeItem;
    private TextView mChargeTv;
    private ImageView mChargeIv;
    /**
     * Main status row: developer options on page 0, ADB on page 1, hidden on page 2.
     */
    private LinearLayout mCheckItem;
    private TextView mCheckTv;
    private ImageView mCheckIv;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, ActiveActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active);
        mImage = (ImageView) findViewById(R.id.image);
        mNextBt = (Button) findViewById(R.id.next);
        mBeforeBt = (Button) findViewById(R.id.before);
        mDetailTv = (TextView) findViewById(R.id.tips_detail);
        mDetailTva = (TextView) findViewById(R.id.tips_detail_a);
        mDepHelpTv = (TextView) findViewById(R.id.develop_help);

        mUsbItem = (LinearLayout) findViewById(R.id.usb_item);
        mUsbTv = (TextView) findViewById(R.id.usb_item_text);
        mUsbIv = (ImageView) findViewById(R.id.usb_item_icon);

        mCheckChargeItem = (LinearLayout) findViewById(R.id.checkcharge);
        mChargeTv = (TextView) findViewById(R.id.checkcharge_text);
        mChargeIv = (ImageView) findViewById(R.id.checkcharge_icon);
        mDepHelpTv.setOnClickListener(this);
        mCheckItem = (LinearLayout) findViewById(R.id.checkitem);
        mCheckTv = (TextView) findViewById(R.id.check_text);
        mCheckIv = (ImageView) findViewById(R.id.check_icon);
        mNextBt.setOnClickListener(this);
        mBeforeBt.setOnClickListener(this);
        mTips = (TextView) findViewById(R.id.tips_titls);
        // Every creation starts at page 0; step is not read back from savedInstanceState.
        step = 0;
        setImage(step);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads every check, so settings changed in another screen show when the user comes
        // back. On first start this repeats the setImage call made in onCreate.
        setImage(step);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 comes from the step 0 launch in onClick. If the user backs out and developer
        // options are still off, Utils.startSystemVersion is opened instead.
        if (requestCode == 100 && resultCode == RESULT_CANCELED) {
            if (!Utils.isEnableDevelop(this)) {
                Utils.startSystemVersion(this);
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (mNextBt == v) {
            // The button label is the only state that selects the action. setImage sets it to the
            // open string whenever the page's checks fail, and this line compares it by text.
            if (mNextBt.getText().equals(getString(R.string.open))) {
                // At step 0, a false return from startDevelopmentActivity falls back to
                // Utils.startSystemVersion. When the launch does happen, its result comes back to
                // onActivityResult with request code 100.
                if (step == 0 && !Utils.startDevelopmentActivity(this, 100)) {
                    Utils.startSystemVersion(this);
                }
                if (step == 1) {
                    // At step 1 the return value is not checked, and onActivityResult does nothing
                    // for request code 101.
                    Utils.startDevelopmentActivity(this, 101);
                }
            } else {
                // Example: at step 2 the label is the return-home string, so a press makes step 3.
                // That calls onBackPressed, clamps step back to 2 and redraws page 2.
                step++;
                if (step >= 2) {
                    if (step > 2) {
                        ActiveActivity.this.onBackPressed();

                    }
                    step = 2;
                }
                setImage(step);

            }
        }
        if (mBeforeBt == v) {
            // Mirrors the forward case. At step 0 the label reads return home, so a press makes
            // step -1, which calls onBackPressed and clamps step to 0.
            step--;
            if (step <= 0) {
                if (step < 0) {
                    ActiveActivity.this.onBackPressed();

                }
                step = 0;
            }
            setImage(step);
        }

        if (mDepHelpTv == v) { //帮助页面
            // Opens the help page in whatever app handles ACTION_VIEW for this link.
            Uri uri=Uri.parse("http://help.example/develop");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Each case resets the visibility of the shared rows before filling them. The same views serve
     * every page and would otherwise keep what the previous page showed.
     */
    private void setImage(int id) {
        switch (id) {
            case 0:
                mUsbItem.setVisibility(View.GONE);
                mCheckChargeItem.setVisibility(View.GONE);
                mDepHelpTv.setVisibility(View.VISIBLE);
                mCheckItem.setVisibility(View.VISIBLE);
                // The next button reads next only when developer options are reported enabled.
                // Otherwise it reads open, which onClick turns into a settings launch.
                boolean develop = Utils.isEnableDevelop(this);
                if (develop) {
                    mCheckTv.setText(getString(R.string.develop_enable_text));
                    mCheckIv.setImageResource(R.drawable.enable);
                    mNextBt.setText(getString(R.string.next));
                } else {
                    mCheckTv.setText(getString(R.string.develop_disable_text));
                    mCheckIv.setImageResource(R.drawable.disable);
                    mNextBt.setText(getString(R.string.open));
                }


                // The generic texts are set first. The first ROM branch below overwrites both
                // detail texts, and the other branches keep them.
                mTips.setText(getString(R.string.tips_1));
                mDetailTv.setText(getString(R.string.tips_normal_1_detail));
                mDetailTva.setText(getString(R.string.tips_normal_1_detail_a));
                mBeforeBt.setText(getString(R.string.rreturn_home));
                // The ROM checks are tried in order and the first match wins. Each branch picks
                // between an image and its _en variant by Utils.isCn.
                if (RomUtils.checkIsMiuiRom()) {
                    mDetailTva.setText(getString(R.string.tips_xm_1_detail_a));
                    mDetailTv.setText(getString(R.string.tips_xm_1_detail));
                    if (Utils.isCn(this)) {
                        Glide.with(this).load(R.drawable.xm_1).into(mImage);
                    } else {
                        Glide.with(this).load(R.drawable.xm_1_en).into(mImage);
                    }
                } else if (RomUtils.checkIsHuaweiRom()) {
                    if (Utils.isCn(this)) {
                        Glide.with(this).load(R.drawable.hw_1).into(mImage);
                    } else {
                        Glide.with(this).load(R.drawable.hw_1_en).into(mImage);
                    }
                } else if (RomUtils.checkIsOppoRom()) {
                    if (Utils.isCn(this)) {
                        Glide.with(this).load(R.drawable.op_1).into(mImage);
                    } else {
                        Glide.with(this).load(R.drawable.op_1_en).into(mImage);
                    }
                } else {
                    if (Utils.isCn(this)) {
                        Glide.with(this).load(R.drawable.normal_1).into(mImage);
                    } else {
                        Glide.with(this).load(R.drawable.normal_1_en).into(mImage);
                    }
                }


                break;
            case 1:
                // Both extra rows start hidden here; only the three ROM branches below show them,
                // and the generic branch keeps just the ADB row.
                mUsbItem.setVisibility(View.GONE);
                mDepHelpTv.setVisibility(View.GONE);
                mTips.setText(getString(R.string.tips_2));
                mDetailTv.setText(getString(R.string.tips_hw_2_detail));
                mDetailTva.setText("");
                mBeforeBt.setText(getString(R.string.before));
                mCheckChargeItem.setVisibility(View.GONE);
                mCheckItem.setVisibility(View.VISIBLE);
                boolean adb = Utils.isEnableAdb(this);
                if (adb) {
                    mCheckTv.setText(getString(R.string.adb_enable_text));
                    mCheckIv.setImageResource(R.drawable.enable);
                    mNextBt.setText(getString(R.string.next));
                } else {
                    mCheckTv.setText(getString(R.string.adb_disable_text));
                    mCheckIv.setImageResource(R.drawable.disable);
                    mNextBt.setText(getString(R.string.open));
                }

                // On a matched ROM, the label set just above is overwritten: next needs ADB plus
                // both ROM-specific checks. Example: ADB on but one of the two checks off gives
                // open, and onClick then launches the request 101 screen.
                if (RomUtils.checkIsMiuiRom()) {
                    mCheckChargeItem.setVisibility(View.VISIBLE);
                    mUsbItem.setVisibility(View.VISIBLE);
                    boolean enableinput = Utils.isXMEnableInput(this);
                    if (enableinput) {
                        mChargeTv.setText(getString(R.string.xm_input_enable_text));
                        mChargeIv.setImageResource(R.drawable.enable);
                    } else {
                        mChargeTv.setText(getString(R.string.xm_input_disable_text));
                        mChargeIv.setImageResource(R.drawable.disable);
                    }


                    boolean enableinstall = Utils.isXMEnableInstall(this);
                    if (enableinstall) {
                        mUsbTv.setText(getString(R.string.xm_install_enable_text));
                        mUsbIv.setImageResource(R.drawable.enable);
                    } else {
                        mUsbTv.setText(getString(R.string.xm_install_disable_text));
                        mUsbIv.setImageResource(R.drawable.disable);
                    }

                    if (adb && enableinput && enableinstall) {
                        mNextBt.setText(getString(R.string.next));
                    } else {
                        mNextBt.setText(getString(R.string.open));
                    }

                    mDetailTv.setText(getString(R.string.tips_xm_2_detail));
                    if (Utils.isCn(this)) {
                        Glide.with(this).load(R.drawable.xm_2).into(mImage);
                    } else {
                        Glide.with(this).load(R.drawable.xm_2_en).into(mImage);
                    }
                } else if (RomUtils.checkIsHuaweiRom()) {
                    mCheckChargeItem.setVisibility(View.VISIBLE);
                    mUsbItem.setVisibility(View.VISIBLE);
                    boolean enableCharge = Utils.isHWEnableCharge(this);
                    if (enableCharge) {
                        mChargeTv.setText(getString(R.string.charge_enable_text));
                        mChargeIv.setImageResource(R.drawable.enable);
                    } else {
                        mChargeTv.setText(getString(R.string.charge_disable_text));
                        mChargeIv.setImageResource(R.drawable.disable);
                    }

                    boolean enableTips = Utils.isHWEnableTips(this);
                    if (enableTips) {
                        mUsbTv.setText(getString(R.string.usb_connect_enable_tips_text));
                        mUsbIv.setImageResource(R.drawable.enable);
                    } else {
                        mUsbTv.setText(getString(R.string.usb_connect_disable_tips_text));
                        mUsbIv.setImageResource(R.drawable.disable);
                    }
                    if (adb && enableCharge && enableTips) {
                        mNextBt.setText(getString(R.string.next));
                    } else {
                        mNextBt.setText(getString(R.string.open));
                    }
                    if (Utils.isCn(this)) {
                        Glide.with(this).load(R.drawable.hw_2).into(mImage);
                    } else {
                        Glide.with(this).load(R.drawable.hw_2_en).into(mImage);
                    }
                } else if (RomUtils.checkIsOppoRom()) {
                    mDetailTv.setText(getString(R.string.tips_op_2_detail));
                    mCheckChargeItem.setVisibility(View.VISIBLE);
                    mUsbItem.setVisibility(View.VISIBLE);
                    // Negated: this row shows as enabled when Utils.isOppoSystempermission returns
                    // false.
                    boolean enablesystempermisson = !Utils.isOppoSystempermission(this);
                    if (enablesystempermisson) {
                        mChargeTv.setText(getString(R.string.oppo_system_enable));
                        mChargeIv.setImageResource(R.drawable.enable);
                    } else {
                        mChargeTv.setText(getString(R.string.oppo_system_disable));
                        mChargeIv.setImageResource(R.drawable.disable);
                    }

                    boolean mtp = Utils.isMtpConfig(this);
                    if (mtp) {
                        mUsbTv.setText(getString(R.string.mtp_enable));
                        mUsbIv.setImageResource(R.drawable.enable);
                    } else {
                        mUsbTv.setText(getString(R.string.mtp_disable));
                        mUsbIv.setImageResource(R.drawable.disable);
                    }
                    if (adb && enablesystempermisson && mtp) {
                        mNextBt.setText(getString(R.string.next));
                    } else {
                        mNextBt.setText(getString(R.string.open));
                    }
                    if (Utils.isCn(this)) {
                        Glide.with(this).load(R.drawable.op_2).into(mImage);
                    } else {
                        Glide.with(this).load(R.drawable.op_2_en).into(mImage);
                    }
                } else {
                    // With no ROM-specific rows, the ADB result alone sets the label, and the
                    // detail text keeps the value set at the start of this case.
                    if (Utils.isCn(this)) {
                        Glide.with(this).load(R.drawable.normal_2).into(mImage);
                    } else {
                        Glide.with(this).load(R.drawable.normal_2_en).into(mImage);
                    }


                }

                break;
            // The last page has no checks. Its next button reads return home, which onClick treats
            // as a forward press that closes the activity. The same image pair is used for every
            // ROM.
            case 2:
                mUsbItem.setVisibility(View.GONE);
                mCheckChargeItem.setVisibility(View.GONE);
                mDepHelpTv.setVisibility(View.GONE);
                mCheckItem.setVisibility(View.GONE);
                mTips.setText(getString(R.string.tips_3));
                mDetailTv.setText(getString(R.string.tips_3_detail));
                mDetailTva.setText("");
                mBeforeBt.setText(getString(R.string.before));
                mNextBt.setText(getString(R.string.rreturn_home));
                if (Utils.isCn(this)) {
                    Glide.with(this).load(R.drawable.xm_3).into(mImage);
                } else {
                    Glide.with(this).load(R.drawable.xm_3_en).into(mImage);
                }
                break;
        }

    }
}
