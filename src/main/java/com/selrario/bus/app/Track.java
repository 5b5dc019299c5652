/*
 * Runs the bus tracking screen. It starts one process-wide location listener, posts each
 * significant position change to the REST service with the stored busId, and shows a rolling log
 * of the last 20 events, newest first. The log list, the listener and the current instance are
 * static, so they outlive a single activity instance, and a recreated screen redraws the old log.
 * A floating button opens a dialog where the driver picks a subject and a time; both must be
 * chosen before the combined text is sent as a notification request for this bus and school.
 */
package com.selrario.bus.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selrario.bus.R;
import com.selrario.bus.gps.LocationGPS;
import com.selrario.bus.rest.RestUtil;
import com.selrario.bus.util.Permissions;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

/** Track location from bus.*/
public class Track extends Permissions implements AdapterView.OnItemSelectedListener {
    TextView lblLocation;
    /**
     * Static event log shared by all instances. It is created on the first onCreate and capped at
     * 20 entries by updateLabelinfo.
     */
    static ArrayList<String> information = null;
    /**
     * Set to the newest created instance, and cleared in onDestroy only if it still points to that
     * instance.
     */
    static Track instance;
    /**
     * This is static, so only one tracker exists per process. Its callbacks use Track.this and
     * previousLat/previousLong of the activity that created it, so its onDestroy stops it and the
     * next instance starts its own.
     */
    public static LocationGPS locGps = null;

    /**
     * Last saved position. Starting at 0 means the first fix is saved unless both its latitude and
     * longitude are within 0.0004 of zero.
     */
    double previousLat=0;
    double previousLong=0;

    Spinner subjectSpiner;
    Spinner timeSpiner;

    View dialogView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main_track_activity);
        lblLocation = findViewById(R.id.info);
        android.support.v7.widget.Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle(getString(R.string.track));
        setSupportActionBar(myToolbar);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPushNotification();
            }
        });
        // A tracker left by an earlier, still-living instance is kept, so its callbacks keep
        // belonging to that instance.
        if (Track.locGps == null) {
            startTracking(this);
        }
        // An existing log means an earlier instance already ran, so the log is drawn right away.
        if(information == null){
            information = new ArrayList<String>();
        }else{
            printLabelInfo();
        }
    }

    /**Create service to fetch location and store it on rest.*/
    private void startTracking(Context context) {
        try {
            Track.locGps = new LocationGPS(context){

                @Override
                public void onLocationChanged(Location location) {
                    Log.d("onLocationChanged","new");
                    try {
                        Date date = new Date();
                        // Hours are not padded, while minutes and seconds go through
                        // numberToString.
                        String time = date.getHours() + ":" + Track.this.numberToString(date.getMinutes()) + ":" +
                                Track.this.numberToString(date.getSeconds());
                        Log.d("LOCA CHA",location.getLatitude()+"  "+location.getLongitude());
                        Track.this.toastDebug("onLocationChanged");
                        //Only a move above 0.0004 degrees is saved.
                        if(Math.abs(Math.abs(previousLat)-Math.abs(location.getLatitude()))>0.0004 ||
                                Math.abs(Math.abs(previousLong)-Math.abs(location.getLongitude()))>0.0004) {
                            // Example: a previous latitude of 19.4326 and a new one of 19.4331
                            // differ by 0.0005, so the point is saved and becomes the new
                            // reference. A move of 0.0003 on both axes only logs "Sin cambio".
                            previousLat = location.getLatitude();
                            previousLong = location.getLongitude();
                            saveLocationInfo(location.getLatitude(), location.getLongitude());
                            updateLabelinfo("Nuevo Registro: " + time);
                        }else{
                            updateLabelinfo("Sin cambio: " + time);
                        }
                    } catch (Exception ex) {
                        // Here "this" is the tracker, not the activity, and the error is only
                        // shown and logged.
                        Toast.makeText(this,"Ubicacion cambio Er",Toast.LENGTH_SHORT).show();
                        Log.d("ERROR", ex.toString());
                    }
                }
            };
            // Begins location delivery; any exception here is only shown as a toast and logged.
            locGps.getLocation();
        } catch (Exception ex) {
            Toast.makeText(context,"startTracking Er",Toast.LENGTH_SHORT).show();
            Log.d("ERROR", ex.toString());
        }
    }

    public void stopServices(View view){

    }

    @Override
    public void onResume() {
        super.onResume();
        if (Track.locGps == null) {
            startTracking(this);
        }
        // Redraws the shared log, which may have grown while this screen was paused.
        printLabelInfo();
    }

    @Override
    public void onPause() {
        // Tracking is not stopped on pause; updates keep arriving until onDestroy removes them.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the activity the tracker was built with removes its updates and clears it, so
        // destroying an older instance does not stop a newer instance's tracker.
        if (Track.locGps != null && Track.locGps.getBaseContext() == this) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(Track.locGps);
            Track.locGps = null;
        }
        if (instance == this) {
            instance = null;
        }
    }

    /** Send location info and Bus ID to rest service.*/
    public void saveLocationInfo(double latitude, double longitude) {
        try {
            Log.d("MyService", "saveLocationInfo" + latitude + " " + longitude);
            JSONObject ubicacion = new JSONObject();
            JSONObject bus = new JSONObject();
            RestUtil rest = new RestUtil();
            String busId = readPreference("busId");
            // Only a null busId sends the user to Profile; an empty string still passes and is
            // posted.
            if(busId!=null) {
                bus.put("id", busId);
                ubicacion.put("latitud", latitude);
                ubicacion.put("longitud", longitude);
                // The location is sent with estado 1, and the bus is nested as objetoId with its
                // id.
                ubicacion.put("estado", 1);
                ubicacion.put("objetoId", bus);
                rest.invokeWSPost(ubicacion, "com.bus.escolar.ubicacion");
            }else{
                Toast.makeText(this,"Error obteniendo el identificador del bus", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, Profile.class);
                startActivity(intent);
            }
        }catch (Exception ex){
            Toast.makeText(this,"saveLocationInfo Er", Toast.LENGTH_SHORT).show();
            Log.d("ERROR", ex.toString());
        }
    }

    /** Show logs of the activity on the top of the screen.*/
    public void updateLabelinfo(String message){
        information.add(message);
        // Example: the 21st message makes the size 21, so the oldest entry is removed and the
        // newest 20 are kept.
        if(information.size()>20){
            information.remove(0);
        }
        printLabelInfo();
    }

    /** Print last 20 items in log of activity on the top of the screen.*/
    public void printLabelInfo(){
        if(lblLocation !=null) {
            lblLocation.setText("");
            // The copy is reversed so the newest entry prints first without reordering the shared
            // list.
            ArrayList<String> reverseInformation = new ArrayList<String>(information);
            Collections.reverse(reverseInformation);
            for(String inf:reverseInformation){
                lblLocation.append(inf+"\n\r");
            }
        }
    }

    /** Return current instance of track activity.*/
    public static Track getTrackInstance(){
        // May return null once the current instance has been destroyed.
        return instance;
    }

    /**Alert message to send notifications.*/
    public void sendPushNotification(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // The view must be inflated before spinnerInit, which looks the spinners up inside it.
        // spinnerInit must run before listeners are set on those fields.
        dialogView = inflater.inflate(R.layout.push_notifications, null);
        spinnerInit();
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle("Enviar mensaje a los usuarios del bus");
        subjectSpiner.setOnItemSelectedListener(this);
        timeSpiner.setOnItemSelectedListener(this);
        dialogBuilder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                validatePushMessage();
            }
        });
        dialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.create().show();
    }

    /**Validate message before sending notifications.*/
    private void validatePushMessage(){
        // ArrayAdapter item ids equal positions, so id 0 is the first array entry and counts as
        // nothing chosen.
        if(subjectSpiner.getSelectedItemId() != 0 && timeSpiner.getSelectedItemId() != 0){
            String message =  subjectSpiner.getSelectedItem().toString() +
                    " " + timeSpiner.getSelectedItem().toString();
            // Uses the saved unit number and school code, not the profile edit fields.
            callPushService(readPreference("number"),readPreference("codigoColegio"),message);
        }else{
            Toast.makeText(this,"Por favor selecciona mensaje y tiempo", Toast.LENGTH_SHORT).show();
        }
    }

    /**Init the combos elements of the message.*/
    public void spinnerInit(){
        subjectSpiner = dialogView.findViewById(R.id.subject);
        ArrayAdapter<CharSequence> subjectAdapter = ArrayAdapter.createFromResource(this,
                R.array.subject_array, android.R.layout.simple_spinner_item);
        subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subjectSpiner.setAdapter(subjectAdapter);

        timeSpiner = dialogView.findViewById(R.id.time);
        ArrayAdapter<CharSequence> timeAdapter = ArrayAdapter.createFromResource(this,
                R.array.time_array, android.R.layout.simple_spinner_item);
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpiner.setAdapter(timeAdapter);
    }

    public void onItemSelected(AdapterView<?> parent, View view,
                               int pos, long id) {
        Log.d("Position", "" + pos);
        // Selections are only logged; the choice is read later from the spinners in
        // validatePushMessage.
        Log.d("Id", "" + id);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * The bus number, school code and message text are joined into the URL path as they are, with
     * empty query parameters.
     */
    private void callPushService(String busNumber, String schoolCode, String notificationText) {
        RestUtil rest = new RestUtil(){
            @Override
            public void onSuccessDo(Object obj){
                // A successful reply is stored as busId, the same key that saveLocationInfo and
                // the profile request use.
                Track.this.writePreference("busId", (String)obj);
            }
        };
        RequestParams params = new RequestParams();
        rest.invokeWSGet(params,
                "com.bus.escolar.bus/notify/"+busNumber+"/"+schoolCode+"/"+notificationText);
    }

}
