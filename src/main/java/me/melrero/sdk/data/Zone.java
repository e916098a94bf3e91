/*
 * A zone with its id, its media, and a reward cost that defaults to 0.
 */
package me.melrero.sdk.data;

public class Zone {
    public String id;
    public String media;
    public Integer v4vcCost = 0;
}
