/*
 * An ad media with its id, uri, assets keyed by name, and a load state that starts at UNKNOWN.
 */
package me.melrero.sdk.data;

import java.util.Map;

public class Media {
    public static final int UNKNOWN = 0;
    public static final int LOADING = 1;
    public static final int READY = 2;

    public String id;
    public String uri;
    public Map<String,Asset> assets;
    public int state = UNKNOWN;
}
