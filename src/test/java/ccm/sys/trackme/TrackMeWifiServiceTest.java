/*
 * Checks TrackMeWifiService's scan loop and the GPS prompt it opens. A receiver for
 * SCAN_RESULTS_AVAILABLE_ACTION counts the scans. Creating the service with timetracking "20000"
 * scans once right away, once more after 20 seconds of looper time, and never again after destroy.
 * The second test shows ShowDiageGPSActivity's dialog staying up while GPS is off, and the
 * activity finishing on resume once GPS is on.
 */
package ccm.sys.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackMeWifiServiceTest extends AppHarness {

    @Test
    public void scansAtTheTrackingIntervalAndAsksForGps() {
        preferences.edit().putString("timetracking", "20000").apply();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(new ScanResult()));
        // Scans are counted through the broadcast that the receiver below listens for.
        final AtomicInteger scans = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans.incrementAndGet();
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        ServiceController<TrackMeWifiService> service = Robolectric.buildService(TrackMeWifiService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // post runs the first scan as soon as the looper idles, before any delay.
        assertEquals(1, scans.get());
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowDiageGPSActivity.class.getName(), prompt.getComponent().getClassName());
        // NEW_TASK is required because a service, not an activity, starts the prompt.
        assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The stored 20000 ms replaces the 10-second default, so 20 seconds allows exactly one
        // more scan.
        assertEquals(2, scans.get());

        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // removeCallbacks in onDestroy cancels the pending repost, so a further minute adds no
        // scan.
        assertEquals(2, scans.get());
    }

    @Test
    public void gpsPromptStaysUntilGpsIsOn() {
        setGps(false);
        ActivityController<ShowDiageGPSActivity> controller = Robolectric.buildActivity(ShowDiageGPSActivity.class).setup();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("ต้องการใช้ตำแหน่ง", prompt.getTitleView().getText().toString());
        assertFalse(controller.get().isFinishing());

        setGps(true);
        // The pause/resume cycle is what makes the activity check GPS again.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }
}
