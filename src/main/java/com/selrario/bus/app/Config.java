/*
 * Lets the user view and change the stored frequency value. On creation the saved "frecuency"
 * preference fills the text field, and the save action writes the field back and then opens the
 * tracking screen.
 */
package com.selrario.bus.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selrario.bus.R;
import com.selrario.bus.util.MenuUtil;

/**
 * In this activity we request the frecuency and populate the value.
 */
public class Config extends MenuUtil {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration);
        // A missing or empty stored value leaves the field as the layout defines it.
        String frecuencyVal = readPreference("frecuency");
        if(isNotNullOrEmpty(frecuencyVal)){
            EditText frecuency = findViewById(R.id.frecuency);
            frecuency.setText(frecuencyVal);
        }
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle(getString(R.string.configuration));
        setSupportActionBar(myToolbar);
    }

    public void saveConfigData(View view){
        // The text is stored as typed, with no number check, so an empty field saves an empty
        // value.
        writePreference("frecuency", ((EditText)findViewById(R.id.frecuency)).getText().toString());
        Toast.makeText(this, getString(R.string.updated_values),
                Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, Track.class);
        startActivity(intent);
    }
}
