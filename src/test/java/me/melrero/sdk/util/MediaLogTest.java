/*
 * Checks that MediaLog adds events, drops day-old ones, and saves and reloads the rest unchanged.
 */
package me.melrero.sdk.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaLogTest {

    @Test
    public void playsAreSavedLoadedAndOutdatedOnesWiped() {
        // MEDIA lies under EXTERNAL, so this makes sure the folder for medialog.json exists.
        MetaStorage.MEDIA.mkdirs();
        MediaLog.Initialize();
        MediaLog.events.put("old", new ArrayList<>(Arrays.asList(1L)));
        MediaLog.events.put("m", new ArrayList<>(Arrays.asList(2L)));
        MediaLog.applyMediaEvent("m");
        MediaLog.applyMediaEvent("m");
        // Index 2 is the second appended time, because m already started with 2L.
        long last = MediaLog.events.get("m").get(2);
        // Times 1 and 2 are far older than one day, so old disappears entirely and m keeps its two
        // fresh times.
        MediaLog.wipeOutdatedMediaEvents();
        MediaLog.DumpMediaLog();

        MediaLog.Initialize();
        assertEquals("", MediaLog.Triplets());
        MediaLog.LoadMediaLog();
        assertEquals("m:2:" + last, MediaLog.Triplets());
    }
}
