package ccm.sys.trackme;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Runs while tracking goes on with GPS off: it keeps Wi-Fi scans going at the tracking interval,
 * so that TrackMeService's Wi-Fi receiver gets fresh scan results to send, and on start it opens
 * the screen that asks for GPS.
 */
public class TrackMeWifiService extends Service {

    /**
     * Scan interval in milliseconds when none is stored.
     */
    private static int UPDATE_INTERVAL = 10000; // 10 sec

    //Wifi
    WifiManager mainWifi;

    //Scan
    Handler handler;
    Runnable scan;

    @Override
    public void onCreate() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Read once at creation; a changed interval takes effect only after the service is created
        // again.
        final int interval = sharedPreferences.getString("timetracking", "").equals("")
                ? UPDATE_INTERVAL : Integer.parseInt(sharedPreferences.getString("timetracking", ""));

        handler = new Handler();
        scan = new Runnable() {
            @Override
            public void run() {
                mainWifi.startScan();
                // Reschedules itself, so scans go on until onDestroy removes the pending run.
                handler.postDelayed(this, interval);
            }
        };
        handler.post(scan);

        // The GPS prompt opens every time the service is created.
        Intent i = new Intent(this, ShowDiageGPSActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(scan);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
