/*
 * Keeps, for each media id, a list of event times in milliseconds in a shared static map, and
 * saves it as JSON in medialog.json via FAANCore.gson. Initialize empties the map and LoadMediaLog
 * replaces it from the file. applyMediaEvent appends the current time, wipeOutdatedMediaEvents
 * drops times older than one day, and Triplets renders the map as a compact summary.
 */
package me.melrero.sdk.util;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.melrero.sdk.FAANCore;

public class MediaLog {

    public static final long OUTDATED = 24 * 60 * 60 * 1000L;
    static File file = new File(MetaStorage.EXTERNAL, "medialog.json");
    static Map<String,List<Long>> events = new HashMap<>();

    public static void Initialize() {
        events = new HashMap<>();
    }

    public static void LoadMediaLog() {
        if (!file.exists()) return;
        try (Reader r = new FileReader(file)) {
            Map<String,List<Long>> loaded = FAANCore.gson.fromJson(r, new TypeToken<Map<String,List<Long>>>() {}.getType());
            // A file holding JSON null parses to null; the current map is kept then, so events
            // never becomes null here.
            if (loaded != null) events = loaded;
        } catch (Exception e) { RemoteLog.Exception(e); }
    }

    public static void DumpMediaLog() {
        // FileWriter truncates the file, so each dump replaces the whole saved log.
        try (Writer w = new FileWriter(file)) {
            FAANCore.gson.toJson(events, w);
        } catch (Exception e) { RemoteLog.Exception(e); }
    }

    public static void applyMediaEvent(String mediaId) {
        if (!events.containsKey(mediaId)) events.put(mediaId, new ArrayList<Long>());
        events.get(mediaId).add(System.currentTimeMillis());
    }

    public static void wipeOutdatedMediaEvents() {
        // Times strictly before the cutoff go; a time exactly one day old stays.
        long since = System.currentTimeMillis() - OUTDATED;
        Iterator<List<Long>> it = events.values().iterator();
        while (it.hasNext()) {
            List<Long> times = it.next();
            Iterator<Long> t = times.iterator();
            while (t.hasNext()) if (t.next() < since) t.remove();
            // Ids with no times left are dropped, so every remaining list has a last element for
            // Triplets to read.
            if (times.isEmpty()) it.remove();
        }
    }

    public static String Triplets() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,List<Long>> e : events.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            // Gives id:count:latest, for example m with times [100, 250] gives m:2:250, with the
            // ids joined by commas in HashMap order.
            sb.append(e.getKey()).append(':').append(e.getValue().size()).append(':')
              .append(e.getValue().get(e.getValue().size() - 1));
        }
        return sb.toString();
    }
}
