/*
 * Keeps asking the user to turn on the GPS provider until it is on, then closes itself. Each time
 * the activity resumes, onResume checks the provider. If it is off, openGPS shows a non-cancelable
 * dialog whose only button opens the system location settings, and coming back from those settings
 * resumes the activity and repeats the check. Once the provider is on, the activity finishes.
 */
package ccm.sys.trackme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class ShowDiageGPSActivity extends AppCompatActivity {

    //Font
    Typeface FontDTAC;

    //Dialog
    MaterialDialog myDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showdiage_gps);

        //---------------------------- Fonts Setting ----------------------------
        FontDTAC = Typeface.createFromAsset(getAssets(), "DTAC2013_Rg.ttf");
        //---------------------------- Fonts Setting ----------------------------
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The check runs on every resume instead of once in onCreate, because the user returns
        // here from the settings screen and the provider state may have changed in between.
        if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            openGPS();
        } else {
            finish();
        }
    }

    public void openGPS() {
        // Stops a second dialog from stacking when onResume fires while the first is still
        // visible; a dialog that was dismissed is rebuilt from scratch.
        if ((myDialog == null) || (!myDialog.isShowing())) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .iconRes(R.mipmap.ic_launcher)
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
}
