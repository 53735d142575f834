/*
 * Restarts location tracking whenever this receiver gets a broadcast and the stored status code is
 * "200". It starts TrackMeService, posts an ongoing notification that opens TrackMeActivity, and
 * then picks Wi-Fi based or GPS based tracking. When the GPS provider is off, it starts
 * TrackMeWifiService unless that service is already running. When GPS is on, it stops
 * TrackMeWifiService. In both cases it switches Wi-Fi on. TrackMeService sends this broadcast from
 * its onDestroy, so a destroyed tracking service is started again for as long as the status code
 * stays "200".
 */
package ccm.sys.trackme;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class AlarmTrackReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Must be set first, because isMyServiceRunning and sendNotification both read mContext
        // instead of taking the context as a parameter.
        mContext = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // A missing key yields the empty string, so without a stored status nothing below runs.
        String statuscode = sharedPreferences.getString("statuscode","");

        if (statuscode.equals("200")) {

            Intent track = new Intent(context, TrackMeService.class);
            // Starting a service that is already running does not create a second instance; it
            // only delivers another start request.
            context.startService(track);
            sendNotification("Track-ME","Tracking Start...");

            if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                if (!isMyServiceRunning(TrackMeWifiService.class)){

                    Intent intent2 = new Intent(context,TrackMeWifiService.class);
                    context.startService(intent2);
                }

            }else{
                Intent intent2 = new Intent(context,TrackMeWifiService.class);
                context.stopService(intent2);
            }

            if (!mainWifi.isWifiEnabled()) {
                mainWifi.setWifiEnabled(true);
            }
        }
        
    }

      /**
       * Walks every running service the ActivityManager reports and compares fully qualified class
       * names, so classes with the same simple name in different packages are not confused.
       */
      private boolean isMyServiceRunning(Class<?> serviceClass) {
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }

      /**
       * Fixed id, so each broadcast replaces the earlier tracking notification instead of adding
       * another.
       */
      private static final int NOTIF_ID = 3333;
      Context mContext;
      NotificationManager notificationManager;

      private void sendNotification(String txtContentTitle, String txtContentText) {

            Intent intent = new Intent(mContext, TrackMeActivity.class);
            // CLEAR_TOP removes the activities above an existing TrackMeActivity in its task when
            // the notification is tapped.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0 /* request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Ongoing keeps the notification from being swiped away, while auto-cancel still
            // removes it once the user taps it.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle(txtContentTitle)
                    .setContentText(txtContentText)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent);

            notificationManager.notify(NOTIF_ID, notificationBuilder.build());
        }
}
