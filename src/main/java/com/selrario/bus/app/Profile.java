/*
 * Collects the bus profile (name, route, unit number and school code), registers it with the REST
 * service and then opens the tracking screen. onCreate fills the fields from preferences. When
 * every field was saved and settingsEnabled() allows it, onCreate resubmits automatically; the
 * save button forces submission through the same saveInfoToRest path. The service's reply is
 * stored as "busId", which later requests send as the bus's id, and the success callback is what
 * performs the redirect.
 */
package com.selrario.bus.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selrario.bus.R;
import com.selrario.bus.rest.RestUtil;
import com.selrario.bus.util.Permissions;

import org.json.JSONObject;

/**
 * Activity to edit and register the bus profile.
 */
public class Profile extends Permissions {

    Context context;
    public static final String MESSAGE = "com.tracking.gps.MESSAGE";
    /**
     * Static, so it survives across instances: onCreate only ever sets it false, and only saveInfo
     * sets it back to true.
     */
    public static boolean continueToTrackActivity = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        Log.d("Profile","started");
        setContentView(R.layout.activity_profile);
        String nameVal = readPreference("name");
        String routeVal = readPreference("route");
        String numberVal = readPreference("number");
        String codColVal = readPreference("codigoColegio");

        if(isNotNullOrEmpty(nameVal)){
            EditText name = findViewById(R.id.name);
            name.setText(nameVal);
        }else{
            continueToTrackActivity = false;
        }
        if(isNotNullOrEmpty(routeVal)){
            EditText route = findViewById(R.id.route);
            route.setText(routeVal);
        }else{
            continueToTrackActivity = false;
        }
        if(isNotNullOrEmpty(numberVal)){
            EditText number = findViewById(R.id.number);
            number.setText(numberVal);
        }else{
            continueToTrackActivity = false;
        }
        if(isNotNullOrEmpty(codColVal)){
            EditText codCol = findViewById(R.id.codCol);
            codCol.setText(codColVal);
        }else{
            continueToTrackActivity = false;
        }
        android.support.v7.widget.Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle(getString(R.string.profile));
        setSupportActionBar(myToolbar);
        // Auto-submission happens only when all four preferences were present, since any empty one
        // has already cleared the flag above.
        if(settingsEnabled() && continueToTrackActivity){
            saveInfoToRest();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /** Save information on sharedpreferences and redirect to Track activity.
     * This action validate all required fields.
     */
    public void saveInfo(View view){
        Profile.continueToTrackActivity = true;
        saveInfoToRest();
    }

    /**Send all the data about profile to rest and receive the id Number.*/
    public void saveInfoToRest(){
        EditText name = findViewById(R.id.name);
        EditText route = findViewById(R.id.route);
        EditText number = findViewById(R.id.number);
        EditText codCol = findViewById(R.id.codCol);
        String numberString = number.getText().toString().trim();
        String codeString = codCol.getText().toString().trim();
        try {
            // Only the unit number and school code are required; name and route may be empty and
            // are still sent.
            if(!numberString.equals("") && !codeString.equals("")) {
                JSONObject obj = new JSONObject();
                String idBusVal = readPreference("busId");
                // With a saved busId the request carries it as "id"; without one it is sent with
                // no id, and the value returned on success becomes the busId.
                if(isNotNullOrEmpty(idBusVal)){
                    obj.put("id",idBusVal);
                }
                obj.put("nombre", name.getText());
                obj.put("ruta", route.getText());
                obj.put("numeroUnidad", number.getText());
                obj.put("identificadorGrupo", codCol.getText());
                RestUtil rest = new RestUtil(){
                    @Override
                    public void onSuccessDo(Object obj){
                        // Runs when the POST succeeds: the response object is stored as the bus id
                        // and Track is opened. The redirect therefore depends on the server reply,
                        // not on continueToTrackActivity.
                        Profile.this.writePreference("busId", (String)obj);
                        Profile.this.redirect();
                    }
                };
                rest.invokeWSPost(obj, "com.bus.escolar.bus/createBus");
                // These preference writes run once the request call returns, independent of
                // whether the success callback ever runs.
                writePreference("name", name.getText().toString());
                writePreference("route", route.getText().toString());
                writePreference("number", number.getText().toString());
                writePreference("codigoColegio", codCol.getText().toString());
            }else{
                Toast.makeText(this,"Por favor ingrese los campos N\u00famero de Unidad y C\u00f3digo de colegio",
                        Toast.LENGTH_SHORT ).show();
            }
        }catch (Exception e){
            // Any failure, including a JSON error, is only logged, and the user sees no message.
            Log.d("ERROR", e.toString());
        }
    }

    /**Redirect to Track.class Activity.*/
    public void redirect(){
        Intent intent = new Intent(this, Track.class);
        startActivity(intent);
    }
}
