package com.rensarix.nativereflect.utils;

import android.os.Build;

/**
 * Which vendor's system the phone runs, told by its manufacturer; the activation guide shows each
 * vendor's own settings.
 */
public class RomUtils {

    public static boolean checkIsHuaweiRom() {
        return isManufacturer("huawei");
    }

    public static boolean checkIsMiuiRom() {
        return isManufacturer("xiaomi");
    }

    public static boolean checkIsOppoRom() {
        return isManufacturer("oppo");
    }

    private static boolean isManufacturer(String name) {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.trim().equalsIgnoreCase(name);
    }
}
