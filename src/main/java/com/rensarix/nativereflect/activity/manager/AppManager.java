package com.rensarix.nativereflect.activity.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps the home screen can add: those with a launcher activity.
 */
public class AppManager {
    private Context context;

    public AppManager(Context context) {
        this.context = context;
    }

    /**
     * Each launchable app once, in the order the package manager lists their launcher activities.
     */
    public List<ApplicationInfo> getAllApp() {
        List<ApplicationInfo> apps = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
            if (!packages.contains(applicationInfo.packageName)) {
                packages.add(applicationInfo.packageName);
                apps.add(applicationInfo);
            }
        }
        return apps;
    }
}
