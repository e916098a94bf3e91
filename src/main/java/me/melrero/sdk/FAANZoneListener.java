/*
 * Callback told when a zone becomes ready, starts playing or stops.
 */
package me.melrero.sdk;

public interface FAANZoneListener {
    public void onFAANZoneStateChange( FAANZoneState zone_state, String zone_id);
}
