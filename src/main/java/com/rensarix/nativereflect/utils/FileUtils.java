package com.rensarix.nativereflect.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: the copy of the installed driver package that activation starts the driver from,
 * and deleting files.
 */
public class FileUtils {

    /**
     * Copies the installed driver package's apk into this app's external files folder (as
     * "pkgName.apk"), where the activation command run over adb starts the driver from. A copy
     * that is already in place is kept. False when the package is not installed or the copy fails.
     */
    public static boolean copydriver(Context context, String pkgName) {
        File source = getInstalledApk(context, pkgName);
        if (source == null) {
            return false;
        }
        if (isExitMap(context, pkgName)) {
            return true;
        }
        File target = getDriverFile(context, pkgName);
        if (target == null) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Whether the copy of the driver package is in place: it exists and has the size of the
     * installed package's apk (a copy of another driver version does not count).
     */
    public static boolean isExitMap(Context context, String pkgName) {
        File source = getInstalledApk(context, pkgName);
        File target = getDriverFile(context, pkgName);
        return source != null && target != null && target.isFile() && target.length() == source.length();
    }

    /**
     * Deletes a file; for a folder, deletes what it holds, and the folder itself when deleteDir is
     * true. True when everything asked for is gone.
     */
    public static boolean deleteFile(String path, boolean deleteDir) {
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            boolean result = true;
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    result &= deleteFile(child.getAbsolutePath(), true);
                }
            }
            if (deleteDir) {
                result &= file.delete();
            }
            return result;
        }
        return file.delete();
    }

    private static File getInstalledApk(Context context, String pkgName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
            if (info.sourceDir == null) {
                return null;
            }
            File apk = new File(info.sourceDir);
            return apk.isFile() ? apk : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static File getDriverFile(Context context, String pkgName) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return null;
        }
        return new File(dir, pkgName + ".apk");
    }
}
