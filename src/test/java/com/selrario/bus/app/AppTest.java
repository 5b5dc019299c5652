/*
 * Drives the app's screens through Robolectric as a user would, typing into fields, clicking
 * buttons by their label and picking menu items. It then checks the outcome through shadows:
 * started activities and services, toasts, dialogs, GPS requests, scheduled alarms and posted
 * notifications. BackendTest reuses the static helpers. Before each test GPS is enabled and
 * Track's static fields are cleared, and a test that needs GPS off turns it off before building
 * its screen.
 */
package com.selrario.bus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selrario.bus.R;
import com.selrario.bus.scheduler.SchedulingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Taken from the same application the activities run in, so the shadows see the requests and
     * alarms that the app's own code registers.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void resetTracking() {
        // Static fields outlive each activity, so they are cleared here to keep one test's Track
        // state out of the next.
        Track.locGps = null;
        Track.information = null;
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Clicks the button that shows the text, as a person would. */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Finds the views whose visible text matches. get(0) throws when nothing matches, which
        // fails the test, and with several matches only the first is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started activities in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static void simulateLocation(LocationManager manager, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(manager).simulateLocation(location);
        // The fix is queued on the main looper, and idling it delivers the location to the
        // listeners before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensProfileThatAsksForLocationAndForGps() {
        // Turned off before the screen is built so that Profile finds GPS disabled and shows its
        // alert.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Profile.class.getName(), launch.getComponent().getClassName());

        Profile profile = Robolectric.buildActivity(Profile.class, launch).setup().get();
        assertEquals("Perfil", ((Toolbar) profile.findViewById(R.id.my_toolbar)).getTitle());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("GPS no está activado",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Drops the starts queued during setup so the next started activity is the one from the
        // dialog button.
        shadowOf(profile).clearNextStartedActivities();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(profile).getNextStartedActivity().getAction());
    }

    @Test
    public void trackWithoutBusIdSendsTheDriverToProfile() {
        Track track = Robolectric.buildActivity(Track.class).setup().get();
        // No busId has been stored in this test, so the first fix ends in the error toast and a
        // start of Profile.
        simulateLocation(locationManager, 4.6097, -74.0817);
        assertEquals("Error obteniendo el identificador del bus", ShadowToast.getTextOfLatestToast());
        assertEquals(Profile.class.getName(), started(track));
    }

    @Test
    public void recreatedTrackLogsTheNextFixOnItsOwnScreen() {
        ActivityController<Track> controller = Robolectric.buildActivity(Track.class).setup();
        // recreate destroys the activity and builds a new one, so the fix must be logged in the
        // new instance's info view.
        controller.recreate();
        simulateLocation(locationManager, 4.6097, -74.0817);
        String log = ((TextView) controller.get().findViewById(R.id.info)).getText().toString();
        assertTrue(log, log.startsWith("Nuevo Registro: "));
    }

    @Test
    public void savedFrequencyIsShownAgainAndSetsTheGpsInterval() {
        Config config = Robolectric.buildActivity(Config.class).setup().get();
        type(config, R.id.frecuency, "30");
        click(config, "Guardar");
        assertEquals("Valores actualizados", ShadowToast.getTextOfLatestToast());
        assertEquals(Track.class.getName(), started(config));

        Config again = Robolectric.buildActivity(Config.class).setup().get();
        assertEquals("30", ((EditText) again.findViewById(R.id.frecuency)).getText().toString());
        Robolectric.buildActivity(Track.class).setup();
        // LocationGPS.getLocation multiplies the stored seconds by 1000, so 30 gives an interval
        // of 30000 ms.
        assertEquals(30000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER)
                .get(0).getIntervalMillis());
    }

    @Test
    public void alarmsAreCheckedListedScheduledAndTheLastIsCancelled() {
        Notification screen = Robolectric.buildActivity(Notification.class).setup().get();
        TextView list = screen.findViewById(R.id.mainText);
        // Hour 24 is out of range, so nothing is added and the error toast shows.
        type(screen, R.id.hour, "24");
        type(screen, R.id.minute, "0");
        click(screen, "Agregar alarma");
        assertEquals("hora o minuto incorrecto", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.hour, "7");
        type(screen, R.id.minute, "5");
        click(screen, "Agregar alarma");
        type(screen, R.id.hour, "18");
        type(screen, R.id.minute, "30");
        click(screen, "Agregar alarma");
        // Each entry starts with a newline, a carriage return and a running number, and minute 5
        // is shown as 05.
        assertEquals("\n\r1) Alarma: 7:05\n\r2) Alarma: 18:30", list.getText().toString());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        Calendar first = Calendar.getInstance();
        // setAlarm zeroes seconds and milliseconds and may move the day forward, so only the hour
        // and minute are compared.
        first.setTimeInMillis(alarms.get(0).getTriggerAtMs());
        assertEquals(7, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, first.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());

        // Only the most recently added alarm is removed, both from the list and from the
        // AlarmManager.
        click(screen, "Cancelar última alarma");
        assertEquals("\n\r1) Alarma: 7:05", list.getText().toString());
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        screen.deleteAllAlarmLocal();
        // After deleting, the stored hour reads as an empty string, not null.
        assertEquals("", screen.readPreference("hour0"));
    }

    @Test
    public void firedAlarmPostsTheStartOfRouteNotificationThatOpensProfile() {
        Notification screen = Robolectric.buildActivity(Notification.class).setup().get();
        type(screen, R.id.hour, "6");
        type(screen, R.id.minute, "45");
        click(screen, "Agregar alarma");
        // Firing delivers the broadcast to AlarmReceiver, which starts SchedulingService, and
        // idling the looper runs that delivery.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SchedulingService.class.getName(), service.getComponent().getClassName());

        // handleIntent runs the service's work on this thread, so the notification is posted
        // before the next line.
        Robolectric.buildIntentService(SchedulingService.class, service).handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bus Escolar", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Iniciar Recorrido", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(Profile.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootSchedulesEveryStoredAlarmAgain() {
        // commit writes synchronously, so the stored hourN/minuteN pairs exist before the boot
        // broadcast is sent.
        app.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putString("hour0", "7")
                .putString("minute0", "5").putString("hour1", "18").putString("minute1", "30").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void optionsMenuOpensEachScreen() {
        Config config = Robolectric.buildActivity(Config.class).setup().get();
        int[] items = {R.id.menu_profile, R.id.menu_track, R.id.menu_configuration, R.id.menu_notification};
        Class<?>[] screens = {Profile.class, Track.class, Config.class, Notification.class};
        // Each pass clicks one item and consumes one started intent, so the items and the screens
        // must stay in the same order.
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(config).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), started(config));
        }
    }
}
