package ccm.sys.trackme;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in Robolectric, its host: the launcher activity that the manifest declares, with
 * the stand-in servers up, and prints what the main screen shows.
 */
public class Start extends AppHarness {

    @Test
    public void start() throws Exception {
        // Uses the manifest's launcher entry, so this follows whatever activity the app declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume, as a real launch would.
        Activity main = Robolectric.buildActivity(activity, launch).setup().get();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity: " + activity.getName());
        System.out.println("Title: " + ((TextView) main.findViewById(R.id.toolbar_title)).getText());
        System.out.println("Button: " + ((TextView) main.findViewById(R.id.txtStartStop)).getText());
    }
}
