package com.selrario.bus.gps;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.selrario.bus.util.MenuUtil;
import com.selrario.bus.util.Utility;

/** Asks the GPS for fixes at the frequency stored by Config; subclasses handle each fix. */
public abstract class LocationGPS extends ContextWrapper implements LocationListener {

    /** Seconds between updates when Config has stored no frequency. */
    static final long DEFAULT_FRECUENCY = 10;

    public LocationGPS(Context context) {
        super(context);
    }

    /** Requests GPS updates every "frecuency" seconds. */
    public void getLocation() {
        String frecuency = getSharedPreferences(MenuUtil.PREFS, Context.MODE_PRIVATE)
                .getString("frecuency", null);
        long seconds = Utility.isNotNullOrEmpty(frecuency) ? Long.parseLong(frecuency.trim())
                : DEFAULT_FRECUENCY;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, seconds * 1000, 0, this);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }
}
