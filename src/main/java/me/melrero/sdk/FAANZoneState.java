/*
 * States reported to zone listeners: media ready, playback started, player closed.
 */
package me.melrero.sdk;

public enum FAANZoneState {
    READY,
    PLAYING,
    STOPPED
}
