/*
 * Runs the ad SDK. configure records the activity and app id, seeds the media cache from storage,
 * starts the location lookup, and requests the server config and the player page. Each config
 * reply fills the zones and medias maps, starts downloads of new media through loadQueue, and
 * evicts surplus cached media. play opens PlayerActivity only for a zone whose media is READY;
 * otherwise it reports NO_FILL and asks for a fresh config. The listener lists, the one-shot ad
 * listener and the server data map are static state shared with PlayerActivity and
 * WebAppInterface.
 */
package me.melrero.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.LocationManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Future;

import me.melrero.sdk.data.Asset;
import me.melrero.sdk.data.Config;
import me.melrero.sdk.data.Media;
import me.melrero.sdk.data.Response;
import me.melrero.sdk.data.Zone;
import me.melrero.sdk.util.LoadQueue;
import me.melrero.sdk.util.LoadQueueItem;
import me.melrero.sdk.util.MediaLog;
import me.melrero.sdk.util.MetaStorage;
import me.melrero.sdk.util.RemoteLog;
import me.melrero.sdk.util.Targeting;
import me.melrero.sdk.util.XAPI;

public class FAANCore {

    public static final String LOGTAG = "FAANCore";
    public static final String ZONE = "FAANCore-ZONE";
    public static final String MEDIA = "FAANCore-MEDIA";
    public static final String PLAYER_URI = "https://api.adplayer.example/static/android.html";
    /**
     * Cache limit. A config reply evicts media it does not name only while more than this many are
     * held, so the cache can stay above it when the reply itself names more.
     */
    public static final Integer MEDIA_COUNT = 5;
    public static Gson gson = new Gson();
    /**
     * Base config query, built once in configure. Each loadConfig adds targeting and log data to a
     * clone of it.
     */
    static XAPI cfgUri = null;
    public static String app = null;
    public static Activity root = null;
    /**
     * Zones keyed by zone id. Each zone points to its media through z.media, which is a key of
     * medias.
     */
    static Map<String,Zone> zones = new HashMap<>();
    static Map<String,Media> medias = new HashMap<>();
    /**
     * Pending config request. loadConfig checks it so that only one request is in flight.
     */
    static Future<Response<Config>> cfgFuture;

    public static LoadQueue loadQueue = null;

    static List<FAANZoneListener> zoneListeners = null;
    static List<FAANV4VCListener> v4vcListeners = null;
    static List<FAANAdListener> adListeners = null;



    static LocationManager locationManager = null;
    static AdLocationListener locationListener = new AdLocationListener();
    public static Geocoder geocoder = null;

    /**
     * Single slot for the listener passed to play. A later play replaces it, and PlayerActivity or
     * WebAppInterface clear it after reporting.
     */
    public static FAANAdListener onceAdListener = null;
    /**
     * Key/value data from the last config reply. It is sent back with the next config request and
     * with notify calls, and the player page reads it.
     */
    public static Map<String,String> data = null;

    /**
     * Calling this again replaces the listener lists, so listeners registered earlier are dropped;
     * the zone and media maps are kept.
     */
    public static void configure(Activity activity, String app_id, String... zone_ids) {
        Log.d(LOGTAG, " > configure");

        root = activity;
        app = app_id;
        zoneListeners = new ArrayList<>();
        v4vcListeners = new ArrayList<>();
        adListeners = new ArrayList<>();

        data = new HashMap<>();

        try {

            // Each directory name in the media store becomes a Media with only its id set. A
            // config reply can then replace it by id, and the eviction pass can find and delete
            // it.
            for (String s : MetaStorage.MEDIA.list()) {
                Media m = new Media();
                m.id = s;
                medias.put(s, m);
            }

            cfgUri = XAPI.call("q")
                    .q("app", app)
                    .q("zone", zone_ids);

            MediaLog.Initialize();
            MediaLog.LoadMediaLog();

            loadQueue = new LoadQueue();
            Targeting.Init(root);


            // Created before the location seed below, because AdLocationListener reverse-geocodes
            // through this field. The locale is fixed, so city and country come back in that
            // language.
            if (geocoder == null) geocoder = new Geocoder(root.getApplicationContext(), new Locale("ru", "RU"));

            try {
                // Runs only on the first configure. The last known network fix is used at once if
                // there is one (a null fix is ignored), then one fresh update is requested. A
                // missing permission or provider is swallowed, so setup carries on without
                // coordinates.
                if (locationManager == null) {
                    locationManager = (LocationManager) root.getSystemService(Context.LOCATION_SERVICE);
                    if (locationListener.location == null) {
                        locationListener.onLocationChanged( locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) );
                    }
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
                }
            }
            catch (SecurityException ex) { }
            catch (IllegalArgumentException ex) { }


            // Both requests are asynchronous. play reports NO_FILL until the config reply and the
            // downloads mark a zone's media READY.
            loadConfig();
            loadPlayer();
        } catch (Exception e) {
            RemoteLog.Exception(e);
        }
    }

    /**
     * Fetches the player HTML into PlayerActivity.PAGE. On failure PAGE keeps its previous value,
     * which at first is a page that redirects to PLAYER_URI.
     */
    public static void loadPlayer() {
        try {
            Ion.with(root, new XAPI(PLAYER_URI).uri())
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            if (e != null) {
                                RemoteLog.Exception(e);
                                return;
                            }
                            Log.d(LOGTAG, "PLAYER RECEIVED: [" + result.length() +"]");
                            PlayerActivity.PAGE =  result;
                        }
                    });
        }
        catch (Exception e) {  RemoteLog.Exception(e); }
    }

    public static boolean play(String zone_id) {
        return play(zone_id, null);
    }

    /**
     * Returns true only when the player activity is started. The listener then hears the outcome
     * from the player, or hears NO_FILL or ERROR at once.
     */
    public static boolean play(String zone_id, FAANAdListener al) {
        Log.d(LOGTAG, " > play");


        try {
            Zone z = zones.get(zone_id);
            // NO_FILL covers four cases: an unknown zone, a zone without media, media missing from
            // the cache, or media not yet READY. Each miss also re-requests config and player, so
            // a later call may succeed.
            if (
                    z == null || z.media == null ||
                            medias.get(z.media) == null ||
                            medias.get(z.media).state != Media.READY
                    ) {

                Log.d(LOGTAG, "PLAY: NO_FILL");
                if (al != null) al.onFAANAdAttempt(zone_id, FAANAttemptStatus.NO_FILL);
                loadConfig();
                loadPlayer();
                return false;
            }

            Intent intent = new Intent(root, PlayerActivity.class);
            intent.putExtra(ZONE, zone_id);
            intent.putExtra(MEDIA, z.media);

            // PLAYING fires before the activity starts. The listener goes into the shared slot so
            // the player can report back to it.
            FireZoneEvent(FAANZoneState.PLAYING, zone_id);

            onceAdListener = al;
            root.startActivity(intent);

            return true;
        }
        catch (Exception e) { RemoteLog.Exception(e); }

        if (al != null)  al.onFAANAdAttempt(zone_id, FAANAttemptStatus.ERROR);
        return false;
    }

    /**
     * Skips the call when the previous request is still pending. Otherwise it sends the base query
     * plus current targeting, the media log triplets and the last server data, then merges the
     * reply into zones and medias.
     */
    static void loadConfig() {
        Log.d(LOGTAG, " > loadConfig");
        try {
            if (cfgFuture != null && !cfgFuture.isDone() && !cfgFuture.isCancelled() ) {
                Log.d(LOGTAG, "CFGFUTURE ALREADY ACTIVE");
                return;
            }

            XAPI cu = cfgUri.clone().q(Targeting.tgt).q("mlog", MediaLog.Triplets()).q(data);

            Log.d(LOGTAG, "REQUESTING CFG");

            cfgFuture = Ion.with(root, cu.uri()).
                as(new TypeToken<Response<Config>>() {}).
                setCallback(new FutureCallback<Response<Config>>() {
                    @Override
                    public void onCompleted(Exception e, Response<Config> cr) {
                        if (e != null) {
                            RemoteLog.Exception(e);
                            return;
                        }
                        Log.d(LOGTAG, "CFG RECEIVED");

                        try {

                            List<String> receivedIds = new ArrayList<>();

                            if (e != null) {
                                e.printStackTrace();
                                return;
                            }

                            // Replaces the server data with the reply's, so the next request
                            // echoes it back.
                            data = cr.data.data;

                            // A reply's Media object replaces any cached entry with the same id,
                            // so readiness starts over from the new object, and loadAd rebuilds it
                            // from what is on disk.
                            for (Media a : cr.data.medias) {
                                medias.put(a.id, a);
                                receivedIds.add(a.id);
                            }

                            for (Zone z : cr.data.zones) {
                                zones.put(z.id, z);
                                if (z.media != null && medias.get(z.media) != null) {
                                    Media m = medias.get(z.media);
                                    // Media in UNKNOWN state start loading. loadAd may mark one
                                    // READY at once when all its assets are already on disk, which
                                    // is why the READY check below is not an else and can fire the
                                    // zone event in the same pass.
                                    if (m.state == Media.UNKNOWN) {
                                        m.state = Media.LOADING;
                                        loadAd(z.media);
                                    }
                                    if (m.state == Media.READY) {
                                        FireZoneEvent(FAANZoneState.READY, z.id);
                                    }
                                }
                            }

                            // Drop cached media not in this config while more than MEDIA_COUNT are kept
                            Iterator<String> it = medias.keySet().iterator();
                            // Example: with 8 cached and 3 named in the reply, the loop removes
                            // the first unnamed keys it meets until 5 remain. The map entry is
                            // removed before the path check, so a name that resolves outside the
                            // media store loses its entry but keeps its files.
                            while (it.hasNext() && medias.size() > MEDIA_COUNT) {
                                String m = it.next();
                                if (receivedIds.contains(m)) continue;
                                Log.d(LOGTAG, "WIPING MEDIA [" + m + "]" );
                                it.remove();
                                File md = new File(MetaStorage.MEDIA, m);
                                if (!isInside(MetaStorage.MEDIA, md)) continue;
                                // Removes only the files one level deep, then the directory
                                // itself.
                                if (md.isDirectory()) for (File mf : md.listFiles()) mf .delete();
                                md.delete();
                            }
                        }
                        catch (Exception ex) { RemoteLog.Exception(ex); }
                    }
                });
        }
        catch (Exception e) { RemoteLog.Exception(e); }
    }

    /**
     * Brings one media's assets onto disk, in a directory named by the media id. Complete files
     * are kept and marked READY, and the rest are queued on loadQueue. With nothing to download
     * the media becomes READY at once; otherwise the last queued item decides readiness.
     */
    static void loadAd(String mediaId) {
        try {
            final Media media = medias.get(mediaId);
            File d = new File(MetaStorage.MEDIA, media.id);
            Map<String,Asset> downloadList = new HashMap<>();

            // All paths are checked before anything is touched. The media directory must sit
            // inside the media store and each asset name inside that directory; one failing name
            // such as ../x ends the whole load.
            if (!isInside(MetaStorage.MEDIA, d)) return;
            for (String name : media.assets.keySet()) {
                if (!isInside(d, new File(d, name))) return;
            }

            // A plain file in the directory's place is removed so the directory can be created.
            if ( !d.exists() || !d.isDirectory()) {
                d.delete();
                d.mkdirs();
            }

            // A file counts as complete when its name is an asset and its length equals the
            // declared size. For example, an asset of size 1000 with 600 bytes on disk is deleted
            // and downloaded again, and stray files are deleted too.
            for (File f : d.listFiles()) {
                if ( f.isFile() &&
                     media.assets.containsKey(f.getName()) &&
                     media.assets.get(f.getName()).size.intValue() == f.length() )
                {
                    Log.d(LOGTAG, "Skipping [" + media.id + " / " + f.getName()  + "]");
                    media.assets.get(f.getName()).state = Asset.READY;
                }
                else {
                    f.delete();
                }
            }

            for (Entry<String,Asset> entry : media.assets.entrySet()) {
                if (entry.getValue().state == Asset.READY) continue;
                downloadList.put(entry.getKey(), entry.getValue());
            }

            if (downloadList.isEmpty()) {
                media.state = Media.READY;
                return;
            }

            // The order follows HashMap iteration, so which asset comes last is not fixed, and
            // only that item carries the readiness check.
            Iterator<Entry<String, Asset>> i = downloadList.entrySet().iterator();
            while (i.hasNext()) {
                final Entry<String, Asset> entry = i.next();
                Asset asset = entry.getValue();

                final File f = new File(d, entry.getKey());
                try {
                    // Each file is created with wide read and write permissions before it is
                    // queued. If creating one fails, the remaining assets are not queued.
                    f.createNewFile();
                } catch (Exception e) {
                    RemoteLog.Exception(e);
                    return;
                }
                f.setReadable(true, false);
                f.setWritable(true, false);

                if (i.hasNext()) {
                    loadQueue.add(new LoadQueueItem( "https://adplayer.example" + asset.uri , f, media.id) {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (e != null) {
                                RemoteLog.Exception(e);
                                return;
                            }
                            Log.d(LOGTAG, "DOWNLOADED: [" + result.toString() + "]");
                        }
                    });

                } else {
                    // The last queued asset marks the media ready and notifies its zones, once all its assets are whole on disk
                    loadQueue.add(new LoadQueueItem( "https://adplayer.example" +  asset.uri, f, media.id) {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (e != null) {
                                RemoteLog.Exception(e);
                                return;
                            }
                            try {
                                Log.d(LOGTAG, "DOWNLOADED: [" + result.toString() + "]");
                                for (Entry<String,Asset> a : media.assets.entrySet()) {
                                    // The media is marked READY only if every asset on disk now
                                    // matches its declared size. While another download is still
                                    // short, this item returns without marking it.
                                    if (a.getValue().size.intValue() != new File(d, a.getKey()).length()) return;
                                }
                                medias.get(mediaId).state = Media.READY;
                                for (Zone z : zones.values()) {
                                    if (z.media != null && z.media.equals(mediaId)) {
                                        FireZoneEvent(FAANZoneState.READY, z.id);
                                    }
                                }
                            }
                            catch (Exception ex) { RemoteLog.Exception(ex); }
                        }
                    });
                }
            }
        }
        catch (Exception e) { RemoteLog.Exception(e);  }
    }



    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. True only
     * for a path strictly below base: with base /m, /m/a is inside, while /m, /mx and /m/../n
     * (which resolves to /n) are not.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator) && !p.equals(b);
    }

    /**
     * The listener lists exist only after configure; calling these methods earlier throws
     * NullPointerException.
     */
    public static void addZoneListener(FAANZoneListener listener) {
        zoneListeners.add(listener);
    }

    public static void removeZoneListener(FAANZoneListener listener) {
        zoneListeners.remove(listener);
    }

    public static void addV4VCListener(FAANV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    public static void removeV4VCListener(FAANV4VCListener listener) {
        v4vcListeners.remove(listener);
    }

    public static void addAdListener(FAANAdListener listener) {
        adListeners.add(listener);
    }

    public static void removeAdListener(FAANAdListener listener) {
        adListeners.remove(listener);
    }

    /**
     * Listeners run in registration order. An exception from one is logged, and the listeners
     * after it are skipped.
     */
    public static void FireZoneEvent(FAANZoneState state, String zone_id) {
        try {
            for (FAANZoneListener zl : zoneListeners) {
                zl.onFAANZoneStateChange(state, zone_id);
            }
        } catch (Exception e) {
            RemoteLog.Exception(e);
        }
    }

    public static void FireAdEvent(String zone_id, FAANAttemptStatus status) {
        try {
            for (FAANAdListener al : adListeners) {
                al.onFAANAdAttempt(zone_id, status);
            }
        } catch (Exception e) {
            RemoteLog.Exception(e);
        }

    }

    /**
     * Keys get an x_ prefix, so ("age", "30") becomes x_age=30. An empty or null key is ignored,
     * and a null value is sent as the text NULL.
     */
    public static void AddExtraTargeting(String k, String v) {
        if (k == null || k.length() == 0) return;
        if (v == null) v = "NULL";
        Targeting.Set("x_" + k, v);
    }
}
