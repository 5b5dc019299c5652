/*
 * Checks what the app sends to the REST backend by running BusBackend in-process and asserting on
 * its in-memory buses, positions and messages. A new server starts before each test and stops
 * after it, so every test begins with no data and with bus ids counting from 1. Answers are
 * handled on the main looper, so the tests use waitFor, which sleeps and idles the looper until a
 * condition holds. GPS and the coarse location permission are granted up front.
 */
package com.selrario.bus.app;

import static com.selrario.bus.app.AppTest.click;
import static com.selrario.bus.app.AppTest.simulateLocation;
import static com.selrario.bus.app.AppTest.started;
import static com.selrario.bus.app.AppTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrario.bus.R;
import com.selrario.bus.rest.RestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.BusBackend;

/** What reaches the backend, here the stand-in in stubs/ at the URL the build sets. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
    final LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);
    BusBackend backend;

    @Before
    public void start() throws Exception {
        // Listens on the port of bus.service.url, the address the app's requests go to. A port
        // still in use makes server creation throw, which fails the test.
        backend = new BusBackend(URI.create(System.getProperty("bus.service.url")).getPort());
        Track.locGps = null;
        Track.information = null;
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stop() {
        // Stopping frees the port for the next test's server.
        backend.stop();
    }

    /** Runs the main looper, where the answers arrive, until done or 10 s have passed. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before every sleep, so one that is already true returns at
        // once, and the final assert fails the test when time ran out.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Stores only the two fields that notify matches on, under the chosen id. It bypasses
     * createBus, so nextId is not advanced.
     */
    void addBus(String id, String number, String schoolCode) {
        Map<String, String> bus = new HashMap<>();
        bus.put("numeroUnidad", number);
        bus.put("identificadorGrupo", schoolCode);
        backend.buses.put(id, bus);
    }

    @Test
    public void profileRegistersTheBusAndSendsItAgainOnTheNextStart() throws Exception {
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        click(profile, "Guardar");
        assertEquals("Por favor ingrese los campos N\u00famero de Unidad y C\u00f3digo de colegio",
                ShadowToast.getTextOfLatestToast());
        type(profile, R.id.name, "Ana");
        type(profile, R.id.route, "Norte");
        type(profile, R.id.number, "12");
        type(profile, R.id.codCol, "COL-7");
        click(profile, "Guardar");
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        assertEquals(Track.class.getName(), started(profile));
        // The fresh server hands out id 1 to the first bus, and Profile keeps that id as busId.
        assertEquals("1", prefs.getString("busId", null));
        // createBus stores the fields in BUS_FIELDS order in a LinkedHashMap, which fixes this
        // string.
        assertEquals("{nombre=Ana, ruta=Norte, numeroUnidad=12, identificadorGrupo=COL-7}",
                backend.buses.get("1").toString());

        Profile again = Robolectric.buildActivity(Profile.class).setup().get();
        assertEquals("12", ((TextView) again.findViewById(R.id.number)).getText().toString());
        // The saved profile is sent again on start, and createBus updates the known id instead of
        // adding one, so the count stays 1.
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(Track.class.getName(), started(again));
        assertEquals(1, backend.buses.size());
    }

    @Test
    public void trackSendsEachMoveWithTheBusIdAndLogsNewestFirst() throws Exception {
        addBus("4", "12", "COL-7");
        // A frequency of 0 seconds asks for GPS updates with no minimum interval.
        prefs.edit().putString("busId", "4").putString("frecuency", "0").commit();
        Track track = Robolectric.buildActivity(Track.class).setup().get();
        simulateLocation(locationManager, 4.6097, -74.0817);
        waitFor(() -> backend.positions.size() == 1);
        // The entry joins bus id, latitude, longitude and estado, so this fix was sent with estado
        // 1.
        assertEquals("4 4.6097 -74.0817 1", backend.positions.get(0));

        simulateLocation(locationManager, 4.6100, -74.0819);
        String[] log = ((TextView) track.findViewById(R.id.info)).getText().toString().split("\n\r");
        // A nearby second fix is logged as no change and placed above the first entry.
        assertTrue(log[0], log[0].matches("Sin cambio: \\d{1,2}:\\d\\d:\\d\\d"));
        assertTrue(log[1], log[1].matches("Nuevo Registro: \\d{1,2}:\\d\\d:\\d\\d"));
        for (int i = 0; i < 25; i++) {
            track.updateLabelinfo("entry " + i);
        }
        log = ((TextView) track.findViewById(R.id.info)).getText().toString().split("\n\r");
        // After 25 more entries the log keeps only the newest 20, newest first.
        assertEquals(20, log.length);
        assertEquals("entry 24", log[0]);
        // The pause gives any second send time to arrive, and the count must still be 1.
        Thread.sleep(200);
        assertEquals(1, backend.positions.size());
    }

    @Test
    public void messageDialogSendsSubjectAndTimeToTheBusRiders() throws Exception {
        addBus("4", "12", "COL-7");
        prefs.edit().putString("number", "12").putString("codigoColegio", "COL-7").commit();
        Track track = Robolectric.buildActivity(Track.class).setup().get();
        track.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Por favor selecciona mensaje y tiempo", ShadowToast.getTextOfLatestToast());

        track.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.subject)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.time)).setSelection(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // notify answers with the matching bus's id and the app stores it as busId, so its arrival
        // marks the request done.
        waitFor(() -> "4".equals(prefs.getString("busId", null)));
        // Subject item 1 with time item 2 make this text, stored against bus 4, which is found by
        // number 12 and COL-7.
        assertEquals("[4: El bus llegar\u00e1 en 10 minutos]", backend.messages.toString());
    }

    @Test
    public void restFailuresAreLoggedAndNothingCrashes() throws Exception {
        // No bus 99 exists, so the position request gets a 404 and the app logs it under
        // invokeWSGet.
        prefs.edit().putString("busId", "99").commit();
        Robolectric.buildActivity(Track.class).setup();
        simulateLocation(locationManager, 4.6097, -74.0817);
        waitFor(() -> !ShadowLog.getLogsForTag("invokeWSGet").isEmpty());
        assertEquals("Requested resource not found", ShadowLog.getLogsForTag("invokeWSGet").get(0).msg);

        // Statuses 500 and 0 produce the second and third log entries, after the 404 one.
        new RestUtil().onFailureDo(500);
        new RestUtil().onFailureDo(0);
        assertEquals("Something went wrong at server end", ShadowLog.getLogsForTag("invokeWSGet").get(1).msg);
        assertTrue(ShadowLog.getLogsForTag("invokeWSGet").get(2).msg.startsWith("Unexpected Error"));
    }
}
