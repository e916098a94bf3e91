/*
 * Holds a shared map of targeting pairs. Init fills in the OS release, device model, language and
 * package name, and Set adds or overwrites one key.
 */
package me.melrero.sdk.util;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Targeting {

    public static Map<String,String> tgt = new HashMap<>();

    public static void Set(String k, String v) {
        tgt.put(k, v);
    }

    public static void Init(Context context) {
        Set("os", Build.VERSION.RELEASE);
        Set("model", Build.MODEL);
        Set("lang", Locale.getDefault().getLanguage());
        Set("package", context.getPackageName());
    }
}
