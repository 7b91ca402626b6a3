package com.rensarix.nativereflect.utils;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.PointF;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.sdk.ble.HSBleManager;

import java.io.File;
import java.util.List;

/**
 * Static helpers the screens share: sizes, package and settings checks, intents.
 */
public class Utils {
    /**
     * Whether the device is the pad, as the SDK tells it by the advertised name.
     */
    public static boolean isSupportDevice(BluetoothDevice device) {
        return HSBleManager.isSupportDevice(device);
    }

    /**
     * One byte of a text the pad sends, as the character it stands for (0 to 255).
     */
    public static char backchar(byte b) {
        return (char) (b & 0xFF);
    }

    // Vendor switches the activation guide checks (Settings.Global keys and system properties).
    private static final String HW_CHARGE_ADB = "allow_adb_in_charge_only_mode";
    private static final String HW_USB_CONNECT_TIPS = "usb_connect_tips";
    private static final String OPPO_PERMISSION_MONITOR = "oppo_permission_monitor";
    private static final String XM_ADB_INPUT = "persist.security.adbinput";
    private static final String XM_ADB_INSTALL = "persist.security.adbinstall";
    private static final String USB_CONFIG = "persist.sys.usb.config";
    // The driver app: its own package, or the branded one.
    private static final String[] DRIVER_PACKAGES = {"com.android.ex", "com.rensarix.muja"};

    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static boolean isCn(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        return language.endsWith("zh");
    }

    /**
     * Width and height of the screen in pixels, as the window manager reports them now.
     */
    public static int[] getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * The physical size of the whole screen in centimetres, held upright: x the short side, y the
     * long side.
     */
    public static PointF getPhonePhySize() {
        WindowManager windowManager = (WindowManager) MyApplication.getApplication().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        float width = metrics.widthPixels / metrics.xdpi * 2.54f;
        float height = metrics.heightPixels / metrics.ydpi * 2.54f;
        return new PointF(Math.min(width, height), Math.max(width, height));
    }

    /**
     * Colours the status bar; lightMode draws its icons dark, for a light colour.
     */
    public static void setStatusBarLightMode(Activity activity, int color, boolean lightMode) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (lightMode) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * Opens the system installer for the apk. While this app may not install packages (Android 8
     * on), it opens the setting that allows it instead, for a result with requestCode.
     */
    public static void installApk(Activity activity, File file, int requestCode) {
        if (!canInstallPackages(activity)) {
            activity.startActivityForResult(getInstallPermissionIntent(activity), requestCode);
            return;
        }
        activity.startActivity(getInstallIntent(activity, file));
    }

    public static void installApk(Fragment fragment, File file, int requestCode) {
        Context context = fragment.getContext();
        if (!canInstallPackages(context)) {
            fragment.startActivityForResult(getInstallPermissionIntent(context), requestCode);
            return;
        }
        fragment.startActivity(getInstallIntent(context, file));
    }

    /**
     * Opens the system installer for the apk; the installer itself asks for the permission.
     */
    public static void installApk(Context context, File file) {
        context.startActivity(getInstallIntent(context, file));
    }

    private static boolean canInstallPackages(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    private static Intent getInstallPermissionIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
    }

    private static Intent getInstallIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Whether the package is installed.
     */
    public static boolean checkPackInfo(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static long getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The package an apk file holds; null when it is not a readable apk.
     */
    public static PackageInfo getApkInfo(Context context, String path) {
        return context.getPackageManager().getPackageArchiveInfo(path, 0);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Opens the installed driver app.
     */
    public static void startApp(Context context) {
        for (String pkg : DRIVER_PACKAGES) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        }
    }

    public static boolean isEnableDevelop(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    public static boolean isEnableAdb(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    /**
     * Huawei: adb stays on in charge-only USB mode.
     */
    public static boolean isHWEnableCharge(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), HW_CHARGE_ADB, 0) != 0;
    }

    /**
     * Huawei: the USB connection mode prompt is off, so it does not show when a cable is plugged in.
     */
    public static boolean isHWEnableTips(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), HW_USB_CONNECT_TIPS, 0) == 0;
    }

    /**
     * MIUI: "USB debugging (security settings)", which lets adb send input.
     */
    public static boolean isXMEnableInput(Context context) {
        return "1".equals(SystemPropertiesProxy.getString(context, XM_ADB_INPUT));
    }

    /**
     * MIUI: "Install via USB".
     */
    public static boolean isXMEnableInstall(Context context) {
        return "1".equals(SystemPropertiesProxy.getString(context, XM_ADB_INSTALL));
    }

    /**
     * OPPO: whether the system's permission monitoring is on (it is, until turned off in the
     * developer options).
     */
    public static boolean isOppoSystempermission(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), OPPO_PERMISSION_MONITOR, 1) != 0;
    }

    /**
     * Whether the default USB configuration is file transfer (MTP).
     */
    public static boolean isMtpConfig(Context context) {
        String config = SystemPropertiesProxy.getString(context, USB_CONFIG);
        return config != null && config.contains("mtp");
    }

    public static boolean isLocationEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void setLocationService(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }

    /**
     * Opens the developer options for a result; false when the system has no such screen.
     */
    public static boolean startDevelopmentActivity(Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), requestCode);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens "About phone", where tapping the build number turns the developer options on.
     */
    public static void startSystemVersion(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
    }

    /**
     * An intent that opens the package's launcher activity as a new task; null when the package
     * has none.
     */
    public static Intent getAppOpenIntentByPackageName(Context context, String packageName) {
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageName);
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
        if (resolveInfos == null || resolveInfos.isEmpty()) {
            return null;
        }
        ResolveInfo resolveInfo = resolveInfos.get(0);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
