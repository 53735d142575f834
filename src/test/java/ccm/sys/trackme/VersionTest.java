/*
 * Tests the update path from launch to install. launch builds TrackMeActivity, runs the
 * VersionService it starts, and waits until that service stops itself. When the site publishes the
 * installed version, nothing is offered; with "2.0\n", ShowDiageVersionActivity is offered "2.0"
 * and shows it. download gives the app a known signer, accepts the offer, waits for the file in
 * the app's Download folder, and then registers the signer the archive carries. A matching signer
 * ends in an ACTION_VIEW install intent for a readable content URI. A different signer deletes the
 * file and reports the failure in the progress dialog.
 */
package ccm.sys.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class VersionTest extends AppHarness {

    /** Launches the main screen and runs the VersionService that it starts, until it stops itself. */
    private void launch() throws Exception {
        Robolectric.buildActivity(TrackMeActivity.class).setup();
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(VersionService.class.getName(), check.getComponent().getClassName());
        // The service runs from the exact intent that the launch recorded.
        ServiceController<VersionService> service = Robolectric.buildService(VersionService.class, check).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void launchOffersOnlyAnotherVersion() throws Exception {
        launch();
        // Equal versions start no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The trailing newline checks that the published name is trimmed both before comparing and
        // before it is passed on.
        site.setVersion("2.0\n");
        launch();
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowDiageVersionActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("2.0", offer.getStringExtra("version"));
        Robolectric.buildActivity(ShowDiageVersionActivity.class, offer).setup();
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains("(Ver.2.0)"));
    }

    /**
     * Offers version 2.0 and takes the download; once the file is written, and before the main
     * thread hears of it, the device's package parser is told what signer the archive carries.
     */
    private File download(Signature signer, ShowDiageVersionActivity[] activity) throws Exception {
        site.setDownload("the new package".getBytes());
        // The installed package gets a signer that the archive is compared against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        activity[0] = Robolectric.buildActivity(ShowDiageVersionActivity.class,
                new Intent(app, ShowDiageVersionActivity.class).putExtra("version", "2.0")).setup().get();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // Kept in the app's own storage, where no other app can replace it after the signer check.
        File folder = new File(app.getFilesDir(), "Download");
        File[] written = folder.listFiles();
        // Waits up to about ten seconds for a file of at least 15 bytes, which is the length of
        // the body "the new package".
        for (int i = 0; i < 1000 && (written.length == 0 || written[0].length() < 15); i++) {
            Thread.sleep(10);
            written = folder.listFiles();
        }
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[] {signer};
        // The signer is registered only once the whole body is written, and it is tied to the
        // final file path.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(written[0].getAbsolutePath(), archive);
        return written[0];
    }

    @Test
    public void installsOnlyAPackageFromTheSameSigner() throws Exception {
        // A one-element array lets download hand the created activity back to the test along with
        // the file.
        ShowDiageVersionActivity[] activity = new ShowDiageVersionActivity[1];
        File apk = download(new Signature("0a0b"), activity);
        waitFor(() -> activity[0].isFinishing());
        Intent install = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent has to grant read access, because the installer reads the package
        // through a content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the URI through the content resolver shows that a provider serves it and that
        // it names the downloaded file.
        try (Cursor shared = app.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(apk.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        // The matching file is kept so the installer can read it.
        assertTrue(apk.exists());
    }

    @Test
    public void deletesAPackageFromAnotherSigner() throws Exception {
        ShowDiageVersionActivity[] activity = new ShowDiageVersionActivity[1];
        File apk = download(new Signature("0c0d"), activity);
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView count = progress.getCustomView().findViewById(R.id.upload_count);
        // The negative button becomes enabled once the download and the signer check are over.
        waitFor(() -> progress.getActionButton(DialogAction.NEGATIVE).isEnabled());
        assertEquals("ไม่สามารถดาวน์โหลดได้ในขณะนี้", count.getText().toString());
        // The mismatched file is deleted, the activity stays open, and no install is started.
        assertFalse(apk.exists());
        assertFalse(activity[0].isFinishing());
        assertNull(shadowOf(activity[0]).getNextStartedActivity());
    }
}
