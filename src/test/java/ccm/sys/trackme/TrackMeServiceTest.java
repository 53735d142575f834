/*
 * Runs TrackMeService against the local tracking and geolocation servers, with a registered user
 * and "200" stored. startService lists the service as running in ActivityManager, then creates and
 * starts it and idles the main looper. With GPS on, each simulated location becomes one position
 * on the tracking server, and a password the server does not know is refused. With GPS off, the
 * scan results are resolved through the geolocation server and the returned position is sent. A
 * scan that cannot be resolved leads to an error toast and no position.
 */
package ccm.sys.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class TrackMeServiceTest extends AppHarness {

    @Before
    public void register() {
        preferences.edit().putString("username", "somchai").putString("password", "Secret12")
                .putString("statuscode", "200").apply();
        // The server accepts positions only from users it knows, so this matches the credentials
        // stored above.
        tracking.addUser("somchai", "Secret12");
    }

    /** Starts the service as the device does: listed as running, then connected on the main thread. */
    private ServiceController<TrackMeService> startService() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TrackMeService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // startCommand(0, 1) delivers the start with flags 0 and start id 1.
        ServiceController<TrackMeService> service = Robolectric.buildService(TrackMeService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static ScanResult accessPoint(String bssid, int level) {
        // Only BSSID and level are set; the other ScanResult fields keep their default values.
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    private static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.7563);
        fix.setLongitude(100.5018);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        // Both wall-clock time and elapsed-realtime nanos are set, so the simulated location
        // carries both clocks.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void sendsGpsLocationsToTheTrackingServer() throws Exception {
        setGps(true);
        // No fix yet when it connects: nothing is sent until the first update.
        ServiceController<TrackMeService> service = startService();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(locationManager).simulateLocation(fix());
        // Positions are sent asynchronously, so the test polls the server until one arrives.
        waitFor(() -> tracking.positions("somchai").size() == 1);
        Map<String, String> position = tracking.positions("somchai").get(0);
        assertEquals("13.7563", position.get("latitude"));
        assertEquals("100.5018", position.get("longitude"));
        // A bearing of 90 arrives as the heading string "90.0".
        assertEquals("90.0", position.get("heading"));

        // Only the password changes, so the next send fails authentication on the server.
        preferences.edit().putString("password", "Secret13").apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(locationManager).simulateLocation(fix());
        waitFor(() -> tracking.refused() == 1);
        // The refused position is not stored, so the count stays at one.
        assertEquals(1, tracking.positions("somchai").size());

        // Stopping with GPS on, the Wi-Fi receiver never registered, hands over to AlarmTrackReceiver.
        service.destroy();
        // The handover is detected as any sent broadcast addressed explicitly to
        // AlarmTrackReceiver.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> i.getComponent() != null && i.getComponent().getClassName().equals(AlarmTrackReceiver.class.getName())));
    }

    @Test
    public void withGpsOffSendsTheWifiPosition() throws Exception {
        setGps(false);
        geolocation.addAccessPoint("aa:bb:cc:00:00:01", 13.70, 100.50);
        geolocation.addAccessPoint("aa:bb:cc:00:00:02", 13.72, 100.52);
        // The second BSSID is given in upper case, while the server registered it in lower case,
        // and the third BSSID is unknown to the server. The asserted 13.71 and 100.51 lie midway
        // between the two registered points.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                accessPoint("aa:bb:cc:00:00:01", -60), accessPoint("AA:BB:CC:00:00:02", -60),
                accessPoint("aa:bb:cc:00:00:03", -40)));

        ServiceController<TrackMeService> service = startService();
        waitFor(() -> tracking.positions("somchai").size() == 1);
        Map<String, String> position = tracking.positions("somchai").get(0);
        assertEquals(13.71, Double.parseDouble(position.get("latitude")), 1e-9);
        assertEquals(100.51, Double.parseDouble(position.get("longitude")), 1e-9);
        assertEquals(1550, Double.parseDouble(position.get("heading")), 10);
        service.destroy();
    }

    @Test
    public void withGpsOffAnUnknownPlaceSendsNothing() throws Exception {
        setGps(false);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Collections.singletonList(accessPoint("aa:bb:cc:00:00:09", -60)));

        ServiceController<TrackMeService> service = startService();
        // String.valueOf turns a missing toast into "null", so the check keeps waiting instead of
        // throwing.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("error"));
        assertTrue(tracking.positions("somchai").isEmpty());
        service.destroy();
    }
}
