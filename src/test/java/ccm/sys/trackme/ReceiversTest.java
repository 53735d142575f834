/*
 * Sends real broadcasts to the location-provider-change receiver and to AlarmTrackReceiver, and
 * records what each one starts, stops and notifies. given sets the GPS state and the stored
 * statuscode. started drains the recorded service starts, stopped reads the next stop, and
 * notified looks for notification 3333. With "200" stored, GPS off starts TrackMeWifiService and
 * GPS on stops it, while any other code leaves both receivers idle.
 */
package ccm.sys.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.stream.Collectors;

public class ReceiversTest extends AppHarness {

    private ShadowApplication application;

    /** Switching GPS broadcasts PROVIDERS_CHANGED itself: that one is let through first. */
    private void given(String statuscode, boolean gps) {
        setGps(gps);
        shadowOf(Looper.getMainLooper()).idle();
        // apply() updates the in-memory preferences at once, so the next broadcast already sees
        // this code.
        preferences.edit().putString("statuscode", statuscode).apply();
        application = shadowOf(app);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> started() {
        List<String> names = application.getAllStartedServices().stream()
                .map(i -> i.getComponent().getClassName()).collect(Collectors.toList());
        // Clearing the list makes each call report only the services started since the previous
        // call.
        application.clearStartedServices();
        return names;
    }

    private String stopped() {
        // getNextStoppedService consumes the entry, so a second call sees the next stop, or null.
        Intent stopped = application.getNextStoppedService();
        return stopped == null ? null : stopped.getComponent().getClassName();
    }

    private boolean notified() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3333) != null;
    }

    @Test
    public void gpsOffStartsWifiTracking() {
        given("200", false);

        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(List.of(TrackMeWifiService.class.getName()), started());

        broadcast(new Intent(app, AlarmTrackReceiver.class));
        // The alarm starts TrackMeService before TrackMeWifiService, and the list comparison
        // asserts that order.
        assertEquals(List.of(TrackMeService.class.getName(), TrackMeWifiService.class.getName()), started());
        assertEquals(true, notified());
    }

    @Test
    public void gpsOnStopsWifiTracking() {
        given("200", true);

        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(List.of(), started());
        assertEquals(TrackMeWifiService.class.getName(), stopped());

        broadcast(new Intent(app, AlarmTrackReceiver.class));
        assertEquals(List.of(TrackMeService.class.getName()), started());
        assertEquals(TrackMeWifiService.class.getName(), stopped());
    }

    @Test
    public void anotherStatusDoesNothing() {
        given("100", false);

        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        broadcast(new Intent(app, AlarmTrackReceiver.class));
        assertEquals(List.of(), started());
        // A null here confirms that no service was stopped.
        assertNull(stopped());
        assertEquals(false, notified());
    }
}
