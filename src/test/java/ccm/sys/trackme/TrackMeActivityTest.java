/*
 * Covers the main screen's start/stop button, the checks it makes before starting, and what
 * happens at launch. open builds TrackMeActivity, then clears the services started during launch
 * so each test sees only what its taps start. A tap with credentials and GPS on stores "200",
 * starts TrackMeService, shows STOP on a red oval and posts notification 3333. A second tap
 * reverses each of these and stores "100". Missing credentials or GPS off show a dialog instead
 * and change nothing. A launch with "200" already stored resumes tracking and starts the version
 * check.
 */
package ccm.sys.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

public class TrackMeActivityTest extends AppHarness {

    private TrackMeActivity open() {
        TrackMeActivity activity = Robolectric.buildActivity(TrackMeActivity.class).setup().get();
        // Launch can start services such as VersionService. Clearing them keeps later
        // getNextStartedService calls about the taps.
        shadowOf(app).clearStartedServices();
        return activity;
    }

    private static String latestDialogContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserting isShowing makes sure the text comes from a dialog that is still up, not from
        // an earlier dismissed one.
        assertTrue(dialog.isShowing());
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    @Test
    public void tapsStartAndStopTracking() {
        preferences.edit().putString("username", "somchai").putString("password", "Secret12").apply();
        setGps(true);
        TrackMeActivity activity = open();
        TextView button = activity.findViewById(R.id.txtStartStop);
        ShadowApplication application = shadowOf(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        button.performClick();
        assertEquals("200", preferences.getString("statuscode", ""));
        assertEquals(TrackMeService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        assertEquals("STOP", button.getText().toString());
        // getCreatedFromResId names the drawable resource the background was inflated from.
        assertEquals(R.drawable.my_oval_red, shadowOf(button.getBackground()).getCreatedFromResId());
        assertNotNull(shadowOf(notifications).getNotification(3333));

        button.performClick();
        assertEquals("100", preferences.getString("statuscode", ""));
        // The recorded stop shows that the second tap really stops the service, not just changes
        // the label.
        assertEquals(TrackMeService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        assertEquals("START", button.getText().toString());
        assertEquals(R.drawable.my_oval_green, shadowOf(button.getBackground()).getCreatedFromResId());
        assertNull(shadowOf(notifications).getNotification(3333));
    }

    @Test
    public void withoutCredentialsWarnsAndChangesNothing() {
        setGps(true);
        TrackMeActivity activity = open();
        TextView button = activity.findViewById(R.id.txtStartStop);

        button.performClick();
        assertEquals("คุณยังไม่ได้ลงทะเบียน กรุณาลงทะเบียน", latestDialogContent());
        assertEquals("", preferences.getString("statuscode", ""));
        // null means no service start was recorded after open cleared the list.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("START", button.getText().toString());
    }

    @Test
    public void withGpsOffPromptsForLocationSettings() {
        preferences.edit().putString("username", "somchai").putString("password", "Secret12")
                .putString("statuscode", "100").apply();
        setGps(false);
        TrackMeActivity activity = open();

        activity.findViewById(R.id.txtStartStop).performClick();
        assertTrue(latestDialogContent().startsWith("แอปนี้ต้องการเปลี่ยนแปลงการตั้งค่าอุปกรณ์ของคุณ ใช้ GPS"));
        // The stored "100" is left as it was, so the GPS prompt neither starts nor stops tracking.
        assertEquals("100", preferences.getString("statuscode", ""));
        assertNull(shadowOf(app).getNextStartedService());

        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button opens the system location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void launchResumesRunningTrackingAndChecksVersion() {
        preferences.edit().putString("username", "somchai").putString("password", "Secret12")
                .putString("statuscode", "200").apply();
        // The activity is built without open, so the services started at launch stay recorded.
        TrackMeActivity activity = Robolectric.buildActivity(TrackMeActivity.class).setup().get();

        assertEquals("STOP", ((TextView) activity.findViewById(R.id.txtStartStop)).getText().toString());
        // The launch records TrackMeService before VersionService, and these two reads rely on
        // that order.
        assertEquals(TrackMeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(VersionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void menuOpensSettings() {
        TrackMeActivity activity = open();

        shadowOf(activity).clickMenuItem(R.id.action_setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
