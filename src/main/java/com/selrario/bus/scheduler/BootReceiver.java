/*
 * Restores saved alarms after the device finishes booting by reading numbered hour and minute
 * pairs from the app's shared preferences and passing each pair to AlarmReceiver.
 */
package com.selrario.bus.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.selrario.bus.util.MenuUtil;
import com.selrario.bus.util.Utility;

public class BootReceiver extends BroadcastReceiver {

    SharedPreferences prefs;
    AlarmReceiver alarm = new AlarmReceiver();
    Context context;
    Utility util;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        util = new Utility();
        // Other broadcasts delivered to this receiver are ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            recreateAllams();
        }
    }

    public void recreateAllams(){
        // Slots are scanned from 0 to 19, and the scan stops at the first slot that lacks an hour
        // or a minute, so a slot after a gap is never restored. Stored "7" and "30" in slot 0
        // become setAlarm(context, 7, 30, 0).
        for(int i=0;i<20;i++){
            final String sHour = readPreference("hour"+i);
            final String sMinute = readPreference("minute"+i);

            Log.d("recreateAllams", i +" "+ sHour  + " " +sMinute);
            if (util.isNotNullOrEmpty(sHour) && util.isNotNullOrEmpty(sMinute)) {
                alarm.setAlarm(context,Integer.parseInt(sHour),Integer.parseInt(sMinute),i);
            }else
                break;


        }
    }

    public String readPreference(String label){
        prefs = context.getSharedPreferences(MenuUtil.PREFS, Context.MODE_PRIVATE);
        // A missing key yields an empty string, which the loop treats as the end of the saved
        // list.
        return prefs.getString(label, "");
    }
}
