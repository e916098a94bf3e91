/*
 * Writes an exception to logcat and, once FAANCore.root is set, also sends its text with the app
 * id to the log endpoint without waiting; any error while reporting is caught and only logged
 * locally.
 */
package me.melrero.sdk.util;

import android.util.Log;

import com.koushikdutta.ion.Ion;

import me.melrero.sdk.FAANCore;

public class RemoteLog {

    public static void Exception(Exception e) {
        try {
            Log.e(FAANCore.LOGTAG, "EXCEPTION", e);
            if (FAANCore.root == null) return;
            Ion.with(FAANCore.root, XAPI.call("log").q("app", FAANCore.app).q("text", String.valueOf(e)).uri())
                    .asString();
        } catch (Exception ex) { Log.e(FAANCore.LOGTAG, "REMOTELOG FAILED", ex); }
    }
}
