/*
 * Shows a device report: brand, model, OS release, CPU, ABIs and app version are filled once in
 * onCreate. Firmware, connection flag, Linux-service state and screen device path are re-read on
 * every onResume from the application's shared managers. The copy button joins all twelve labels
 * into one plain-text clip. The CPU name comes from /proc/cpuinfo, with a system-property
 * fallback. Every TextView is bound in onCreate, which the lifecycle runs before initdata and
 * onResume touch them.
 */
package com.rensarix.nativereflect.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.utils.SystemPropertiesProxy;
import com.rensarix.nativereflect.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

public class PhoneInfoActivity extends Activity implements View.OnClickListener {

	/**
	 * Clipboard service fetched once in onCreate and used by the copy button in onClick.
	 */
	private ClipboardManager myClipboard;
	private TextView mbrandTv;
	private TextView mmodleTv;
	private TextView msystemversionTv;
	private TextView mprocesserTv;
	private TextView mprocessinsTv;
	private TextView msoft_versionTv;
	private TextView mfw_versionTv;
	private TextView mdev_pathTv;

	private TextView mIsConnect;
	private TextView mLinuxRunningTv;
	private TextView mLinuxVersionTv;

	private TextView mScreenPathTv;
	private Button mcutbitmapBt;

	/**
	 * Launches this screen with an explicit intent from the caller's context.
	 */
	public static void startActivity(Context context) {
		Intent intent = new Intent(context, PhoneInfoActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_info);
		myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		findViewById(R.id.back).setOnClickListener(this);
		mbrandTv = (TextView) findViewById(R.id.brand);
		mmodleTv = (TextView) findViewById(R.id.modle);
		msystemversionTv = (TextView) findViewById(R.id.systemversion);
		mprocesserTv = (TextView) findViewById(R.id.processer);
		mprocessinsTv = (TextView) findViewById(R.id.processins);
		msoft_versionTv = (TextView) findViewById(R.id.soft_version);
		mfw_versionTv = (TextView) findViewById(R.id.fw_version);
		mdev_pathTv = (TextView) findViewById(R.id.dev_path);
		mcutbitmapBt = (Button) findViewById(R.id.cutbitmap);
		mIsConnect=findViewById(R.id.is_connect);
		mLinuxRunningTv=findViewById(R.id.is_linux_running);
		mLinuxVersionTv=findViewById(R.id.linux_version);
		mScreenPathTv=findViewById(R.id.screen_path);
		mcutbitmapBt.setOnClickListener(this);
		// Called only here because these values do not change while the screen exists; it needs
		// the TextViews bound above.
		initdata();
		Utils.setStatusBarLightMode(this, getResources().getColor(R.color.colorMain), false);
	}

	/**
	 * Runs on every return to the foreground, so the labels show current state rather than state
	 * at creation. The analytics resume call pairs with the pause call in onPause.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Firmware is written only when device info exists; otherwise the label keeps its earlier
		// text, from the layout or a previous resume.
		if(MyApplication.getApplication().getDeviceConnectReceive().getDeviceInfo()!=null){
			String firmwareVersion = MyApplication.getApplication().getDeviceConnectReceive().getDeviceInfo().getFirmwareVersion();
			mfw_versionTv.setText(getString(R.string.phone_fw_version, firmwareVersion));
		}

		// The three flags are sampled once per resume, so the labels do not change if the state
		// changes while the screen is visible.
		boolean isActice = MyApplication.getApplication().getLinuxServiceManager().isActive();
		boolean isConn=MyApplication.getApplication().getLinuxServiceManager().isDeviceBleConnect();
		boolean isFind=MyApplication.getApplication().getLinuxServiceManager().isCreatTouchDev();
		if(isConn){
			mIsConnect.setText(getString(R.string.is_connect,getString(R.string.yes)));
		}else{
			mIsConnect.setText(getString(R.string.is_connect,getString(R.string.no)));
		}

		if(isActice){
			String path=MyApplication.getApplication().getLinuxServiceManager().getScreenDevPath();
			// An empty path means none is known yet, so the label shows an empty value, a request
			// is sent, and a delayed re-check follows.
			if(!TextUtils.isEmpty(path)){
				mScreenPathTv.setText(getString(R.string.screen_dev,path));
			}else{
				mScreenPathTv.setText(getString(R.string.screen_dev,""));
				MyApplication.getApplication().getLinuxServiceManager().sendGetScreenDev();
				// Re-reads the path once after 3000 ms on the view's handler. If it is still empty
				// the label stays blank, and the isFinishing check keeps it from writing to a
				// closing screen.
				mLinuxRunningTv.postDelayed(new Runnable() {
					@Override
					public void run() {
						String path=MyApplication.getApplication().getLinuxServiceManager().getScreenDevPath();
						if(!TextUtils.isEmpty(path)&&!isFinishing()){
							mScreenPathTv.setText(getString(R.string.screen_dev,path));
						}
					}
				},3000);
			}
			mLinuxRunningTv.setText(getString(R.string.is_linux_running,getString(R.string.yes)));
			String version = "8";
			mLinuxVersionTv.setText(getString(R.string.linux_version, version));
		}else{
			mLinuxRunningTv.setText(getString(R.string.is_linux_running,getString(R.string.no)));
			mLinuxVersionTv.setText(getString(R.string.linux_version,"......"));
		}
		if(isFind){
			mdev_pathTv.setText(getString(R.string.phone_dev_path, getString(R.string.yes)));
		}else{
			mdev_pathTv.setText(getString(R.string.phone_dev_path, getString(R.string.no)));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initdata() {
		String brand = Build.BRAND;
		mbrandTv.setText(getString(R.string.phone_r, brand));
		mmodleTv.setText(getString(R.string.phone_model, Build.MODEL));
		msystemversionTv.setText(getString(R.string.phone_system_version, Build.VERSION.RELEASE));
		String cpuInfo = getCpuName();
		// An empty result from /proc/cpuinfo (no Hardware line, or a read failure) falls back to
		// the ro.product.platform system property.
		if (TextUtils.isEmpty(cpuInfo)) {
			cpuInfo = SystemPropertiesProxy.getString(this,
					"ro.product.platform");
		}
		mprocesserTv.setText(getString(R.string.phone_processor, cpuInfo));
		List<String> abis = Arrays.asList(Build.SUPPORTED_ABIS);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < abis.size(); i++) {
			sb.append(abis.get(i)).append("　");
		}
		mprocessinsTv.setText(getString(R.string.phone_ins, sb));
		msoft_versionTv.setText(getString(R.string.phone_software_version, Utils.getVersionName(this)));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.back:
				onBackPressed();
				break;
			case R.id.cutbitmap:
				// Joins the twelve labels in a fixed order, each followed by a newline, so the
				// clip ends with a trailing newline.
				String text = mbrandTv.getText().toString() + "\n" +
						mmodleTv.getText().toString() + "\n" +
						msystemversionTv.getText().toString() + "\n" +
						mprocesserTv.getText().toString() + "\n" +
						mprocessinsTv.getText().toString() + "\n" +
						msoft_versionTv.getText().toString() + "\n" +
						mfw_versionTv.getText().toString() + "\n" +
						mdev_pathTv.getText().toString()+"\n"+
						mLinuxRunningTv.getText().toString()+"\n"+
						mIsConnect.getText().toString()+"\n"+
						mLinuxVersionTv.getText().toString()+"\n"+
						mScreenPathTv.getText().toString()
								+"\n";
				ClipData clip = ClipData.newPlainText("text", text);
				myClipboard.setPrimaryClip(clip);
				// The toast appears only if reading the primary clip back yields exactly the text
				// just set.
				if (text.equals(myClipboard.getPrimaryClip().getItemAt(0).getText())) {
					Toast.makeText(PhoneInfoActivity.this, getString(R.string.copysuccess), Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	/**
	 * Returns the value after the first line in /proc/cpuinfo that starts with "Hardware", or ""
	 * when there is no such line or reading fails. It is static, so it needs no activity instance.
	 */
	public static String getCpuName() {
		String line = "";
		String[] cpuInfo = {"", ""};
		String[] fields;
		try (FileReader fr = new FileReader("/proc/cpuinfo");
			 BufferedReader reader = new BufferedReader(fr)) {
			// Scan lines until the "Hardware" entry; reaching the end throws and yields ""
			while (true) {
				line = reader.readLine();
				// Splits on a colon plus the whitespace after it: "Hardware\t: XYZ" gives
				// ["Hardware\t", "XYZ"]. A Hardware line with nothing after the colon has no
				// second field, so index 1 throws and the result stays "".
				fields = line.split(":\\s+");
				if (fields[0].startsWith("Hardware")) {
					cpuInfo[0] = fields[1];
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cpuInfo[0];
	}

}
