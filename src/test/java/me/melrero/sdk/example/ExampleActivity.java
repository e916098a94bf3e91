package me.melrero.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import me.melrero.sdk.FAAN;
import me.melrero.sdk.FAANAdListener;
import me.melrero.sdk.FAANAttemptStatus;
import me.melrero.sdk.FAANV4VCListener;
import me.melrero.sdk.FAANZoneListener;
import me.melrero.sdk.FAANZoneState;

// The example's app: it configures the SDK for a zone that the stand-in ad server fills and one that it
// does not, prints what the SDK tells it, and plays the filled zone once it is READY.
public class ExampleActivity extends Activity implements FAANZoneListener, FAANAdListener, FAANV4VCListener {

    static final String SERVED = "video";
    static final String NOT_SERVED = "banner";
    boolean played = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Targeting added before configure goes with the first config request.
        FAAN.AddExtraTargeting("level", "3");
        FAAN.configure(this, "example-app", SERVED, NOT_SERVED);
        FAAN.addZoneListener(this);
        FAAN.addAdListener(this);
        FAAN.addV4VCListener(this);
    }

    @Override
    public void onFAANZoneStateChange(FAANZoneState zone_state, String zone_id) {
        System.out.println("app: zone " + zone_id + " " + zone_state);
        // played keeps this to a single play even if READY arrives more than once.
        if (zone_state != FAANZoneState.READY || played) return;
        played = true;
        // banner is not served, so this play returns false and gives NO_FILL to this activity.
        FAAN.play(NOT_SERVED, this);
        // zone_id is the zone that just became READY, the served one.
        FAAN.play(zone_id);
    }

    @Override
    public void onFAANAdAttempt(String zone_id, FAANAttemptStatus status) {
        System.out.println("app: ad in zone " + zone_id + " " + status);
    }

    @Override
    public void onFAANV4VCReward(Integer amount) {
        System.out.println("app: reward " + amount);
    }
}
