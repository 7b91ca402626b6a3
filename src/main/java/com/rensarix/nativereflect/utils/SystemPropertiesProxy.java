/*
 * Reads and writes Android system properties by loading the hidden android.os.SystemProperties
 * class at run time and calling its static get, getInt, getLong, getBoolean and set methods
 * through reflection. Each reader builds an array of parameter types to pick the overload and a
 * matching array of arguments. It then invokes with the class object as receiver, which
 * Method.invoke ignores for static methods. Every failure is swallowed: the readers fall back to
 * an empty string or the caller's default, and the writer prints a stack trace or stays silent. No
 * state is kept between calls.
 */
package com.rensarix.nativereflect.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Method;

public class SystemPropertiesProxy {
    public static final String TAG = "SystemPropertiesProxy";

    @SuppressLint("newApi")
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String getString(Context context, String key) {
        // Starts empty, so any failure returns an empty string rather than null. This includes a
        // missing class or method, and a null key making new String(key) throw.
        String ret = "";
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            Class[] typeArgs = new Class[1];
            typeArgs[0] = String.class;
            // Selects the one-argument get(String) overload. A missing method lands in the catch
            // below and leaves ret empty.
            Method get = SystemProperties.getMethod("get", typeArgs);
            //参数
            Object[] valueArgs = new Object[1];
            valueArgs[0] = new String(key);
            // ret is replaced only when invoke completes, so a thrown exception keeps the empty
            // value.
            ret = (String) get.invoke(SystemProperties, valueArgs);
        } catch (Exception e) {
        }
        return ret;
    }

    @SuppressLint("newApi")
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String getString(Context context, String key, String def) {
        // The caller's def doubles as the result and is overwritten only on a successful invoke.
        // On any exception the original def comes back, and a null def makes new String(def) throw
        // and is returned as null.
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = String.class;
            Method get = SystemProperties.getMethod("get", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = new String(key);
            valueArgs[1] = new String(def);
            def = (String) get.invoke(SystemProperties, valueArgs);
        } catch (Exception e) {
        }
        return def;
    }

    @SuppressLint("newApi")
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Integer getInt(Context context, String key, int def) {
        // ret starts at def, so both catch branches end with def. The IllegalArgumentException
        // branch leaves it untouched, and the general branch resets it.
        Integer ret = def;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = int.class;
            Method getInt = SystemProperties.getMethod("getInt", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = new String(key);
            // Boxed because invoke takes Objects; reflection unboxes it to match the int parameter
            // chosen above.
            valueArgs[1] = new Integer(def);
            ret = (Integer) getInt.invoke(SystemProperties, valueArgs);
        } catch (IllegalArgumentException iAE) {
        } catch (Exception e) {
            ret = def;
        }
        return ret;
    }

    @SuppressLint("newApi")
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Long getLong(Context context, String key, long def) {
        // Same fallback scheme as getInt: both catch branches return def.
        Long ret = def;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = long.class;
            Method getLong = SystemProperties.getMethod("getLong", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = new String(key);
            valueArgs[1] = new Long(def);
            // The cast to Long relies on invoke boxing the primitive long result.
            ret = (Long) getLong.invoke(SystemProperties, valueArgs);
        } catch (IllegalArgumentException iAE) {
        } catch (Exception e) {
            ret = def;
        }
        return ret;
    }


    @SuppressLint("newApi")
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Boolean getBoolean(Context context, String key, boolean def) {
        // Same fallback scheme as getInt, with a boolean default.
        Boolean ret = def;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = boolean.class;
            Method getBoolean = SystemProperties.getMethod("getBoolean", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = new String(key);
            valueArgs[1] = new Boolean(def);
            ret = (Boolean) getBoolean.invoke(SystemProperties, valueArgs);
        } catch (IllegalArgumentException iAE) {
        } catch (Exception e) {
            ret = def;
        }
        return ret;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void set(Context context, String key, String val) {
        try {
            File appDir = new File("/system/app/Settings.apk");
            DexFile df = appDir.exists() ? new DexFile(appDir) : null;
            if (df != null) {
                df.close();
            }
            ClassLoader cl = context.getClassLoader();
            // Unlike the readers, the class is resolved with Class.forName, which uses this
            // class's own loader rather than the context's.
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            //参数类型
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = String.class;
            Method set = SystemProperties.getMethod("set", typeArgs);
            //参数
            Object[] valueArgs = new Object[2];
            valueArgs[0] = new String(key);
            valueArgs[1] = new String(val);
            // Returns nothing, so the caller cannot tell whether the write took effect. An
            // IllegalArgumentException is ignored silently, while other exceptions, such as a null
            // key or val, print a stack trace.
            set.invoke(SystemProperties, valueArgs);
        } catch (IllegalArgumentException iAE) {
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

}
