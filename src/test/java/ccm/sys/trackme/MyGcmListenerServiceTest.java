/*
 * Checks that a GCM receive intent for this package resolves to MyGcmListenerService. It also
 * checks that handling the intent posts notification 333 with the push's title and message, and
 * that tapping the notification opens TrackMeActivity.
 */
package ccm.sys.trackme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MyGcmListenerServiceTest extends AppHarness {

    @Test
    public void showsThePushMessage() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "1234").putExtra("title", "ประกาศ").putExtra("message", "ประชุม 9 โมง")
                .putExtra("type", "1");
        List<ResolveInfo> listeners = app.getPackageManager().queryIntentServices(push, 0);
        // Only the first resolved service is checked, so MyGcmListenerService must be the first
        // match for this intent.
        assertEquals(MyGcmListenerService.class.getName(), listeners.get(0).serviceInfo.name);

        // startCommand(0, 1) passes flags 0 and start id 1. The notification is read right
        // afterwards, so it must be posted synchronously during the start.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(333);
        assertEquals("ประกาศ", shadowOf(shown).getContentTitle().toString());
        assertEquals("ประชุม 9 โมง", shadowOf(shown).getContentText().toString());
        assertEquals(TrackMeActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
