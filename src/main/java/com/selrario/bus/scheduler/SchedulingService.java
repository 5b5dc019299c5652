/*
 * Posts the reminder notification when an alarm fires. onHandleIntent runs on the IntentService
 * worker thread, builds a notification that opens Profile when tapped, adds sound and vibration,
 * posts it, and then releases the wake lock held for the triggering intent.
 */
package com.selrario.bus.scheduler;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.selrario.bus.R;
import com.selrario.bus.app.Profile;

public class SchedulingService  extends IntentService {
    public SchedulingService() {
        super("SchedulingService");
    }
    // A reference to the NotificationManager object.
    private NotificationManager mNotificationManager;

    @Override
    protected void onHandleIntent(Intent intent) {
        mNotificationManager = (NotificationManager)
        this.getSystemService(Context.NOTIFICATION_SERVICE);

        String contentText = "Iniciar Recorrido";

        Intent notificationIntent = null;
        if(!contentText.equalsIgnoreCase("")) {
            notificationIntent = new Intent(this, Profile.class);
        }
        // Uses request code 0 with no flags, so a later call with an equivalent intent gets back
        // the existing matching PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle("Bus Escolar")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(contentText))
                        .setContentText(contentText)
                        .setAutoCancel(true);


        // The alarm sound comes first, then the notification sound, then the ringtone, and each is
        // tried only when the previous default is null.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (defaultSoundUri == null) {
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (defaultSoundUri == null) {
                defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        // Vibration timings are in milliseconds: start at once, buzz 200, pause 100, buzz 300.
        long[] pattern = {0, 200, 100, 300};
        mBuilder.setVibrate(pattern);
        mBuilder.setSound(defaultSoundUri);
        mBuilder.setContentIntent(contentIntent);
        // The fixed id 1 means a new alarm replaces a notification that is still shown instead of
        // stacking beside it.
        mNotificationManager.notify(1, mBuilder.build());
        // This call must follow notify, because it releases the wake lock kept since the alarm
        // broadcast and the device may sleep after it.
        AlarmReceiver.completeWakefulIntent(intent);
    }
}
