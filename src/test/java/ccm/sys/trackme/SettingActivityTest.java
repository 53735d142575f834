/*
 * Tests SettingActivity together with TrackMeActivity. The first test opens settings from the
 * menu, saves credentials and a 30-second interval, and checks the stored strings. It then taps
 * start and checks that TrackMeService asks the GPS provider for updates every 30000 ms. The
 * second test checks that stored values are shown back and that saving an empty username and
 * interval makes the main screen refuse to start, showing its registration warning.
 */
package ccm.sys.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingActivityTest extends AppHarness {

    private static void fill(SettingActivity setting, int id, String text) {
        ((EditText) setting.findViewById(id)).setText(text);
    }

    @Test
    public void registrationFromTheMenuLetsTrackingStartAtThatInterval() {
        setGps(true);
        TrackMeActivity main = Robolectric.buildActivity(TrackMeActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_setting);
        // The intent the menu started is reused, so the settings screen is built exactly as the
        // menu launched it.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        fill(setting, R.id.edtUsername, "somchai");
        fill(setting, R.id.edtPassword, "Secret12");
        fill(setting, R.id.edtTimeTracking, "30");
        setting.findViewById(R.id.btnSave).performClick();
        assertTrue(setting.isFinishing());
        assertEquals("somchai", preferences.getString(QuickstartPreferences.USERNAME, ""));
        assertEquals("Secret12", preferences.getString(QuickstartPreferences.PASSWORD, ""));
        // 30 seconds is stored as 30000 milliseconds.
        assertEquals("30000", preferences.getString(QuickstartPreferences.TIME_TRACKING, ""));

        // Clearing here makes getNextStartedService return the service started by the tap, not one
        // started at launch.
        shadowOf(app).clearStartedServices();
        main.findViewById(R.id.txtStartStop).performClick();
        assertEquals("200", preferences.getString("statuscode", ""));
        // The service is built by hand from that intent, and the looper is idled so that its
        // location request gets registered.
        Robolectric.buildService(TrackMeService.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the first GPS request is checked. Its interval comes from the stored timetracking
        // value.
        assertEquals(30000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void showsStoredValuesAndAnEmptyUsernameUnregisters() {
        setGps(true);
        preferences.edit().putString("username", "somchai").putString("password", "Secret12")
                .putString("timetracking", "30000").apply();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("somchai", ((EditText) setting.findViewById(R.id.edtUsername)).getText().toString());
        // A stored 30000 is shown as 30.
        assertEquals("30", ((EditText) setting.findViewById(R.id.edtTimeTracking)).getText().toString());

        fill(setting, R.id.edtUsername, "");
        fill(setting, R.id.edtTimeTracking, "");
        setting.findViewById(R.id.btnSave).performClick();
        // The "-" default tells an empty stored string apart from a missing key.
        assertEquals("", preferences.getString(QuickstartPreferences.TIME_TRACKING, "-"));

        TrackMeActivity main = Robolectric.buildActivity(TrackMeActivity.class).setup().get();
        main.findViewById(R.id.txtStartStop).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("คุณยังไม่ได้ลงทะเบียน กรุณาลงทะเบียน", ((MaterialDialog) warning).getContentView().getText().toString());
        // statuscode stays empty because the start tap was refused.
        assertEquals("", preferences.getString("statuscode", ""));
    }
}
