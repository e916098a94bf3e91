/*
 * Builds request URIs: call appends a method name to the API base, q collects key/value pairs in
 * order, and uri joins them into a UTF-8 form-encoded query.
 */
package me.melrero.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XAPI implements Cloneable {

    String base;
    List<String[]> pairs = new ArrayList<>();

    public XAPI(String base) {
        this.base = base;
    }

    public static XAPI call(String method) {
        return new XAPI("https://api.adplayer.example/" + method);
    }

    public XAPI q(String key, String... values) {
        // Each value becomes its own pair, so q("zone", "z1", "z2") gives zone=z1&zone=z2.
        for (String v : values) pairs.add(new String[] { key, v });
        return this;
    }

    public XAPI q(Map<String,String> m) {
        // A null map leaves the builder unchanged.
        if (m == null) return this;
        for (Map.Entry<String,String> e : m.entrySet()) q(e.getKey(), e.getValue());
        return this;
    }

    @Override
    public XAPI clone() {
        XAPI x = new XAPI(base);
        // The copy gets its own list, so pairs added later to either builder stay apart.
        x.pairs.addAll(pairs);
        return x;
    }

    public String uri() {
        StringBuilder sb = new StringBuilder(base);
        try {
            for (int i = 0; i < pairs.size(); i++) {
                // The first pair gets ?, the rest &; with no pairs the base comes back unchanged.
                sb.append(i == 0 ? '?' : '&')
                  .append(URLEncoder.encode(pairs.get(i)[0], "UTF-8")).append('=')
                  .append(URLEncoder.encode(pairs.get(i)[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
        return sb.toString();
    }
}
