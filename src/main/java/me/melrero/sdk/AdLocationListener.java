/*
 * Receives location fixes, keeps the latest one as text coordinates, reverse-geocodes the first
 * address into city and country, and pushes all four values into Targeting.
 */
package me.melrero.sdk;

import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;

import me.melrero.sdk.util.Targeting;

class AdLocationListener implements LocationListener {

    /**
     * Last fix received. FAANCore checks it for null to decide whether to seed it from the last
     * known location.
     */
    public Location location = null;
    public String latitude = null;
    public String longitude = null;
    public String city = null;
    public String country = null;

    @Override
    public void onLocationChanged(Location loc) {
        if (loc == null) return;
        location = loc;
        latitude = String.valueOf(loc.getLatitude());
        longitude = String.valueOf(loc.getLongitude());

        List<Address> addresses = null;

        // Needs FAANCore.geocoder to be set first. A failed lookup leaves city and country at
        // their earlier values, which are still sent below.
        try { addresses = FAANCore.geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1); }
        catch (IOException e) {  }

        if (addresses != null && !addresses.isEmpty()) {
            city = addresses.get(0).getLocality();
            country = addresses.get(0).getCountryName();
        }

        // Only non-null values are set, so a missing locality leaves any earlier city in
        // Targeting.
        if (city != null)       Targeting.Set("city", city);
        if (country != null)    Targeting.Set("country", country);
        if (latitude != null)   Targeting.Set("latitude", latitude);
        if (longitude != null)  Targeting.Set("longitude", longitude);

    }
    @Override
    public void onProviderDisabled(String provider) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
