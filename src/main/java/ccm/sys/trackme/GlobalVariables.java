/*
 * Application class that holds the server endpoints the app calls and sets the default font for
 * the Calligraphy library when the process starts. TrackMeService casts the application context to
 * this type to read the tracking and geolocation URLs. That cast fails with ClassCastException
 * unless this is the application class the app runs with.
 */
package ccm.sys.trackme;

import android.app.Application;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class GlobalVariables extends Application{

	public String WS_URL = "http://as01.gps-server.example/gg3my/gpsgate.aspx?";

	public String VERSION_URL = "http://www.app-site.example/trackme/wkt/wkt.php";

	public String DOWNLOAD_URL = "http://www.app-site.example/trackme/download/trackme.apk";

    public String HELP_URL = "http://www.app-site.example/trackme/help";

    public String API_URL = "https://www.googleapis.com/geolocation/v1/geolocate?key=YOUR_API_KEY";

    public String getAPI_URL() { return this.API_URL; }

    public String getHELP_URL() { return this.HELP_URL; }

	public String getVERSION_URL() { return this.VERSION_URL; }

	public String getDOWNLOAD_URL() { return this.DOWNLOAD_URL; }

	public String getWS_URL() {
		return this.WS_URL;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("DTAC2013_Rg.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }
}
