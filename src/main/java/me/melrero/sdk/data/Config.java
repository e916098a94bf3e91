/*
 * Parsed config: a string data map, the media list and the zone list.
 */
package me.melrero.sdk.data;

import java.util.List;
import java.util.Map;

public class Config {
    public Map<String,String> data;
    public List<Media> medias;
    public List<Zone> zones;
}
