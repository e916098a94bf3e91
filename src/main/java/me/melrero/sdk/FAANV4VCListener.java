/*
 * Callback that receives the reward amount after a zone's ad finishes.
 */
package me.melrero.sdk;

public interface FAANV4VCListener {
    void onFAANV4VCReward(Integer amount);
}
