/*
 * Public entry point whose methods all forward unchanged to FAANCore. Apps call configure first,
 * then use play, the listener registration methods and extra targeting through this class.
 */
package me.melrero.sdk;

import android.app.Activity;

public class FAAN {

    /**
     * Must run before the listener methods, because the lists they use are created here.
     */
    public static void configure(Activity activity, String app_id, String... zone_ids) {
        FAANCore.configure(activity, app_id, zone_ids);
    }

    public static boolean play(String zone_id) {
        return FAANCore.play(zone_id);
    }

    /**
     * Returns false with NO_FILL when the zone's media is not downloaded yet. Otherwise the
     * listener hears the final status later from the player.
     */
    public static boolean play(String zone_id, FAANAdListener al) {
        return FAANCore.play(zone_id, al);
    }



    public static void addZoneListener(FAANZoneListener listener) {
        FAANCore.addZoneListener(listener);
    }

    public static void removeZoneListener(FAANZoneListener listener) {
        FAANCore.removeZoneListener(listener);
    }



    public static void addV4VCListener(FAANV4VCListener listener) {
        FAANCore.addV4VCListener(listener);
    }

    public static void removeV4VCListener(FAANV4VCListener listener) {
        FAANCore.removeV4VCListener(listener);
    }



    public static void addAdListener(FAANAdListener listener) {
        FAANCore.addAdListener(listener);
    }

    public static void removeAdListener(FAANAdListener listener) {
        FAANCore.removeAdListener(listener);
    }



    public static void AddExtraTargeting(String k, String v) {
        FAANCore.AddExtraTargeting(k,v);
    }

}
