/*
 * Wraps the system WindowManager for overlay views and keeps a set of the views it has added, so
 * the same view is never added twice. addView records the view first and removes the record again
 * if the system call throws. removeView drops the record first and then asks the window manager to
 * remove the view. Every failure is reported through MobclickAgent and returned as false instead
 * of being thrown. getInstance builds one shared instance lazily from whichever context arrives
 * first.
 */
package com.rensarix.nativereflect.plug;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rensarix.nativereflect.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.Set;

/**
 * 所有要添加到插件层的内容都通过这个类，不要直接通过windowManager
 */
public class PlugWindowManager {

    private static PlugWindowManager instance;

    /**
     * Not synchronized. The first caller's context decides which window manager every later call
     * uses, and later contexts are ignored.
     */
    public static PlugWindowManager getInstance(Context context) {

        if (instance == null) {
            instance = new PlugWindowManager(context);
        }
        return instance;
    }

    private WindowManager windowManager;

    /**
     * Views currently treated as attached. addView checks this set, so a duplicate add returns
     * false without reaching the window manager.
     */
    private Set<View> viewSet = new HashSet<>();

    public PlugWindowManager(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    //放到插件层的view通过这个框架统一管理
    public boolean addView(View view, ViewGroup.LayoutParams params) {
        if (viewSet.contains(view)) {
            return false;
        }
        if (windowManager != null) {
            try {
                viewSet.add(view);
                windowManager.addView(view, params);
                return true;
            } catch (Exception e) {
                // Rolls the record back so that a later retry with the same view is not refused as
                // a duplicate.
                viewSet.remove(view);
                MobclickAgent.reportError(MyApplication.getApplication(),e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * No set check here. Updating a view that was never added throws inside the window manager,
     * which is reported and gives false.
     */
    public boolean updateViewLayout(View view, ViewGroup.LayoutParams params) {
        if (windowManager != null) {
            try {
                windowManager.updateViewLayout(view, params);
                return true;
            } catch (Exception e) {
                MobclickAgent.reportError(MyApplication.getApplication(),e);
                 return false;
            }
        } else {
            return false;
        }
    }

    public boolean removeView(View view) {
        if (windowManager != null) {
            // Dropped from the set even if the system call below throws, so a later addView of
            // this view is allowed again.
            viewSet.remove(view);
            try {
                windowManager.removeView(view);
                return true;
            } catch (Exception e) {
                MobclickAgent.reportError(MyApplication.getApplication(),e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the Surface rotation constant of the default display, or 0 when no window manager
     * was obtained.
     */
    public int getRotation() {
        if (windowManager != null) {
            return windowManager.getDefaultDisplay().getRotation();
        } else {
            return 0;
        }
    }
}
