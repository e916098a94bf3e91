/*
 * Robolectric tests of the SDK against AdServer: configuring zones, downloading media and the
 * player page, playing or declining ads, the player's JavaScript interface and its reports,
 * location targeting, the media cache, and a server that does not answer. setUp resets AdServer's
 * log, FAANCore's static zones, medias and config future, and the storage folder, so each test
 * starts with nothing cached. Tests poll with await, then read from AdServer.requests what the SDK
 * sent.
 */
package me.melrero.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import me.melrero.sdk.data.Media;
import me.melrero.sdk.util.MetaStorage;
import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class FAANTest {

    /**
     * The host activity passed to FAAN.configure; shadowOf(app) yields the intents the SDK starts
     * from it.
     */
    Activity app;
    /**
     * The listeners registered in configure append "STATE zone", "STATUS zone" or "V4VC amount"
     * here, in the order they arrive.
     */
    List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AdServer.start();
        AdServer.requests.clear();
        AdServer.answering = true;
        FAANCore.zones.clear();
        FAANCore.medias.clear();
        FAANCore.cfgFuture = null;
        // MetaStorage made MEDIA only once, in its static block, so it has to be recreated after
        // the wipe.
        delete(MetaStorage.EXTERNAL);
        MetaStorage.MEDIA.mkdirs();
        app = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory; a null from
     * listFiles ends the recursion.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    void await(Callable<Boolean> done) throws Exception {
        // At most 2000 rounds of 20 ms, about 40 seconds; each round runs the main looper's
        // pending tasks.
        for (int i = 0; i < 2000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(events + " " + AdServer.requests, done.call());
    }

    String request(String path) {
        // Iterating a synchronized list needs its lock, because server threads may add requests
        // meanwhile.
        synchronized (AdServer.requests) {
            for (String r : AdServer.requests) if (r.startsWith(path)) return r;
        }
        return null;
    }

    void configure() throws Exception {
        // The tests below expect video to be filled and none to answer NO_FILL.
        FAAN.configure(app, "app-1", "video", "none");
        FAAN.addZoneListener((state, zone) -> events.add(state + " " + zone));
        FAAN.addAdListener((zone, status) -> events.add(status + " " + zone));
        FAAN.addV4VCListener(amount -> events.add("V4VC " + amount));
        // Done once video is READY and PlayerActivity.PAGE holds page text that contains
        // FAAN.onStarted.
        await(() -> events.contains("READY video") && PlayerActivity.PAGE.contains("FAAN.onStarted"));
    }

    @Test
    public void configureLoadsConfigMediaAndPlayer() throws Exception {
        FAAN.AddExtraTargeting("level", "3");
        // An empty key must be dropped, as the check for no x_= below shows, and a null value must
        // be sent as x_none=NULL.
        FAAN.AddExtraTargeting("", "x");
        FAAN.AddExtraTargeting("none", null);
        configure();
        String q = request("/q?");
        // mlog= must be present even before any ad has played.
        for (String pair : new String[] { "app=app-1", "zone=video", "zone=none", "x_level=3", "x_none=NULL", "os=", "package=", "mlog=" }) {
            assertTrue(pair, q.contains(pair));
        }
        assertFalse(q.contains("x_="));
        for (String name : new String[] { "banner.svg", "caption.txt" }) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/media/clip-1", name).toPath()),
                    Files.readAllBytes(new File(MetaStorage.MEDIA, "clip-1/" + name).toPath()));
        }
        assertEquals(new String(Files.readAllBytes(new File("stubs/android.html").toPath()), "UTF-8"), PlayerActivity.PAGE);

        // A second configure, with the media already on disk, must fetch no /media/ file.
        AdServer.requests.clear();
        events.clear();
        configure();
        assertNull(request("/media/"));
    }

    @Test
    public void playAnswersNoFillOrStartsThePlayer() throws Exception {
        configure();
        List<String> once = new ArrayList<>();
        // For an unfilled zone, play returns false and the one-off listener gets NO_FILL.
        assertFalse(FAAN.play("none", (zone, status) -> once.add(status + " " + zone)));
        assertEquals(Arrays.asList("NO_FILL none"), once);
        // A filled zone returns true, reports PLAYING, and starts PlayerActivity with the zone and
        // media id as extras.
        assertTrue(FAAN.play("video"));
        assertTrue(events.contains("PLAYING video"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("video", intent.getStringExtra(FAANCore.ZONE));
        assertEquals("clip-1", intent.getStringExtra(FAANCore.MEDIA));
    }

    /**
     * Configures, plays video, builds the player from the started intent and waits for cfgFuture,
     * then clears requests and events so the test sees only what the player causes.
     */
    PlayerActivity player(List<String> once) throws Exception {
        configure();
        assertTrue(FAAN.play("video", (zone, status) -> once.add(status + " " + zone)));
        PlayerActivity pa = Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        await(() -> FAANCore.cfgFuture.isDone());
        AdServer.requests.clear();
        events.clear();
        return pa;
    }

    @Test
    public void playerReportsThePlayAndEndsIt() throws Exception {
        List<String> once = new ArrayList<>();
        PlayerActivity pa = player(once);
        ShadowWebView web = shadowOf(pa.adView);
        // The page is loaded as data with the storage folder as its base URL, so relative paths in
        // it resolve there.
        assertEquals("file://" + MetaStorage.EXTERNAL + "/", web.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(PlayerActivity.PAGE, web.getLastLoadDataWithBaseURL().data);
        WebAppInterface js = (WebAppInterface) web.getJavascriptInterface("FAAN");
        // The getters return JSON text: the zone's cost of 10, media clip-1, and the config's
        // request key.
        assertTrue(js.getZone().contains("\"v4vcCost\":10"));
        assertTrue(js.getMedia().contains("\"id\":\"clip-1\""));
        assertTrue(js.getData().contains("\"request\""));

        // Plays the page's part: start, a click notification, finish, then close.
        js.onStarted();
        js.onNotify("click");
        js.onFinished();
        js.onTerminate();
        // Each notify must name the zone, app, media and count=1; click and complete also carry a
        // request parameter.
        String notify = "/notify?zone=video&app=app-1&media=clip-1&count=1&type=";
        await(() -> request(notify + "raw") != null && request(notify + "click&request=") != null
                && request(notify + "complete&request=") != null && FAANCore.cfgFuture.isDone());
        assertEquals(Arrays.asList("V4VC 10", "OK video", "STOPPED video"), events.subList(0, 3));
        assertEquals(Arrays.asList("OK video"), once);
        assertTrue(pa.isFinishing());

        AdServer.requests.clear();
        // Playing an unfilled zone sends a fresh /q, whose mlog now reads clip-1:1:, with ":"
        // encoded as %3A.
        FAAN.play("none");
        await(() -> request("/q?") != null);
        assertTrue(request("/q?").contains("mlog=clip-1%3A1%3A"));
    }

    @Test
    public void playerNavigatesAndCancelsWithoutFinishing() throws Exception {
        List<String> once = new ArrayList<>();
        PlayerActivity pa = player(once);
        ((WebAppInterface) shadowOf(pa.adView).getJavascriptInterface("FAAN")).onNavigate();
        // onNavigate opens a VIEW intent to the click address, reports CANCELED and then STOPPED,
        // and finishes the player without an OK.
        Intent browser = shadowOf(pa).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://adplayer.example/click", browser.getDataString());
        assertEquals(Arrays.asList("CANCELED video", "STOPPED video"), events);
        assertEquals(Arrays.asList("CANCELED video"), once);
        assertTrue(pa.isFinishing());
    }

    @Test
    public void locationGoesWithTheConfigRequest() throws Exception {
        // Robolectric supplies a last known network location of 55.5, 37.25 and a geocoder answer
        // of Tula, Russia, all of which must reach the /q query.
        FAANCore.locationManager = null;
        FAANCore.locationListener = new AdLocationListener();
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(55.5);
        loc.setLongitude(37.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
        Address address = new Address(Locale.US);
        address.setLocality("Tula");
        address.setCountryName("Russia");
        FAANCore.geocoder = new Geocoder(app);
        shadowOf(FAANCore.geocoder).setFromLocation(Arrays.asList(address));
        configure();
        String q = request("/q?");
        for (String pair : new String[] { "city=Tula", "country=Russia", "latitude=55.5", "longitude=37.25" }) {
            assertTrue(pair, q.contains(pair));
        }
    }

    @Test
    public void playerForAnUnknownZoneReportsErrorAndCloses() throws Exception {
        configure();
        List<String> once = new ArrayList<>();
        FAANCore.onceAdListener = (zone, status) -> once.add(status + " " + zone);
        Intent intent = new Intent(app, PlayerActivity.class).putExtra(FAANCore.ZONE, "gone");
        // For a zone the config never named, the player finishes at once and reports ERROR.
        assertTrue(Robolectric.buildActivity(PlayerActivity.class, intent).setup().get().isFinishing());
        assertEquals(Arrays.asList("ERROR gone"), once);
    }

    @Test
    public void cacheReadiesWholeMediaWipesUnnamedAndRefusesPathsOutsideMedia() throws Exception {
        // Six stray media folders, each with one file, that no config names.
        for (int i = 0; i < 6; i++) {
            File old = new File(MetaStorage.MEDIA, "old-" + i);
            old.mkdirs();
            new File(old, "a").createNewFile();
        }
        configure();
        // Only FAANCore.MEDIA_COUNT entries may remain, even though the six extra folders were
        // planted.
        assertEquals(FAANCore.MEDIA_COUNT.intValue(), MetaStorage.MEDIA.list().length);
        assertTrue(new File(MetaStorage.MEDIA, "clip-1/banner.svg").isFile());

        String asset = "{'uri':'/media/clip-1/caption.txt','size':1}";
        // Gson accepts the single quotes; neither a ../ media id nor a ../../ asset name may write
        // outside the media folder.
        for (String json : new String[] { "{'id':'../out','assets':{'a':" + asset + "}}", "{'id':'in','assets':{'../../out':" + asset + "}}" }) {
            Media m = FAANCore.gson.fromJson(json, Media.class);
            FAANCore.medias.put(m.id, m);
            FAANCore.loadAd(m.id);
        }
        assertFalse(new File(MetaStorage.EXTERNAL, "out").exists());
        assertFalse(new File(MetaStorage.MEDIA, "in").exists());

        String caption = "{'uri':'/media/clip-1/caption.txt','size':" + new File("stubs/media/clip-1/caption.txt").length() + "}";
        // part also needs a file the server answers with 404, so only whole may become READY.
        for (String json : new String[] { "{'id':'part','assets':{'a':{'uri':'/media/clip-1/gone','size':1},'b':" + caption + "}}", "{'id':'whole','assets':{'b':" + caption + "}}" }) {
            Media m = FAANCore.gson.fromJson(json, Media.class);
            FAANCore.medias.put(m.id, m);
            FAANCore.loadAd(m.id);
        }
        await(() -> FAANCore.medias.get("whole").state == Media.READY);
        assertNotEquals(Media.READY, FAANCore.medias.get("part").state);
    }

    @Test
    public void withNoServerErrorsAreLoggedAndPlayAnswersNoFill() throws Exception {
        // AdServer records requests even while closing them unanswered, so the /log reports of at
        // least three exceptions can still be counted.
        AdServer.answering = false;
        FAAN.configure(app, "app-1", "video");
        List<String> once = new ArrayList<>();
        assertFalse(FAAN.play("video", (zone, status) -> once.add(status + " " + zone)));
        assertEquals(Arrays.asList("NO_FILL video"), once);
        await(() -> AdServer.requests.stream().filter(r -> r.startsWith("/log?app=app-1&text=")).count() >= 3);
    }
}
