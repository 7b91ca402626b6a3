/*
 * Builds a full-screen overlay panel for editing one key's attributes, where the user switches
 * between a key-combination editor and a macro editor shown in a shared content frame. The
 * constructor points the helper at the key, inflates and wires the layout, then posts a click on
 * one tab: the macro tab when the key code maps to more than one bean, otherwise the key tab. Each
 * tab click clears the frame and nulls both editors before building a fresh one, so at most one
 * editor is set when the confirm button saves. Cancelling, a successful save and opening the
 * config chooser each remove the panel through the plug manager.
 */
package com.rensarix.nativereflect.plug.drag.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.plug.PlugManager;
import com.rensarix.nativereflect.plug.WindowGuideView;
import com.rensarix.nativereflect.plug.WindowToast;
import com.rensarix.nativereflect.plug.drag.Keyview;
import com.rensarix.nativereflect.plug.drag.keyconfig.PlugKeyConfigKey;
import com.rensarix.nativereflect.plug.drag.macroconfig.MacroKeyConfig;
import com.rensarix.nativereflect.plug.viewhelp.KeyAttrSettingHelp;
import com.rensarix.sdk.util.HSTouchMapKeyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * key attb config view
 */
public class PlugKeyAttbConfig extends FrameLayout implements View.OnClickListener {

	/**
	 * Passed as the tag when the guide view is shown over the config selector.
	 */
	public static final String TAG = PlugKeyAttbConfig.class.getName();
	private View mLayout;
	private TextView mCancelBt;
	private TextView mSureBt;
	private TextView mSelectConfigTv;
	private TextView mAttbTitleTv;
	private FrameLayout mViewContain;
	private Keyview keyview;

	private PlugManager plugManager;

	private PlugKeyConfigKey plugKeyConfigKey;

	private MacroKeyConfig macroKeyConfig;

	/**
	 * Index 0 holds the key-config tab and index 1 the macro-config tab; the constructor's posted
	 * click depends on this order.
	 */
	private List<View> mMenuView=new ArrayList<>();

	private KeyAttrSettingHelp keyAttrSettingHelp;

	public PlugKeyAttbConfig(Context context, PlugManager plugManager,
							 Keyview keyview) {

		super(context);
		this.keyview = keyview;
		this.plugManager = plugManager;
		mLayout = LayoutInflater.from(context).inflate(
				R.layout.plug_keyattb_config, null);
		// The helper must exist and have the key selected before initview, because initview reads
		// its key text for the title.
		keyAttrSettingHelp = new KeyAttrSettingHelp(plugManager, keyview);
		keyAttrSettingHelp.selection(keyview.getmKeydata().getHsKeyData()
				.getKeyIndex());
		initview();

		// Deferred through the message queue so the text view has been laid out and its drawing
		// cache holds a rendered bitmap for the guide overlay.
		mSelectConfigTv.post(new Runnable() {
			@Override
			public void run() {
				int[] locations = new int[2];
				mSelectConfigTv.setDrawingCacheEnabled(true);
				mSelectConfigTv.getLocationOnScreen(locations);
				Bitmap b = mSelectConfigTv.getDrawingCache();
				BitmapDrawable bmpDraw = new BitmapDrawable(b);
				WindowGuideView.show(MyApplication.getApplication(), bmpDraw, 1, TAG);
			}
		});
	}

	private void initview() {

		mCancelBt = (TextView) mLayout.findViewById(R.id.cancel);
		mSureBt = (TextView) mLayout.findViewById(R.id.sure);
		mSelectConfigTv=mLayout.findViewById(R.id.select_config);
		mViewContain = (FrameLayout) mLayout.findViewById(R.id.view_content);
		mAttbTitleTv = (TextView) mLayout.findViewById(R.id.attb_title);
		mAttbTitleTv.setText(getContext().getString(R.string.attb_title_text,
				keyAttrSettingHelp.getKeyText()));

		mMenuView.clear();
		mMenuView.add(mLayout.findViewById(R.id.key_config));
		mMenuView.add(mLayout.findViewById(R.id.macro_config));

		for (View v : mMenuView) {
			v.setOnClickListener(this);
		}

		mSureBt.setOnClickListener(this);
		mCancelBt.setOnClickListener(this);
		mSelectConfigTv.setOnClickListener(this);
		addView(mLayout);
		int  keyCode=keyview.getmKeydata().getHsKeyData().getKeyCode();
		// For example, a bean list of size 2 opens the macro tab (index 1); a size of 0 or 1 opens
		// the key tab (index 0).
		if ((MyApplication.getApplication().getHsKeyBeanManager().getBeanList(keyCode)).size() >1){
			// The click is posted rather than run directly, so the tab's handler runs later from
			// the message queue.
			mMenuView.get(0).post(new Runnable() {
				@Override
				public void run() {
					mMenuView.get(1).callOnClick();
				}
			});
		}else {
			mMenuView.get(0).post(new Runnable() {
				@Override
				public void run() {
					mMenuView.get(0).callOnClick();
				}
			});
		}

	}

	@Override
	public void onClick(View v) {

		if (mCancelBt == v) {
			plugManager.removeView(this);
		} else if (mSureBt == v) { // save
			// Macro is checked first, but setselect nulls both editors before one is built, so
			// only the active tab's editor is non-null here.
			if (macroKeyConfig != null) { // macro configprofile
				macroKeyConfig.save();
				plugManager.removeView(this);
				plugManager.reloadConfig();
			} else if (plugKeyConfigKey != null) { // key configprofile
				// On a failed save the panel stays open and only a notice is shown; the config is
				// reloaded only after a successful save.
				if (!plugKeyConfigKey.save()) {
					WindowToast.show(getContext(),getContext().getString(R.string.on_work) , keyAttrSettingHelp.getPlugManager());
				} else {
					WindowToast.show(MyApplication.getApplication(),MyApplication.getApplication().getString(R.string.save_success) , plugManager);
					plugManager.removeView(this);
					plugManager.reloadConfig();
				}

			}

		}else if (v==mSelectConfigTv){
			// The chooser is asked for with the same key view, then this panel removes itself.
			plugManager.showChoiceDefineConfig(keyview);
			plugManager.removeView(this);
		} else if (v.getId() == R.id.macro_config) { // select macro config

			setselect(v);
			findViewById(R.id.macro_left).setVisibility(View.VISIBLE);
			findViewById(R.id.key_left).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.macro_text_a))
					.setTextColor(getContext().getResources().getColor(
							R.color.macro_select_color));
			((TextView) findViewById(R.id.key_text)).setTextColor(getContext()
					.getResources().getColor(R.color.white));

			// A fresh editor is built on every tab click; setselect has already emptied the frame,
			// so editors never stack.
			macroKeyConfig = new MacroKeyConfig(getContext(), keyAttrSettingHelp);
			mViewContain.addView(macroKeyConfig.getLayout());

		} else if (R.id.key_config == v.getId()) { // select keycombine config
			setselect(v);
			findViewById(R.id.macro_left).setVisibility(View.INVISIBLE);
			findViewById(R.id.key_left).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.macro_text_a))
					.setTextColor(getContext().getResources().getColor(
							R.color.white));
			((TextView) findViewById(R.id.key_text))
					.setTextColor(getContext().getResources().getColor(
							R.color.macro_select_color));
			plugKeyConfigKey = new PlugKeyConfigKey(getContext(),  keyAttrSettingHelp);
			mViewContain.addView(plugKeyConfigKey.getLayout());
		}
	}

	private void clearContent() {
		mViewContain.removeAllViews();
		macroKeyConfig = null;
		plugKeyConfigKey = null;
	}

	/**
	 * Marks only the clicked tab as selected and then empties the content, so callers must create
	 * their editor after calling this.
	 */
	private void setselect(View v) {
		for (int i = 0; i < mMenuView.size(); i++) {
			if (mMenuView.get(i) == v) {
				mMenuView.get(i).setSelected(true);
			} else {
				mMenuView.get(i).setSelected(false);
			}
		}
		clearContent();
	}


	/**
	 * Supplies the window parameters for showing this panel as a full-screen overlay, choosing the
	 * overlay type by API level: application-overlay on Android O and later, phone type before
	 * that.
	 */
	@Override
	public WindowManager.LayoutParams getLayoutParams() {
		WindowManager.LayoutParams param = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			param.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			param.type = WindowManager.LayoutParams.TYPE_PHONE;
		}

		//隐藏虚拟按键
		if((HSTouchMapKeyUtils.getScreenRotation() == 90)||(HSTouchMapKeyUtils.getScreenRotation() == 270)){
			// A rotation of 90 or 270 degrees also hides the status and navigation bars; any other
			// rotation sets only the immersive flag.
			param.systemUiVisibility= View.SYSTEM_UI_FLAG_IMMERSIVE|View.SYSTEM_UI_FLAG_FULLSCREEN
					|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}else{
			param.systemUiVisibility= View.SYSTEM_UI_FLAG_IMMERSIVE;
		}

		param.gravity = Gravity.LEFT | Gravity.TOP;
		param.width = WindowManager.LayoutParams.MATCH_PARENT;
		param.height = WindowManager.LayoutParams.MATCH_PARENT;
		// Not touch-modal: touches outside this window's bounds go to the windows behind it.
		param.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		param.format = PixelFormat.RGBA_8888;
		return param;
	}

}
