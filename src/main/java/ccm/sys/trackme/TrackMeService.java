/*
 * Reports the device position to the tracking server while the service runs. onCreate builds a
 * Google API client for the fused location provider when Play services are usable. Once connected,
 * onConnected and every later onLocationChanged call displayLocation. With GPS on, displayLocation
 * sends the last known fix through syncLocation. With GPS off, it starts a Wi-Fi scan;
 * WifiReceiver packs the results into a geolocation request, and syncData forwards the answered
 * position to syncLocation. onDestroy releases the receiver and location updates, then broadcasts
 * to AlarmTrackReceiver, which may start the service again.
 */
package ccm.sys.trackme;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.List;

public class TrackMeService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener{

    private static final String TAG = TrackMeService.class.getSimpleName();

    /**
     * Holds the most recent fix and may be null before the fused provider has one.
     */
    private Location mLastLocation;

    private GoogleApiClient mGoogleApiClient;

    private LocationRequest mLocationRequest;

    /**
     * Milliseconds; used for both the normal and the fastest interval when no tracking time is
     * stored.
     */
    private static int UPDATE_INTERVAL = 10000; // 10 sec

    private static int FASTEST_INTERVAL = 10000; // 10 sec

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    private String URL;

    /**
     * Never changed in this class, so updates are requested every time the client connects.
     */
    private boolean mRequestingLocationUpdates = true;

    @Override
    public void onCreate() {

        GlobalVariables gvar= (GlobalVariables) getApplicationContext();
        // Read once at creation; syncLocation appends its query parameters straight onto this base
        // URL.
        URL = gvar.getWS_URL();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        receiverWifi = new WifiReceiver();
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Without usable Play services no client is built, so mGoogleApiClient stays null and
        // later steps test for that.
        if (checkPlayServices()) {
            buildGoogleApiClient();
            createLocationRequest();
        }

        if (mGoogleApiClient != null) {
            // connect() returns before the connection is made, so the isConnected check below is
            // normally false and updates start from onConnected instead.
            mGoogleApiClient.connect();
        }

        checkPlayServices();

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    /**
     * Never assigned here, so onStartCommand returns 0, the value of
     * Service.START_STICKY_COMPATIBILITY.
     */
    int mStartMode;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return mStartMode;
    }

    // Binder given to clients
    IBinder mBinder;      // interface for clients that bind

    @Override
    public IBinder onBind(Intent intent) {
        // mBinder is never assigned in this class, so a binding client receives null.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(receiverWifi);
        } catch (IllegalArgumentException e) {
            // Registered only while GPS was off
        }

        // No client exists when Play services are missing or outdated.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
        // AlarmTrackReceiver restarts this service while the stored status code is "200", so
        // destroying the service does not end tracking while that holds.
        Intent broadcast = new Intent(this, AlarmTrackReceiver.class);
        sendBroadcast(broadcast);

    }

    private void displayLocation() {

        // Replaces the location handed to onLocationChanged with the provider's last known one. It
        // needs a connected client, which both callers only have after onConnected.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        Toast.makeText(getApplication(),"if",Toast.LENGTH_SHORT).show();
        if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {


            Toast.makeText(getApplication(),"isProviderEnabled if",Toast.LENGTH_SHORT).show();

            if (!mainWifi.isWifiEnabled()) {
                mainWifi.setWifiEnabled(true);
                // The receiver stays registered until onDestroy, so every later scan-results
                // broadcast triggers another geolocation request.
                registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                mainWifi.startScan();

            } else {
                registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                mainWifi.startScan();
            }

        } else if (mLastLocation != null) {

            Toast.makeText(getApplication(),"1",Toast.LENGTH_SHORT).show();

            // Each value is sent as its Java string form; speed is in metres per second and
            // bearing in degrees, as Location reports them.
            syncLocation(mLastLocation.getLongitude() + "", mLastLocation.getLatitude() + "", mLastLocation.getAltitude() + "", mLastLocation.getSpeed() + "", mLastLocation.getBearing() + "");

        }
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    protected void createLocationRequest() {

        // An empty or missing value selects the 10 second defaults. Otherwise the text is parsed
        // as milliseconds, so "30000" gives a 30 second interval. Non-numeric text throws
        // NumberFormatException during onCreate.
        if (sharedPreferences.getString("timetracking","").equals("")) {

            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(UPDATE_INTERVAL);
            mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        }else{

            mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(Integer.parseInt(sharedPreferences.getString("timetracking","")));
            mLocationRequest.setFastestInterval(Integer.parseInt(sharedPreferences.getString("timetracking","")));

        }
    }

    /**
     * Returns true only on SUCCESS. A user-recoverable error returns false silently; any other
     * error shows a toast, stops the service and returns false.
     */
    private boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            } else {

                Toast.makeText(getApplicationContext(),
                        "This device is not supported.", Toast.LENGTH_LONG)
                        .show();
                stopSelf();
            }
            return false;
        }
        return true;
    }

    protected void startLocationUpdates() {
        // This service is the listener, so each update arrives in onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
            Toast.makeText(getApplicationContext(),
                    "Connection failed: ConnectionResult.getErrorCode() = "
                            + result.getErrorCode(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        displayLocation();

        if (mRequestingLocationUpdates) {
            Toast.makeText(getApplicationContext(),
                    "onConnected", Toast.LENGTH_SHORT).show();

            startLocationUpdates();
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnecting leads to onConnected again, which requests updates anew.
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;

        displayLocation();

    }

    public void syncLocation(String slongitude, String slatitude, String saltitude, String sspeed, String sheading)
    {

        // The stored password goes through m_InvertString before it is placed in the query; the
        // callback ignores both the response and any exception.
        Ion.with(this)
                .load(URL+"longitude="+slongitude+"&latitude="+slatitude+"&altitude="+saltitude+"&speed="+sspeed+"&heading="+sheading+"&username="+ sharedPreferences.getString("username","") + "&pw=" + this.m_InvertString(sharedPreferences.getString("password","")) + "&Button1=0&Button2=0&Button3=0&Analog1=999")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                    }
                });

    }

    // Reverses the string and mirrors digits and letters, swapping letter case
    private String m_InvertString(String strToInvert) {

        // Only ASCII digits and letters are kept; every other character is dropped. Example: "aZ9"
        // is read from the end as 9, Z, a and becomes "0aZ". Null input returns null, and empty
        // input returns the empty string.
        StringBuilder strbResult = null;
        if (strToInvert != null) {

            strbResult = new StringBuilder();

            char iCharacter;
            int iIndex, iLength;

            iLength = strToInvert.length();

            for (iIndex = iLength - 1; iIndex >= 0; iIndex--) {

                iCharacter = strToInvert.charAt(iIndex);

                if ((iCharacter >= '0') && (iCharacter <= '9'))
                    strbResult.append((char) (9 - (iCharacter - '0') + '0'));

                else if ((iCharacter >= 'a') && (iCharacter <= 'z'))
                    strbResult.append((char) (25 - (iCharacter - 'a') + 'A'));

                else if ((iCharacter >= 'A') && (iCharacter <= 'Z'))
                    strbResult.append((char) (25 - (iCharacter - 'A') + 'a'));
            }


        }
        return strbResult != null ? strbResult.toString() : null;

    }

    /**
     * Posts the Wi-Fi scan JSON to the geolocation API URL and, when the answer holds a location,
     * reports it through syncLocation.
     */
    public void syncData(JsonObject sjson)
    {
        Ion.with(this)
                .load(((GlobalVariables) getApplicationContext()).getAPI_URL())
                .setJsonObjectBody(sjson)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        // On failure e is set and nothing is reported for this scan.
                        if (e == null) {

                            Double lat;
                            Double lng;
                            String accuracy;

                            Toast.makeText(getApplication(), result + "", Toast.LENGTH_SHORT).show();

                            // An error answer, such as an invalid key, carries no location.
                            if (!result.has("location")) {
                                return;
                            }

                            JsonObject location = result.get("location").getAsJsonObject();
                            lat = location.get("lat").getAsDouble();
                            lng = location.get("lng").getAsDouble();

                            accuracy = result.get("accuracy").getAsString();

                            // Longitude comes first to match syncLocation's parameter order.
                            // Altitude and speed are sent empty, and the accuracy string takes the
                            // heading slot.
                            syncLocation(lng + "", lat + "", "", "", accuracy + "");

                        }

                    }

                });

    }

    TelephonyManager telephonyManager;
    /**
     * Keep their values between scans; they stay 0 until an operator code longer than three
     * characters has been read.
     */
    int mcc = 0;
    int mnc = 0;
    List<ScanResult> wifiList;
    WifiManager mainWifi;
    WifiReceiver receiverWifi;
    SharedPreferences sharedPreferences;
    LocationManager locManager;

    /**
     * Inner rather than static, so it works through this service's mainWifi, telephonyManager and
     * syncData.
     */
    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            telephonyManager = (TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE);

            String networkOperator = telephonyManager.getNetworkOperator();
            // The operator code is a three-digit country code followed by the network code, so
            // "310260" gives mcc 310 and mnc 260. Parsing drops leading zeros, so "23401" gives
            // mnc 1.
            if (networkOperator != null && networkOperator.length() > 3) {
                mcc = Integer.parseInt(networkOperator.substring(0, 3));
                mnc = Integer.parseInt(networkOperator.substring(3));
            }


            wifiList = mainWifi.getScanResults();

            JsonObject json = new JsonObject();
            JsonArray array = new JsonArray();
            // Each access point is sent with its BSSID and signal level in dBm, with age and
            // signal-to-noise fixed at 0.
            for(int i = 0; i <wifiList.size(); i++)
            {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty("macAddress", wifiList.get(i).BSSID);
                jsonObj.addProperty("signalStrength", wifiList.get(i).level);
                jsonObj.addProperty("age", 0);
                jsonObj.addProperty("signalToNoiseRatio", 0);

                array.add(jsonObj);
            }
            String carrier = telephonyManager.getNetworkOperatorName();
            json.addProperty("homeMobileCountryCode", mcc);
            json.addProperty("homeMobileNetworkCode", mnc);
            // The radio type is fixed to gsm whatever network the device is on.
            json.addProperty("radioType", "gsm");
            json.addProperty("carrier", carrier);
            json.add("wifiAccessPoints", array);

            syncData(json);


        }

        public WifiReceiver(){
        }

    }

}
