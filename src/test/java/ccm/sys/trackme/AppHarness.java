/*
 * Base class for the Robolectric tests. Before each test it gets the app's GlobalVariables and
 * default preferences, starts three local HTTP servers, and points GlobalVariables' tracking,
 * geolocation, version and download URLs at them. After each test it closes the servers.
 * Subclasses use setGps to switch the GPS provider and waitFor to let network callbacks reach the
 * main looper.
 */
package ccm.sys.trackme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.AppSite;
import stubs.GeolocationServer;
import stubs.TrackingServer;

/**
 * The app as its manifest joins it, with the stand-in servers up on 127.0.0.1 and GlobalVariables'
 * URL fields pointed at them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected GlobalVariables app;
    protected SharedPreferences preferences;
    protected TrackingServer tracking;
    protected GeolocationServer geolocation;
    protected AppSite site;

    @Before
    public void startServers() throws Exception {
        app = (GlobalVariables) RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        tracking = new TrackingServer();
        geolocation = new GeolocationServer();
        site = new AppSite();
        // The version server starts out publishing the installed versionName, so VersionService
        // offers nothing unless a test changes the published version.
        site.setVersion(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        app.WS_URL = tracking.url("/gg3my/gpsgate.aspx?");
        app.API_URL = geolocation.url("/geolocation/v1/geolocate");
        app.VERSION_URL = site.url(AppSite.VERSION_PATH);
        app.DOWNLOAD_URL = site.url(AppSite.DOWNLOAD_PATH);
    }

    @After
    public void stopServers() {
        tracking.close();
        geolocation.close();
        site.close();
    }

    protected void setGps(boolean enabled) {
        // This changes the state that Robolectric's LocationManager shadow reports for the GPS
        // provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of idling plus a 10 ms sleep give the ten-second bound. Idling before each
        // check lets callbacks that are already posted run first.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // Running out of rounds fails the test instead of returning quietly.
        fail("timed out");
    }
}
