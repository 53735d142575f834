/*
 * Edits the stored credentials and tracking interval. onCreate reads three default-preference
 * strings into the fields, and the save button writes them back and closes the screen. The
 * interval is stored as a millisecond string but edited in seconds, so loading divides by 1000 and
 * saving multiplies by 1000. An empty string passes through unchanged both ways. attachBaseContext
 * sets up the Calligraphy wrapper that supplies the fonts.
 */
package ccm.sys.trackme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Registration screen: stores the username, the password and the tracking interval that the main
 * screen and TrackMeService read.
 */
public class SettingActivity extends AppCompatActivity {

    /**
     * The views are looked up once in onCreate and read again in the click handler, so the handler
     * saves whatever is on screen at the moment of the tap.
     */
    EditText mUsername;
    EditText mPassword;
    EditText mTimeTracking;

    //Shared Preferences
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        //---------------------------- Shared Preferences ----------------------------
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        //---------------------------- Shared Preferences ----------------------------

        mUsername = findViewById(R.id.edtUsername);
        mPassword = findViewById(R.id.edtPassword);
        mTimeTracking = findViewById(R.id.edtTimeTracking);

        //------------------------------ Setting View ----------------------------
        mUsername.setText(sharedPreferences.getString(QuickstartPreferences.USERNAME, ""));
        mPassword.setText(sharedPreferences.getString(QuickstartPreferences.PASSWORD, ""));
        // Stored in milliseconds, shown in seconds.
        String timeTracking = sharedPreferences.getString(QuickstartPreferences.TIME_TRACKING, "");
        // Integer.parseInt needs the stored text to be an integer, and integer division drops the
        // remainder, so a stored "30500" is shown as 30.
        mTimeTracking.setText(timeTracking.equals("") ? "" : String.valueOf(Integer.parseInt(timeTracking) / 1000));
        //------------------------------ Setting View ----------------------------

        //---------------------------- Button Setting ---------------------------
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, "30" is saved as "30000". The multiplication is done in int, so
                // entries above 2147483 seconds overflow.
                String seconds = mTimeTracking.getText().toString();
                // An empty interval stays empty, so TrackMeService keeps its default.
                sharedPreferences.edit()
                        .putString(QuickstartPreferences.USERNAME, mUsername.getText().toString())
                        .putString(QuickstartPreferences.PASSWORD, mPassword.getText().toString())
                        .putString(QuickstartPreferences.TIME_TRACKING, seconds.equals("") ? "" : String.valueOf(Integer.parseInt(seconds) * 1000))
                        .apply();
                // apply() writes to disk in the background, but the in-memory preferences already
                // hold the new values, so any screen that reads them after finish sees the change.
                finish();
            }
        });
        //---------------------------- Button Setting ---------------------------
    }

    //Calligraphy
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before the activity attaches, so Calligraphy can apply its
        // fonts to the views that setContentView inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
