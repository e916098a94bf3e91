/*
 * Callback that receives the outcome of each ad play attempt in a zone.
 */
package me.melrero.sdk;

public interface FAANAdListener {
    public void onFAANAdAttempt(String zone_id, FAANAttemptStatus status);
}
