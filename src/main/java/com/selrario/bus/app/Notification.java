/*
 * Lets the user schedule alarms by hour and minute and cancel the most recent one. Each alarm is
 * kept as a pair of preferences "hourN" and "minuteN" in consecutive slots starting at 0.
 * alarmNumber holds the index of the last filled slot, or -1 when there is none. fillList both
 * redraws the list and resyncs alarmNumber from storage, so saveAlarm and cancelAlarm call it
 * after changing slots. Scheduling and cancelling go through AlarmReceiver, which is given the
 * slot index as the alarm number.
 */
package com.selrario.bus.app;

import android.app.PendingIntent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrario.bus.R;
import com.selrario.bus.scheduler.AlarmReceiver;
import com.selrario.bus.util.MenuUtil;

/** Manage notifications.
 */
public class Notification extends MenuUtil {

    private PendingIntent pendingIntent;
    TextView mainText=null;
    /**
     * -1 means no slot is filled; saveAlarm increments before writing, so the first alarm lands in
     * slot 0.
     */
    int alarmNumber = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification);
        mainText=findViewById(R.id.mainText);
        fillList();
        android.support.v7.widget.Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle(getString(R.string.notification));
        setSupportActionBar(myToolbar);
    }

    /** Save notification Alarm, and schedule it .*/
    public void saveAlarm(View view){
        // Non-numeric hour or minute text makes parseInt throw, and the user gets the same
        // message as for an hour or minute out of range.
        try{
            EditText hourText = findViewById(R.id.hour);
            EditText minuteText = findViewById(R.id.minute);
            // An empty hour or minute field silently does nothing.
            if (isNotNullOrEmpty(hourText.getText().toString()) &&
                    isNotNullOrEmpty(minuteText.getText().toString())) {

                int hour = Integer.parseInt(hourText.getText().toString());
                int minute = Integer.parseInt(minuteText.getText().toString());
                if(hour>=0 && hour<24 && minute>=0 && minute<60){
                    // Example: with alarms in slots 0 and 1, alarmNumber is 1, so the new alarm
                    // takes slot 2 and is scheduled with number 2.
                    alarmNumber++;
                    writePreference("hour"+alarmNumber, ""+hour);
                    writePreference("minute"+alarmNumber, ""+minute);

                    fillList();
                    createNotification(hour, minute);
                }else{
                    Toast.makeText(this, "hora o minuto incorrecto", Toast.LENGTH_LONG).show();
                }
            }
        }catch (NumberFormatException ex){
            Toast.makeText(this, "hora o minuto incorrecto", Toast.LENGTH_LONG).show();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /** Create alarm base on hour and minutes.*/
    public void createNotification(int hour, int minute){
        AlarmReceiver alarm = new AlarmReceiver();
        alarm.setAlarm(this,hour, minute, alarmNumber);
        Toast.makeText(this, "Alarma creada", Toast.LENGTH_LONG).show();
    }

    /** Cancel the last alarm.*/
    public void cancelAlarm(View view){
        AlarmReceiver alarm = new AlarmReceiver();
        alarm.cancelAlarm(this, alarmNumber);
        writePreference("hour"+alarmNumber, "");
        writePreference("minute"+alarmNumber, "");
        // Clearing slot 0 leaves no filled slot for fillList to find, so -1 must be set here. For
        // higher slots fillList sets alarmNumber to the slot before; for example, cancelling slot
        // 2 of slots 0 to 2 leaves 1.
        if(alarmNumber==0){
            alarmNumber=-1;
        }
        fillList();
        Toast.makeText(this, "Alarma Cancelada!",  Toast.LENGTH_LONG).show();
    }

    /** Delete all locals alarms.*/
    public void deleteAllAlarmLocal(){
        int i=0;
        // Slots are read in order up to 20, and the scan stops at the first empty pair because
        // slots are filled consecutively.
        for (i = 0; i < 20; i++) {
            String hour = readPreference("hour"+i);
            String minute = readPreference("minute"+i);
            if (isNotNullOrEmpty(hour) && isNotNullOrEmpty(minute)) {
                writePreference("hour"+i, "");
                writePreference("minute"+i, "");
            }else{
                break;
            }
        }
    }

    /** Fill list of current alarms.*/
    public void fillList(){
        mainText.setText("");
        for (int i = 0; i < 20; i++) {
            String hour = readPreference("hour"+i);
            String minuteString = readPreference("minute"+i);
            if (isNotNullOrEmpty(hour) && isNotNullOrEmpty(minuteString)) {
                int minute = Integer.parseInt(minuteString);
                String message = (i+1) + ") Alarma: "+hour+":"+numberToString(minute);
                mainText.append("\n\r"+message);
                // Ends as the index of the last consecutive filled slot; if slot 0 is empty, it
                // keeps its previous value.
                alarmNumber = i;
            }else{
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items or calling the superclass, so this screen adds no menu
        // entries of its own.
        return true;
    }


}
