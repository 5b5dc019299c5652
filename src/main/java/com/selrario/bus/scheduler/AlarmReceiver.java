/*
 * Keeps one daily wake-up alarm per slot number and, when one fires, starts SchedulingService
 * under a wake lock. setAlarm and cancelAlarm both build the slot's PendingIntent through
 * alarmIntent, so a cancel matches the alarm set earlier with the same slot.
 */
package com.selrario.bus.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

/** Daily start-of-route alarms, one per slot; a fired alarm starts SchedulingService. */
public class AlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, SchedulingService.class));
    }

    /** Schedules the slot's alarm every day at hour:minute, from the next such time on. */
    public void setAlarm(Context context, int hour, int minute, int slot) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time that has already passed today, or is exactly now, moves to tomorrow: set at 09:00
        // for 7:05, the first trigger is 7:05 the next day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        alarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent(context, slot));
    }

    public void cancelAlarm(Context context, int slot) {
        alarmManager(context).cancel(alarmIntent(context, slot));
    }

    private AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent alarmIntent(Context context, int slot) {
        // The slot is the request code, so each slot gets its own PendingIntent and the same slot
        // always yields a matching one.
        return PendingIntent.getBroadcast(context, slot, new Intent(context, AlarmReceiver.class), 0);
    }
}
