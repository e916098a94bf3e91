/*
 * One file of a media, with its uri, expected size and state.
 */
package me.melrero.sdk.data;

public class Asset {
    public static final int READY = 1;

    public String uri;
    public Long size;
    public int state;
}
