/*
 * Offers a newer app version, downloads the package into private storage, checks that it is signed
 * by the same certificates as the installed app, and hands it to the system installer. onCreate
 * reads the version string from the "version" intent extra, and when extras exist openVersion asks
 * the user. Accepting calls download, which first shows the progress dialog from
 * showCustomViewDownloadProgress so that progressBar, uploadCount and both action buttons are
 * bound before the Ion request uses them. The completion callback then takes one of three
 * branches: it installs and finishes, deletes a package whose signers differ, or reports a failure
 * and enables retry.
 */
package ccm.sys.trackme;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class ShowDiageVersionActivity extends AppCompatActivity {

    //Font
    Typeface FontDTAC;

    //Dialog
    MaterialDialog myDialog;
    /**
     * Progress dialog built by showCustomViewDownloadProgress, kept apart from myDialog, which
     * holds the version prompt.
     */
    MaterialDialog dialog;

    //GlobalVariables
    GlobalVariables gvar;

    //Ion
    Future<File> downloading;
    /**
     * Rebound from the progress dialog's custom view on every showCustomViewDownloadProgress call;
     * Ion advances it during the transfer and the failure branches reset it to 0.
     */
    ProgressBar progressBar;
    /**
     * Cached action buttons of the progress dialog: the positive one cancels and leaves, the
     * negative one retries, and the download callback toggles whether each is enabled.
     */
    private View positiveAction;
    private View negativeAction;
    TextView uploadCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showdiage_gps);

        //---------------------------- Global Variables ----------------------------
        gvar = ((GlobalVariables) getApplicationContext());
        //---------------------------- Global Variables ----------------------------

        //---------------------------- Fonts Setting ----------------------------
        FontDTAC = Typeface.createFromAsset(getAssets(), "DTAC2013_Rg.ttf");
        //---------------------------- Fonts Setting ----------------------------

        Bundle extras = getIntent().getExtras();
        // Without extras no prompt is shown and the activity stays open with just its layout; with
        // extras but no "version" key, getString returns null and the prompt text reads
        // "Ver.null".
        if (extras != null) {
            openVersion(extras.getString("version"));
        }
    }

    public void openVersion(String txtVersion) {
        if ((myDialog == null) || (!myDialog.isShowing())) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .iconRes(R.mipmap.ic_launcher)
                    .limitIconToDefaultSize()
                    .typeface(FontDTAC, FontDTAC)
                    .cancelable(false)
                    .title("อัพเดทเวอร์ชั่น")
                    .content("แอปพลิเคชั่นนี้มีเวอร์ชั่นที่ใหม่กว่า (Ver." + txtVersion + ") คุณต้องการดาวน์โหลดเวอร์ชั่นนี้ ตอนนี้หรือไม่")
                    .positiveText("ดาวน์โหลด")
                    .negativeText("ยกเลิก")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            download();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Declining closes the activity without downloading anything.
                            finish();
                        }
                    });
            myDialog = builder.build();
            myDialog.show();
        }
    }

    /**
     * Builds the download dialog and binds the views that download and its callback write to.
     * Every call, including each retry, creates a new dialog and rebinds the fields to it. The
     * positive button cancels the transfer held in downloading and closes the activity; the
     * negative button starts download again.
     */
    public void showCustomViewDownloadProgress() {
        dialog = new MaterialDialog.Builder(this)
                .title("กำลังดาวน์โหลดข้อมูล")
                .typeface(FontDTAC, FontDTAC)
                .cancelable(false)
                .customView(R.layout.dialog_customview_progress, true)
                .positiveText("ยกเลิก")
                .negativeText("ลองใหม่")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Stops the in-flight Ion transfer before the activity finishes.
                        downloading.cancel();
                        finish();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        download();
                    }
                })
                .show();

        uploadCount = dialog.getCustomView().findViewById(R.id.upload_count);
        uploadCount.setTypeface(FontDTAC);
        progressBar = dialog.getCustomView().findViewById(R.id.progress);
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        negativeAction = dialog.getActionButton(DialogAction.NEGATIVE);

        // Setting ProgressBar Color
        MDTintHelper.setTint(progressBar, ThemeSingleton.get().widgetColor == 0 ? ContextCompat.getColor(this, R.color.colorPrimary) : ThemeSingleton.get().widgetColor);

        dialog.show();
        // Retry stays disabled while a transfer runs; only the two failure branches of the
        // download callback enable it again.
        negativeAction.setEnabled(false);
    }

    public void download() {
        showCustomViewDownloadProgress();

        // The app's own storage: no other app can replace the package after the signer check.
        String PATH = getFilesDir() + "/Download/";
        File file = new File(PATH);
        file.mkdirs();
        // The millisecond timestamp gives each attempt its own file name, so a retry writes a new
        // file instead of reusing a partly written one from an earlier attempt.
        final File outputFile = new File(file, "sanyoworktime-" + System.currentTimeMillis() + ".apk");

        downloading = Ion.with(this)
                .load(gvar.getDOWNLOAD_URL())
                .progressBar(progressBar)
                .progressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Shows the raw counts Ion reports; for example, 2048 received of 8192
                        // appears as "2048 / 8192".
                        uploadCount.setText(downloaded + " / " + total);
                    }
                })
                .write(outputFile)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        // The transfer finished without error, but the package is not signed like
                        // the installed app. The file is deleted, the same message as a network
                        // failure is shown, and both buttons are enabled.
                        if (e == null && result != null && !hasSameSigner(result)) {
                            result.delete();
                            progressBar.setProgress(0);
                            positiveAction.setEnabled(true);
                            negativeAction.setEnabled(true);

                            uploadCount.setText("ไม่สามารถดาวน์โหลดได้ในขณะนี้");
                        } else if (e == null) {
                            uploadCount.setText("ดาวน์โหลดข้อมูลเสร็จสมบูรณ์");
                            positiveAction.setEnabled(true);
                            negativeAction.setEnabled(false);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // getUriForFile needs a FileProvider declared with the authority
                            // packageName + ".fileprovider" whose paths cover this file, otherwise
                            // it throws IllegalArgumentException.
                            intent.setDataAndType(FileProvider.getUriForFile(ShowDiageVersionActivity.this, getPackageName() + ".fileprovider", result), "application/vnd.android.package-archive");
                            // NEW_TASK lets the installer keep running after this activity
                            // finishes just below; the read grant lets it open the private file.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);

                            // Both the progress dialog and the activity close only after the
                            // installer intent has been sent.
                            dialog.dismiss();
                            finish();

                        } else {
                            // Any exception reported by Ion lands here: progress resets to 0 and
                            // both buttons are enabled so the user can either leave or retry.
                            progressBar.setProgress(0);
                            positiveAction.setEnabled(true);
                            negativeAction.setEnabled(true);

                            uploadCount.setText("ไม่สามารถดาวน์โหลดได้ในขณะนี้");
                        }
                    }
                });
    }

    /**
     * Returns true only when the archive parses, carries at least one signature, and its set of
     * signatures equals the installed app's set. Because sets are compared, order and duplicates
     * do not matter, but one extra or missing certificate on either side gives false.
     */
    private boolean hasSameSigner(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException ex) {
            // If the app's own package cannot be looked up, the download is treated as not
            // matching.
            return false;
        }
    }
}
