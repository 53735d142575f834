/*
 * Applies the same GPS and Wi-Fi switching as AlarmTrackReceiver, but without starting
 * TrackMeService or posting a notification. When the stored status code is "200", a disabled GPS
 * provider starts TrackMeWifiService if it is not already running, an enabled one stops it, and
 * Wi-Fi is switched on if it is off.
 */
package ccm.sys.trackme;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

public class GPSStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Set before isMyServiceRunning, which reads it to reach the ActivityManager.
        mContext = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        String statuscode = sharedPreferences.getString("statuscode","");

        if (statuscode.equals("200")) {

            if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                if (!isMyServiceRunning(TrackMeWifiService.class)){

                    Intent intent2 = new Intent(context,TrackMeWifiService.class);
                    context.startService(intent2);
                }

            }else{
                // Stopping a service that is not running has no effect, so this branch needs no
                // running check.
                Intent intent2 = new Intent(context,TrackMeWifiService.class);
                context.stopService(intent2);
            }

            if (!mainWifi.isWifiEnabled()) {
                mainWifi.setWifiEnabled(true);
            }
        }

    }

  private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

  Context mContext;
}
