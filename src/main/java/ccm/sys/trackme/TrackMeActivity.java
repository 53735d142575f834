/*
 * Main screen that starts and stops the tracking service and remembers the state in the
 * "statuscode" shared preference: "200" means tracking, while "100" or an empty value means
 * stopped. The start/stop button acts only when the stored username and password are both
 * non-empty, and it asks for GPS before a start. A start writes "200", starts TrackMeService and
 * posts an ongoing notification; a stop writes "100", stops the service and removes the
 * notification. checkStatus, run at the end of onCreate, rebuilds the button from the stored code,
 * restarts the service if the code says tracking but the service is not running, and starts
 * VersionService on every call.
 */
package ccm.sys.trackme;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TrackMeActivity extends AppCompatActivity {

    /**
     * Serves as the start/stop button; its text and its red or green oval background mirror the
     * stored statuscode.
     */
    TextView mStartStop;
    TextView mTitle;

    //Shared Preferences
    SharedPreferences sharedPreferences;

    //Font
    Typeface FontDTAC;

    //Dialog
    MaterialDialog myDialog;

    //Location Manager
    LocationManager locManager;

    //Notification
    NotificationManager notificationManager;
    /**
     * Used by both notify and cancel, so each start replaces the single tracking notification and
     * each stop removes it.
     */
    private static final int NOTIF_ID = 3333;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        setContentView(R.layout.activity_trackme);

        //---------------------------- Shared Preferences ----------------------------
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        //---------------------------- Shared Preferences ----------------------------

        //---------------------------- Fonts Setting ----------------------------
        FontDTAC = Typeface.createFromAsset(getAssets(), "DTAC2013_Rg.ttf");
        //---------------------------- Fonts Setting ----------------------------

        //--------------------------- Get Location --------------------------------
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //---------------------------- Get Location --------------------------------

        //---------------------------- Notification --------------------------------
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //---------------------------- Notification --------------------------------

        mStartStop = findViewById(R.id.txtStartStop);

        //------------------------------ Setting View ----------------------------
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTitle = findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.app_name);
        //------------------------------ Setting View ----------------------------

        //---------------------------- Button Setting ---------------------------
        mStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string means nothing is stored; if either credential is empty, the
                // registration reminder is shown and the tracking state is left alone.
                if (!sharedPreferences.getString("username", "").equals("") && !sharedPreferences.getString("password", "").equals("")) {
                    // GPS is checked only before starting, so a disabled provider leaves
                    // statuscode untouched and tracking can still be stopped.
                    if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !sharedPreferences.getString("statuscode", "").equals("200")) {
                        openGPS();
                    } else {
                        // Any code other than "100" or empty, such as "200", falls to the stop
                        // branch, so an unexpected stored value is treated as tracking and gets
                        // stopped.
                        if (sharedPreferences.getString("statuscode", "").equals("100") || sharedPreferences.getString("statuscode", "").equals("")) {
                            // apply() updates the in-memory preferences at once and writes to disk
                            // in the background, so checkStatus and the next click already read
                            // "200".
                            sharedPreferences.edit().putString("statuscode", "200").apply();

                            Intent i = new Intent(getApplicationContext(), TrackMeService.class);
                            startService(i);

                            mStartStop.setText("STOP");
                            mStartStop.setBackgroundResource(R.drawable.my_oval_red);
                            sendNotification("Track-ME", "Tracking Start...");
                        } else {
                            sharedPreferences.edit().putString("statuscode", "100").apply();

                            Intent i = new Intent(getApplicationContext(), TrackMeService.class);
                            stopService(i);

                            mStartStop.setText("START");
                            mStartStop.setBackgroundResource(R.drawable.my_oval_green);
                            // Cancelling with the same ID clears the notification posted when
                            // tracking started.
                            notificationManager.cancel(NOTIF_ID);
                        }
                    }
                } else {
                    DialogOKError("แจ้งเตือน", "คุณยังไม่ได้ลงทะเบียน กรุณาลงทะเบียน", "ยกเลิก");
                }
            }
        });
        //---------------------------- Button Setting ---------------------------

        checkStatus();
    }

    //Auto Run
    public void checkStatus() {
        // Without stored credentials the button is left as laid out and the service is neither
        // started nor stopped, but the version check below still runs.
        if (!sharedPreferences.getString("username", "").equals("") && !sharedPreferences.getString("password", "").equals("")) {
            if (sharedPreferences.getString("statuscode", "").equals("200")) {
                mStartStop.setText("STOP");
                mStartStop.setBackgroundResource(R.drawable.my_oval_red);
                // The notification is posted again on every creation while tracking; it replaces
                // any earlier one because it uses the same ID.
                sendNotification("Track-ME", "Tracking Start...");

                //Check Service is Running.
                if (!isMyServiceRunning(TrackMeService.class)) {
                    Intent i = new Intent(this, TrackMeService.class);
                    startService(i);
                }
            } else {
                mStartStop.setText("START");
                mStartStop.setBackgroundResource(R.drawable.my_oval_green);
                notificationManager.cancel(NOTIF_ID);
            }
        }

        //Check Version
        Intent i = new Intent(getApplicationContext(), VersionService.class);
        // Runs on every call, whatever the credentials or the tracking state.
        startService(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_setting) {
            Intent i = new Intent(getApplicationContext(), SettingActivity.class);
            startActivity(i);
        }

        // The item still goes on to the default handling after the settings screen is started.
        return super.onOptionsItemSelected(item);
    }

    public void openGPS() {
        // openGPS and openDateTime share myDialog, so while either dialog is visible, neither of
        // them opens another.
        if ((myDialog == null) || (!myDialog.isShowing())) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(TrackMeActivity.this)
                    .iconRes(R.mipmap.ic_launcher_new)
                    .limitIconToDefaultSize()
                    .typeface(FontDTAC, FontDTAC)
                    .cancelable(false)
                    .title("ต้องการใช้ตำแหน่ง")
                    .content("แอปนี้ต้องการเปลี่ยนแปลงการตั้งค่าอุปกรณ์ของคุณ ใช้ GPS, Wi-Fi\nและเครือข่ายมือถือสำหรับตำแหน่ง")
                    .positiveText("ตั้งค่า")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                            dialog.dismiss();
                        }
                    });
            myDialog = builder.build();
            myDialog.show();
        }
    }

    public void openDateTime() {
        if ((myDialog == null) || (!myDialog.isShowing())) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(TrackMeActivity.this)
                    .iconRes(R.mipmap.ic_launcher_new)
                    .limitIconToDefaultSize()
                    .typeface(FontDTAC, FontDTAC)
                    .cancelable(false)
                    .title("ต้องการใช้วันที่-เวลาจากเครือข่าย")
                    .content("แอปนี้ต้องการเปลี่ยนแปลงการตั้งค่าอุปกรณ์ของคุณ ใช้ วันที่-เวลาจากเครือข่าย")
                    .positiveText("ตั้งค่า")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent myIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
                            startActivity(myIntent);
                            dialog.dismiss();
                        }
                    });
            myDialog = builder.build();
            myDialog.show();
        }
    }

    /**
     * Shows a one-button, non-cancelable message. It is not stored in myDialog, so repeated calls
     * each open their own dialog and the guards in openGPS and openDateTime do not see it.
     */
    public void DialogOKError(String txtTitle, String txtContent, String txtPositive) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .iconRes(R.mipmap.ic_launcher_new)
                .limitIconToDefaultSize()
                .typeface(FontDTAC, FontDTAC)
                .title(txtTitle)
                .content(txtContent)
                .cancelable(false)
                .positiveText(txtPositive)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                });
        builder.show();
    }

    private void sendNotification(String txtContentTitle, String txtContentText) {
        Intent intent = new Intent(this, TrackMeActivity.class);
        // CLEAR_TOP closes any activities stacked above an existing TrackMeActivity in its task
        // when the notification is tapped.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With FLAG_ONE_SHOT the pending intent can be sent only once, so after one tap has opened
        // the screen, the same intent can no longer be used.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(txtContentTitle)
                .setContentText(txtContentText)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(NOTIF_ID, notificationBuilder.build());
    }

    //Check Service
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the fully qualified class name with every running service the system reports;
        // Integer.MAX_VALUE places no limit on how many are returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //Calligraphy
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its configured font when this
        // activity's views are inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
