/*
 * Fetches the version name published at GlobalVariables' version URL and compares it with the
 * installed versionName. If the trimmed result is non-blank and differs, it opens
 * ShowDiageVersionActivity with that name in the "version" extra. The request runs through Ion and
 * answers on its callback, so onStartCommand returns at once. The service stops itself only from
 * that callback, using its own startId.
 */
package ccm.sys.trackme;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * Asks the app site for the newest version name and, when it differs from the installed one,
 * offers it through ShowDiageVersionActivity; then stops itself.
 */
public class VersionService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        GlobalVariables gvar = (GlobalVariables) getApplicationContext();

        // The application context stays alive while the request runs.
        Ion.with(gvar)
                .load(gvar.getVERSION_URL())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A failed request, a null body or a blank body all count as no update.
                        // Trimming makes "2.0\n" compare as "2.0".
                        if (e == null && result != null && !result.trim().equals("")
                                && !result.trim().equals(installedVersion())) {
                            Intent i = new Intent(getApplicationContext(), ShowDiageVersionActivity.class);
                            // NEW_TASK is required when an activity is started from a service
                            // context.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra("version", result.trim());
                            startActivity(i);
                        }
                        stopSelf(startId);
                    }
                });

        // NOT_STICKY means that if the process is killed during the check, the system does not
        // restart the service to retry it.
        return START_NOT_STICKY;
    }

    private String installedVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // An empty installed name differs from any non-blank published name, so in that case
            // the offer is always shown.
            return "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
