/*
 * Bridge that the player page calls from JavaScript. It serves zone, media and server data as
 * JSON, sends notify requests and turns page events into SDK callbacks. The attempt status starts
 * as CANCELED, and only onFinished changes it to OK, so closing before the end reports CANCELED.
 * onTerminate delivers that status and closes PlayerActivity.
 */
package me.melrero.sdk;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.koushikdutta.ion.Ion;

import me.melrero.sdk.util.MediaLog;
import me.melrero.sdk.util.MetaStorage;
import me.melrero.sdk.util.RemoteLog;

public class WebAppInterface {

    public static String TAG = "WebAppInterface";
    PlayerActivity pa;
    FAANAttemptStatus status = FAANAttemptStatus.CANCELED;

    WebAppInterface(PlayerActivity c) {
        pa = c;
        status = FAANAttemptStatus.CANCELED;
    }

    @JavascriptInterface
    public String getData() {
        return FAANCore.gson.toJson(FAANCore.data);
    }

    @JavascriptInterface
    public String getMedia() {
        return FAANCore.gson.toJson(pa.media);
    }

    @JavascriptInterface
    public String getZone() {
        return FAANCore.gson.toJson(pa.zone);
    }

    @JavascriptInterface
    public String getExternal() {
        return MetaStorage.EXTERNAL.toString();
    }

    /**
     * On playback start it sends a raw notify and refreshes config and player for the next play.
     */
    @JavascriptInterface
    public void onStarted() {
        Log.d(TAG,"onStarted");
        String uri = pa.apiUri.clone().q("type", "raw").uri();
        Ion.with(pa, uri).asString();
        FAANCore.loadConfig();
        FAANCore.loadPlayer();
    }

    /**
     * Marks success, records the media in the media log and saves it, and sends a complete notify.
     * When the zone's cost is positive, it also passes that amount to every reward listener.
     */
    @JavascriptInterface
    public void onFinished() {
        try {
            Log.d(TAG, "onFinished");
            status = FAANAttemptStatus.OK;
            MediaLog.applyMediaEvent(pa.media.id);
            MediaLog.wipeOutdatedMediaEvents();
            MediaLog.DumpMediaLog();

            String uri = pa.apiUri.clone().q("type", "complete").q(FAANCore.data).uri();
            Ion.with(pa, uri).asString();

            if (pa.zone.v4vcCost > 0) {
                for (FAANV4VCListener vl : FAANCore.v4vcListeners) {
                    vl.onFAANV4VCReward(pa.zone.v4vcCost);
                }
            }

        } catch (Exception e) {
            RemoteLog.Exception(e);
        }
    }

    @JavascriptInterface
    public void onNotify(String type) {
        Log.d(TAG,"onNotify:"+type);
        String uri = pa.apiUri.clone().q("type", type).q(FAANCore.data).uri();
        Ion.with(pa, uri).asString();
    }


    /**
     * Opens the media's link in a browser, then closes the ad with the current status.
     */
    @JavascriptInterface
    public void onNavigate() {
        Log.d(TAG,"onNavigate");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pa.media.uri));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pa.startActivity(browserIntent);
        onTerminate();
    }

    /**
     * Reports the status to all ad listeners, then to the one-shot listener, which is then
     * cleared. Finally it fires STOPPED and closes the activity.
     */
    @JavascriptInterface
    public void onTerminate() {
        Log.d(TAG,"onTerminate");
        FAANCore.FireAdEvent(pa.zone.id, status);
        if (FAANCore.onceAdListener != null) {
            FAANCore.onceAdListener.onFAANAdAttempt( pa.zone.id, status);
            FAANCore.onceAdListener = null;
        }
        FAANCore.FireZoneEvent(FAANZoneState.STOPPED, pa.zone.id);
        pa.finish();
    }
}
