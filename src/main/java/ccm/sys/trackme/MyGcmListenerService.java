/*
 * Turns each incoming GCM message into a notification. The "title" and "message" entries of the
 * data bundle become its title and text. Tapping it opens TrackMeActivity with the activities
 * above it cleared. It plays the default notification sound and disappears once tapped.
 */
package ccm.sys.trackme;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Calendar;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String title;
        String type;
        Calendar calendar = Calendar.getInstance();
        String message = "";
        int dayOfWeek;
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            // Bundle.getString returns null for a missing key, so a message without these entries
            // produces a notification with a null title or text.
            message = data.getString("message");
            title = data.getString("title");
            type = data.getString("type");

            sendNotification(title, message);

    }

    /**
     * Differs from AlarmTrackReceiver's id, so a pushed message never replaces the ongoing
     * tracking notification. Each new message does replace the notification of the previous one.
     */
    private static final int NOTIF_ID = 333;
    SharedPreferences sharedPreferences;

    private void sendNotification(String txtContentTitle, String txtContentText) {
        Intent intent = new Intent(this, TrackMeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(txtContentTitle)
                .setContentText(txtContentText)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIF_ID, notificationBuilder.build());
    }
}
