package com.selrario.bus.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.selrario.bus.R;
import com.selrario.bus.app.Config;
import com.selrario.bus.app.Notification;
import com.selrario.bus.app.Profile;
import com.selrario.bus.app.Track;

/** Base activity: the stored values, small helpers and the options menu that opens each screen. */
public class MenuUtil extends AppCompatActivity {

    /** The preferences file that BootReceiver reads too. */
    public static final String PREFS = "PREFS";

    /** The stored value, or null when the label was never written. */
    public String readPreference(String label) {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(label, null);
    }

    public void writePreference(String label, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(label, value);
        editor.apply();
    }

    public boolean isNotNullOrEmpty(String value) {
        return Utility.isNotNullOrEmpty(value);
    }

    /** The number with at least two digits, e.g. 5 gives "05". */
    public String numberToString(int number) {
        return (number < 10 ? "0" : "") + number;
    }

    /** Shows the message with a button that opens the given settings screen. */
    public void showSettingsAlert(final Context context, final Intent intent, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("Configurar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    public void toastDebug(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        switch (item.getItemId()) {
            case R.id.menu_profile: screen = Profile.class; break;
            case R.id.menu_track: screen = Track.class; break;
            case R.id.menu_configuration: screen = Config.class; break;
            case R.id.menu_notification: screen = Notification.class; break;
            default: return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }
}
