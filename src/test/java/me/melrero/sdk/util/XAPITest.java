/*
 * Checks XAPI's query encoding and that a clone is independent of its original.
 */
package me.melrero.sdk.util;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class XAPITest {

    @Test
    public void encodesRepeatedValuesAndMaps() {
        Map<String,String> m = new LinkedHashMap<>();
        m.put("x_a b", "c&d=é");
        XAPI x = new XAPI("https://h/q").q("zone", "z1", "z2").q(m).q((Map<String,String>) null);
        // A space becomes +, & becomes %26, = becomes %3D, é becomes its UTF-8 bytes %C3%A9, and a
        // null map adds nothing.
        assertEquals("https://h/q?zone=z1&zone=z2&x_a+b=c%26d%3D%C3%A9", x.uri());
        assertEquals("https://h/q", new XAPI("https://h/q").uri());
    }

    @Test
    public void cloneKeepsItsPairsOffTheOriginal() {
        XAPI x = XAPI.call("q").q("app", "a");
        // The clone keeps app=a and adds mlog, while the original, checked next, still holds only
        // app.
        assertEquals("https://api.adplayer.example/q?app=a&mlog=1", x.clone().q("mlog", "1").uri());
        assertEquals("https://api.adplayer.example/q?app=a", x.uri());
    }
}
