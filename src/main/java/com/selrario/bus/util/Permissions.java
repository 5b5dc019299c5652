/*
 * Activity base layered on MenuUtil that asks for coarse location permission whenever it starts
 * and checks GPS each time it resumes. onStart requests the permission when it is missing, and the
 * system answers through onRequestPermissionsResult. onResume calls settingsEnabled, which passes
 * a location-settings intent and a message to showSettingsAlert while GPS is off.
 */
package com.selrario.bus.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class Permissions extends MenuUtil{
    @Override
    public void onStart() {
        super.onStart();

        Log.d("Permisions","start");
        int locationPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission
                .ACCESS_COARSE_LOCATION);
        if ( locationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The request uses code 0, and the result callback below does not read the code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},0);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        Log.d("Permisions","onRequestPermissionsResult");
        // Only the first result is read. An empty array, as when the request is interrupted,
        // counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("INFO", "granted");
        } else {
            Log.d("INFO", "denied");
        }
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the check runs on every resume, returning from settings with GPS still off
        // triggers the alert again.
        settingsEnabled();
    }

    /**
     * Returns false only when the GPS provider is off. An exception while querying leaves the
     * result true and shows no alert.
     */
    public boolean settingsEnabled(){
        boolean enabled = true;
        try {
            LocationManager locationManager = (LocationManager)getBaseContext()
                    .getSystemService(Context.LOCATION_SERVICE);

            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!isGPSEnabled ) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                String msg = "GPS no está activado";
                enabled = false;
                showSettingsAlert(this,intent,msg);
            }
        } catch (Exception e) {
        }


        return enabled;
    }


}
