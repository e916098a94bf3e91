/*
 * Full-screen landscape activity that shows one ad. It resolves the zone and media named in the
 * intent, loads the player page into an AdView and exposes WebAppInterface to the page as FAAN.
 * The page drives playback and closing through that bridge, while this activity only sets up and
 * tears down the view.
 */
package me.melrero.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import me.melrero.sdk.data.Media;
import me.melrero.sdk.data.Zone;
import me.melrero.sdk.util.MetaStorage;
import me.melrero.sdk.util.RemoteLog;
import me.melrero.sdk.util.XAPI;

public class PlayerActivity extends Activity {

    public static final String LOGTAG = "PlayerActivity";
    /**
     * Placeholder page that redirects to the hosted player. FAANCore.loadPlayer replaces it with
     * the fetched HTML.
     */
    public static String PAGE = "<html><head><META http-equiv=\"refresh\" content=\"0;URL=" +
            FAANCore.PLAYER_URI + "\"></head><body></body></html>";
    public Zone zone = null;
    public Media media = null;
    public XAPI apiUri = null;
    public AdView adView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        Log.d(LOGTAG, " > onCreate");

        try {

            super.onCreate(savedInstanceState);

            // Zone and media are read from FAANCore's shared maps, so a missing entry throws here
            // and is handled in the catch below.
            zone = FAANCore.zones.get(getIntent().getStringExtra(FAANCore.ZONE));
            media = FAANCore.medias.get(zone.media);
            // Base notify query. WebAppInterface adds an event type and the server data to a clone
            // of it for each event.
            apiUri = XAPI.call("notify")
                    .q("zone", zone.id)
                    .q("app", FAANCore.app)
                    .q("media", media.id)
                    .q("count", "1");

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Window features must be requested before setContentView, so these calls come first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            adView = new AdView(this);
            setContentView(adView);

            adView.addJavascriptInterface(new WebAppInterface(this), "FAAN");

            // With this base URL, relative paths in the page resolve under MetaStorage.EXTERNAL.
            adView.loadDataWithBaseURL("file://" + MetaStorage.EXTERNAL + "/", PAGE, "text/html", "utf-8", null);
        } catch (Exception e) {
            // A setup failure reports ERROR to the one-shot listener and clears it so it is not
            // called twice, then closes the activity.
            if (FAANCore.onceAdListener != null) {
                FAANCore.onceAdListener.onFAANAdAttempt( getIntent().getStringExtra(FAANCore.ZONE), FAANAttemptStatus.ERROR);
                FAANCore.onceAdListener = null;
            }
            RemoteLog.Exception(e);
            finish();
        }
    }

    @Override
    protected void onStart() {
        Log.d(LOGTAG, " > onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(LOGTAG, " > onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(LOGTAG, " > onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(LOGTAG, " > onResume");
        super.onResume();
    }

    @Override
    protected void onRestart() {
        Log.d(LOGTAG, " > onRestart");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOGTAG, " > onDestroy");
        try {
            super.onDestroy();
            // The web view is detached and destroyed only if it was created.
            if (adView == null) return;

            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }

        catch (Exception e) { RemoteLog.Exception(e); }
    }

    @Override
    public void onBackPressed() {
        Log.d(LOGTAG, " > onBackPressed");
    }



}
