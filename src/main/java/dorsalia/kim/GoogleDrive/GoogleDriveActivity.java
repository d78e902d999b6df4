/*
 * Lets the signed-in user back up the local lottery database to Drive and restore it from a chosen
 * backup. onCreate starts sign-in, and initDrive builds a DriveClient, makes sure the backup
 * folder exists, then lists Drive files into backupFiles, which both the newest-backup label and
 * BackupListDialog read. A backup creates an empty Drive file and then uploads the database bytes
 * under a timestamped name. A restore downloads the chosen file to a local path and, after
 * confirmation, copies its rows into the live database. Errors and most results are handed back to
 * the caller by showAlert, which also finishes the activity.
 */
package dorsalia.kim.GoogleDrive;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.database.LottoDatabase;
import dorsalia.kim.database.RestoreDatabase;
import dorsalia.kim.dialog.LoadingDialog;
import dorsalia.kim.util.AndroidUtils;
import dorsalia.kim.util.PreferenceHelper;

public class GoogleDriveActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds at most one loading dialog, because showProgress dismisses the current one before
     * showing another.
     */
    LoadingDialog progressDialog;

    TextView lastBackupInfoView;

    /**
     * Maps backup file name to Drive file ID in ascending name order, so lastKey is the newest
     * backup. The same map object is passed to BackupListDialog, which removes deleted entries
     * from it.
     */
    TreeMap<String, String> backupFiles = new TreeMap<>();

    /**
     * Null until initDrive runs after a successful sign-in. While it is null, backup and restore
     * return at once.
     */
    DriveClient driveClient;

    private static final int REQUEST_CODE_SIGN_IN = 1;
    private static final int REQUEST_CODE_REFERRER = 2;

    // Deletes local copies of downloaded backup files.
    void deleteOldBackups() {
        String prefix = "LottoDrawMachine_";
        String suffix = ".db";
        // The name is built in the backup pattern only to get RestoreDatabase's path, and just the
        // parent folder of that path is used.
        String dbPath = new RestoreDatabase(this, prefix + "20200201094631" + suffix).getDbPath();
        File parentFolder = new File(new File(dbPath).getParent());
        File[] files = parentFolder.listFiles();
        // listFiles returns null when the folder is missing or can't be read, and then there is
        // nothing to delete.
        if (files == null)
            return;

        for(File f : files) {
            if (f.isDirectory())
                continue;

            String fName = f.getName();

            if (!fName.startsWith(prefix))
                continue;

            if (!fName.endsWith(suffix) && !fName.endsWith(".db-journal"))
                continue;

            // The prefix (17 characters) plus 14 timestamp digits makes 31, so a backup copy is 34
            // long with '.db' and its journal is 42 long with '.db-journal'. Files of any other
            // length are skipped.
            int nameLen = fName.length();
            if (nameLen != 34 && nameLen != 42)
                continue;

            f.delete();
        }

    }

    @SuppressLint("DefaultLocale")
    void updateLastBackupInfo() {
        // With no backups listed, the label shows a fixed text instead of a date.
        if (backupFiles.size() > 0) {
            String fileName = backupFiles.lastKey();
            // lastIndexOf('_') finds the underscore that ends the prefix, at index 16, so pos + 1
            // is 17. The slices then follow the 4-2-2-2-2-2 digit layout of the timestamp, and 0
            // is passed as the fallback for a part that does not parse.
            int pos = fileName.lastIndexOf('_');
            int y = AndroidUtils.parseIntOr(fileName.substring(pos + 1, pos + 5), 0);
            int M = AndroidUtils.parseIntOr(fileName.substring(pos + 5, pos + 7), 0);
            int d = AndroidUtils.parseIntOr(fileName.substring(pos + 7, pos + 9), 0);
            int h = AndroidUtils.parseIntOr(fileName.substring(pos + 9, pos + 11), 0);
            int m = AndroidUtils.parseIntOr(fileName.substring(pos + 11, pos + 13), 0);
            int s = AndroidUtils.parseIntOr(fileName.substring(pos + 13, pos + 15), 0);
            lastBackupInfoView.setText(String.format("%s %d/%d/%d %02d:%02d:%02d",
                    getString(R.string.string_047), y, M, d, h, m, s));
        } else {
            lastBackupInfoView.setText(getString(R.string.string_058));
        }
    }

    void showProgress(String msg) {
        if (progressDialog != null)
            progressDialog.dismiss();

        progressDialog = LoadingDialog.show(this, "", msg, false);
        // The dialog is not cancelable, so it stays up during a Drive request until hideProgress
        // or the next showProgress closes it.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // The orientation is not set on API level 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Drive access is limited to the drive.file scope, which covers only files this app created or
     * opened.
     */
    private void initDrive(Account account) {
        showProgress(getString(R.string.string_046));

        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(account);
        // The root URL can be overridden through the 'pref_drive_root_url' preference. Otherwise
        // the library's default endpoint is used.
        Drive googleDriveService =
                new Drive.Builder(
                        new NetHttpTransport(),
                        new GsonFactory(),
                        credential)
                        .setRootUrl(PreferenceHelper.readString(this, "pref_drive_root_url", Drive.DEFAULT_ROOT_URL))
                        .setApplicationName(getString(R.string.app_name))
                        .build();

        driveClient = new DriveClient(googleDriveService);
        // DriveClient runs its calls one at a time on a single-thread executor. ensureFolder
        // therefore finishes, and sets the folder ID that createFile uses, before any request
        // queued later starts, even one from an early backup tap. The progress shown above is
        // hidden when the file listing ends.
        driveClient.ensureFolder().addOnSuccessListener(aVoid -> onDriveReady(aVoid))
                .addOnFailureListener(ex -> onDriveInitFailure(ex));
    }

    private void onDriveReady(Void aVoid) {
        loadBackupList();
    }

    /**
     * Signs out without a message of its own, then reports the error and closes through showAlert.
     */
    private void onDriveInitFailure(Exception exception) {
        exception.printStackTrace();
        signOut(false);
        showAlert(getString(R.string.string_056), getString(R.string.string_057));
    }

    /**
     * Also runs after each upload. Listed entries are added to backupFiles without clearing it
     * first, and put keeps one ID per name.
     */
    void loadBackupList() {
        driveClient.listFiles().addOnSuccessListener(
                (FileList files) -> onFilesListed(files)
        ).addOnFailureListener(e -> onListFailure(e));
    }

    private void onFilesListed(FileList files) {
        hideProgress();

        // The listing covers every visible file, not only the backup folder. Folders are therefore
        // skipped, and only names that start with the prefix and are 34 characters long (17 + 14
        // digits + '.db') count as backups.
        for (com.google.api.services.drive.model.File file : files.getFiles()) {
            if (file.getMimeType().equals("application/vnd.google-apps.folder")) {
                continue;
            }

            String name = file.getName();
            if (name.startsWith("LottoDrawMachine_") && name.length() == 34)
                backupFiles.put(file.getName(), file.getId());
        }

        updateLastBackupInfo();
    }

    private void onListFailure(Exception exception) {
        hideProgress();
        showAlert(getString(R.string.string_056),
                getString(R.string.string_057));
    }

    void restore() {
        if (driveClient == null)
            return;

        // There is nothing to choose from yet: the listing may still be loading, or it found no
        // backups.
        if (backupFiles.size() == 0) {
            showAlert(getString(R.string.string_065),
                    getString(R.string.string_066));
            return;
        }

        BackupListDialog listDialog = new BackupListDialog(this, backupFiles, driveClient);
        listDialog.show();
        // The dismiss listener runs however the dialog closes, whether after a long-press
        // selection or through its back button.
        listDialog.setOnDismissListener(dialogInterface -> onRestoreSelected(listDialog, dialogInterface));
    }

    private void onRestoreSelected(BackupListDialog listDialog, DialogInterface dialogInterface) {
        // The label is refreshed first because backups may have been deleted in the dialog. An
        // empty selectedFileId means the dialog was closed without a choice.
        updateLastBackupInfo();
        if (listDialog.selectedFileId.isEmpty())
            return;

        showProgress(getString(R.string.string_067));

        Task<Pair<String, byte[]>> task = driveClient.downloadFile(listDialog.selectedFileId);
        task.addOnSuccessListener(pair -> onDownloadSuccess(pair))
                .addOnFailureListener(e -> onDownloadFailure(e));
    }

    private void onDownloadSuccess(Pair<String, byte[]> pair) {
        hideProgress();

        String fileName = pair.first;
        byte[] content = pair.second;
        // The local copy is named after the downloaded Drive file, and deleteOldBackups removes
        // such copies on the next resume.
        RestoreDatabase db = new RestoreDatabase(this, fileName);
        // If writeFileBytes reports false, the restore stops before the live database is touched.
        if (!AndroidUtils.writeFileBytes(db.getDbPath(), content)) {
            showAlert(getString(R.string.string_065),
                    getString(R.string.string_068));
            return;
        }

        String title = getString(R.string.string_084);
        String msg = getString(R.string.string_085);
        String okText = getString(R.string.string_086);
        String cancelText = getString(R.string.string_023);
        // Nothing is replaced until the user confirms. Cancelling leaves the live data as it was,
        // with only the downloaded copy on disk.
        Runnable okAction = () -> restoreDatabase(db);
        AndroidUtils.createHtmlDialog(this, title, msg, okText, cancelText, okAction, null);
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // For example, it's becomes it''s, and a null value passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Replaces all rows of Lottery_info and Save_Nums in the live database with those of the
     * downloaded one. Both tables are emptied first, so afterwards only rows from the backup
     * remain. All of it is one transaction: a backup that can't be read leaves them as they were.
     */
    private void restoreDatabase(RestoreDatabase db) {
        LottoDatabase ldb = new LottoDatabase(this);
        ldb.open(true);
        ldb.beginTransaction();
        try {
            String sql = String.format("delete from %s;", "Lottery_info");
            ldb.execSql(sql);
            sql = String.format("delete from %s;", "Save_Nums");
            ldb.execSql(sql);

            // The downloaded copy is opened only after the deletes have run inside the
            // transaction. If opening it or a query throws, endTransaction in the finally block
            // runs without the success mark and the exception propagates.
            db.open(false);
            sql = String.format("select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s from %s;",
                    "f_title",
                    "f_machine_type",
                    "f_machine_type_string",
                    "f_start_num",
                    "f_spinner_11",
                    "f_spinner_12",
                    "f_spinner_21",
                    "f_spinner_22",
                    "f_save_dt",
                    "f_order",
                    "Lottery_info");
            Cursor c = db.query(sql);
            while(c.moveToNext()) {
                // Locale.US keeps the %d output in ASCII digits whatever the device locale is.
                // Text columns are escaped and quoted, while integer columns are written bare.
                // Columns are read by name, so their order in the backup doesn't matter.
                sql = String.format(Locale.US,
                        "insert into %s(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s) values('%s', %d, '%s', %d, %d, %d, %d, %d, '%s', %d);",
                        "Lottery_info",

                        "f_title",
                        "f_machine_type",
                        "f_machine_type_string",
                        "f_start_num",
                        "f_spinner_11",
                        "f_spinner_12",
                        "f_spinner_21",
                        "f_spinner_22",
                        "f_save_dt",
                        "f_order",

                        escapeSql(AndroidUtils.readStringColumn(c, "f_title")),
                        AndroidUtils.readIntColumn(c, "f_machine_type"),
                        escapeSql(AndroidUtils.readStringColumn(c, "f_machine_type_string")),
                        AndroidUtils.readIntColumn(c, "f_start_num"),
                        AndroidUtils.readIntColumn(c, "f_spinner_11"),
                        AndroidUtils.readIntColumn(c, "f_spinner_12"),
                        AndroidUtils.readIntColumn(c, "f_spinner_21"),
                        AndroidUtils.readIntColumn(c, "f_spinner_22"),
                        escapeSql(AndroidUtils.readStringColumn(c, "f_save_dt")),
                        AndroidUtils.readIntColumn(c, "f_order"));
                ldb.execSql(sql);
            }
            c.close();

            // Save_Nums has no f_title or f_order but has two number-list text columns, so its
            // insert uses a different mix of quoted and bare values.
            sql = String.format("select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s from %s;",
                    "f_machine_type",
                    "f_machine_type_string",
                    "f_start_num",
                    "f_spinner_11",
                    "f_spinner_12",
                    "f_spinner_21",
                    "f_spinner_22",
                    "f_nums1",
                    "f_nums2",
                    "f_save_dt",
                    "Save_Nums");
            c = db.query(sql);
            while(c.moveToNext()) {
                sql = String.format(Locale.US,
                        "insert into %s(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s) values(%d, '%s', %d, %d, %d, %d, %d, '%s', '%s', '%s');",
                        "Save_Nums",

                        "f_machine_type",
                        "f_machine_type_string",
                        "f_start_num",
                        "f_spinner_11",
                        "f_spinner_12",
                        "f_spinner_21",
                        "f_spinner_22",
                        "f_nums1",
                        "f_nums2",
                        "f_save_dt",

                        AndroidUtils.readIntColumn(c, "f_machine_type"),
                        escapeSql(AndroidUtils.readStringColumn(c, "f_machine_type_string")),
                        AndroidUtils.readIntColumn(c, "f_start_num"),
                        AndroidUtils.readIntColumn(c, "f_spinner_11"),
                        AndroidUtils.readIntColumn(c, "f_spinner_12"),
                        AndroidUtils.readIntColumn(c, "f_spinner_21"),
                        AndroidUtils.readIntColumn(c, "f_spinner_22"),
                        escapeSql(AndroidUtils.readStringColumn(c, "f_nums1")),
                        escapeSql(AndroidUtils.readStringColumn(c, "f_nums2")),
                        escapeSql(AndroidUtils.readStringColumn(c, "f_save_dt")));
                ldb.execSql(sql);
            }
            c.close();

            ldb.setTransactionSuccessful();
        } finally {
            ldb.endTransaction();
        }
        ldb.close();
        db.close();

        AndroidUtils.showToast(this, getString(R.string.string_074), Toast.LENGTH_LONG);

        // Closes the activity once the restore is done, skipping finish when it is already
        // finishing.
        if (!isFinishing())
            finish();
    }

    private void onDownloadFailure(Exception e) {
        hideProgress();
        showAlert(getString(R.string.string_065),
                getString(R.string.string_068));
    }

    void backup() {
        if (driveClient == null)
            return;

        showProgress(getString(R.string.string_051));

        // The yyyyMMddHHmmss pattern gives a 14-digit timestamp, so the name is 17 + 14 + 3 = 34
        // characters, the length that onFilesListed and BackupListDialog expect.
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = String.format("%s%s.db",
                "LottoDrawMachine_", fmt.format(date));

        // Works in two steps: createFile makes an empty placeholder in the backup folder, and
        // uploadBackup then gives that file ID its content and final name.
        driveClient.createFile().addOnSuccessListener(fileId -> uploadBackup(fileName, fileId))
                .addOnFailureListener(ex -> onBackupFailure(ex));
    }

    private void uploadBackup(String fileName, String fileId) {
        String dbPath = LottoDatabase.getDbPath(GoogleDriveActivity.this);
        File dbFile = new File(dbPath);
        // The whole live database file is read into memory and uploaded unchanged as octet-stream.
        byte[] dbContent = AndroidUtils.readFileBytes(dbFile);
        driveClient.updateFile(fileId, fileName, dbContent)
                .addOnSuccessListener(aVoid -> onUploadSuccess(aVoid))
                .addOnFailureListener(ex -> onUploadFailure(ex));
    }

    private void onUploadSuccess(Void aVoid) {
        hideProgress();
        // The list is reloaded so that the new backup enters backupFiles.
        loadBackupList();
        String title = getString(R.string.string_062);
        String msg = getString(R.string.string_053);
        showAlert(title, msg);
    }

    private void onUploadFailure(Exception exception) {
        hideProgress();
        showAlert(getString(R.string.string_063),
                getString(R.string.string_064));
    }

    private void onBackupFailure(Exception exception) {
        hideProgress();
        showAlert(getString(R.string.string_063),
                getString(R.string.string_064));
    }

    /**
     * Shows nothing itself. The title and message go into the launching intent with action
     * 'alert', that intent is returned as RESULT_OK, and the activity finishes.
     */
    void showAlert(String title, String msg) {
        Intent intent = getIntent();
        intent.putExtra("action", "alert");
        intent.putExtra("alert_title", title);
        intent.putExtra("alert_msg", msg);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * With showMessage false, as on the Drive-init failure path, the sign-out outcome is not
     * reported. With true, success and failure each end through showAlert.
     */
    void signOut(boolean showMessage) {

        Scope scope = new Scope("https://www.googleapis.com/auth/drive.file");
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(scope)
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        Task<Void> task = client.signOut();

        task.addOnSuccessListener(aVoid -> onSignOutSuccess(showMessage, aVoid))
                .addOnFailureListener(ex -> onSignOutFailure(showMessage, ex));
    }

    private void onSignOutSuccess(boolean showMessage, Void aVoid) {
        if (showMessage) {
            String title = getString(R.string.string_059);
            String msg = getString(R.string.string_060);
            showAlert(title, msg);
        }
    }

    private void onSignOutFailure(boolean showMessage, Exception exception) {
        if (showMessage) {
            String title = getString(R.string.string_059);
            String msg = getString(R.string.string_061);
            showAlert(title, msg);
        }
    }

    private void requestSignIn() {
        AndroidUtils.debugLog("devlog", "Requesting sign-in");

        Scope scope = new Scope("https://www.googleapis.com/auth/drive.file");
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(scope)
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // If the last signed-in account already granted the drive.file scope, the sign-in screen
        // is skipped and Drive is set up directly.
        if (GoogleSignIn.hasPermissions(account, scope)) {
            initDrive(account.getAccount());
        } else {
            startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // A cancelled or empty sign-in result is reported with the same strings as a
                // failed one.
                if (resultCode == RESULT_OK && resultData != null) {
                    Task<GoogleSignInAccount> getAccountTask =
                            GoogleSignIn.getSignedInAccountFromIntent(resultData);
                    getAccountTask
                            .addOnSuccessListener(
                                    googleSignInAccount -> onSignInSuccess(googleSignInAccount))
                            .addOnFailureListener(exception -> onSignInFailure(exception));
                } else {
                    showAlert(getString(R.string.string_056),
                            getString(R.string.string_057));
                }
                break;
            // Only a RESULT_OK return finishes here, 100 ms later through a Handler, passing back
            // the launching intent as RESULT_OK. Any other result keeps the activity open.
            case REQUEST_CODE_REFERRER:
                if (resultCode != RESULT_OK)
                    return;

                new Handler().postDelayed(() -> finishWithResult(), 100);

                break;
        }
    }

    private void finishWithResult() {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private void onSignInFailure(Exception exception) {
        showAlert(getString(R.string.string_056),
                getString(R.string.string_057));
    }

    private void onSignInSuccess(GoogleSignInAccount googleSignInAccount) {
        AndroidUtils.debugLog("devlog",
                "Signed in as " + googleSignInAccount.getEmail());
        initDrive(googleSignInAccount.getAccount());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_backup) {
            backup();

        } else if (id == R.id.btn_restore) {
            restore();

        } else if (id == R.id.btn_sign_out) {
            signOut(true);

        } else if (id == R.id.btn_go_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested through the override above, which skips it on API 26.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_google_drive);

        findViewById(R.id.btn_backup).setOnClickListener(this);
        findViewById(R.id.btn_restore).setOnClickListener(this);
        findViewById(R.id.btn_sign_out).setOnClickListener(this);

        lastBackupInfoView = findViewById(R.id.txt_last_backup_info);
        lastBackupInfoView.setText("");

        findViewById(R.id.btn_go_back).setOnClickListener(this);

        // Sign-in starts last, after the label and buttons are bound, because the Drive callbacks
        // update lastBackupInfoView.
        requestSignIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any loading dialog still showing so that it doesn't outlive the activity's
        // window.
        hideProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, and clears downloaded copies left from
        // earlier restores.
        deleteOldBackups();
    }
}
