/*
 * Robolectric tests of the Google Drive backup screen. They run against DriveServer, a local stub
 * of the Drive REST API that each test starts fresh and the app reaches through the
 * pref_drive_root_url preference. They cover sign-in and sign-out, finding or creating the app
 * folder, uploading the database, listing backups by name, deleting one, restoring one over both
 * tables, and cleaning up downloaded copies. The screen makes its Drive calls off the main thread,
 * so tests poll with waitFor while draining the main looper. The screen reports its outcome by
 * finishing with a result intent, which assertAlert reads.
 */
package dorsalia.kim.GoogleDrive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.database.LottoDatabase;
import dorsalia.kim.util.PreferenceHelper;
import drivestub.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveActivityTest {
    /**
     * Names of the form LottoDrawMachine_ plus a 14-digit yyyyMMddHHmmss time plus .db; B1 is
     * older than B2.
     */
    private static final String B1 = "LottoDrawMachine_20200102030405.db";
    private static final String B2 = "LottoDrawMachine_20211231235959.db";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Saved so tearDown can restore the default locale after a test changes it.
     */
    private final Locale locale = Locale.getDefault();
    private DriveServer server;

    @Before
    public void setUp() throws Exception {
        server = DriveServer.start();
        // Points the app's Drive client at the stub, so every request goes to this process.
        PreferenceHelper.writeString(ctx, "pref_drive_root_url", server.rootUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        Locale.setDefault(locale);
    }

    /**
     * Client without credentials for the stub, used to seed and change files without going through
     * the screen.
     */
    private Drive drive() {
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null)
                .setRootUrl(server.rootUrl()).setApplicationName("t").build();
    }

    private static com.google.api.services.drive.model.File file(String name) {
        return new com.google.api.services.drive.model.File().setName(name);
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds, and drains the main looper each
     * time so results posted from background threads are handled. Fails if the condition never
     * holds.
     */
    private static void waitFor(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    private static String info(Activity a) {
        return ((TextView) a.findViewById(R.id.txt_last_backup_info)).getText().toString();
    }

    // Opens the screen, plays the account chooser when it asks, and waits for the backup list.
    private GoogleDriveActivity open(boolean signIn) throws Exception {
        GoogleDriveActivity a = Robolectric.buildActivity(GoogleDriveActivity.class).setup().get();
        // A sign-in request is started only when no account is remembered, so its presence must
        // match signIn.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(signIn, r != null);
        if (signIn) {
            assertEquals(GoogleSignInClient.ACTION_SIGN_IN, r.intent.getAction());
            // Answers the chooser with an account name, as a successful pick would.
            shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@example.com"));
        }
        // The info text stays empty until the backup listing has finished.
        waitFor(() -> !info(a).isEmpty());
        return a;
    }

    /**
     * An alert comes back as a finishing activity whose result intent carries action "alert" and
     * the title and message strings.
     */
    private void assertAlert(Activity a, int title, int msg) {
        assertTrue(a.isFinishing());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("alert", r.getStringExtra("action"));
        assertEquals(ctx.getString(title), r.getStringExtra("alert_title"));
        assertEquals(ctx.getString(msg), r.getStringExtra("alert_msg"));
    }

    // Both tables, every column but _id, in row order.
    private String dump() {
        // Columns start at 1 to skip _id; each value ends with '|' and each row with a newline, so
        // a changed, added or dropped row changes the text.
        LottoDatabase db = new LottoDatabase(ctx).open(false);
        StringBuilder sb = new StringBuilder();
        for (String t : new String[]{"Lottery_info", "Save_Nums"}) {
            Cursor c = db.query("select * from " + t + " order by _id");
            while (c.moveToNext()) {
                for (int i = 1; i < c.getColumnCount(); i++)
                    sb.append(c.getString(i)).append('|');
                sb.append('\n');
            }
            c.close();
        }
        db.close();
        return sb.toString();
    }

    // Opens the restore list and long-presses its first backup, which is then downloaded.
    private ListView downloadFirstBackup(Activity a) throws Exception {
        a.findViewById(R.id.btn_restore).performClick();
        // Long-pressing row 0 starts the download, and the progress dialog gives way to the
        // confirmation once the download has finished.
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return lv;
    }

    private void confirm() {
        // Presses the positive button of the latest alert and runs what it posts to the main
        // looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInCancelledRestoreWithNoneBackAndSignOut() throws Exception {
        GoogleDriveActivity a = Robolectric.buildActivity(GoogleDriveActivity.class).setup().get();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // A cancelled sign-in finishes with the 056/057 alert.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertAlert(a, R.string.string_056, R.string.string_057);

        a = open(true);
        // With no backups the info shows string_058, and restore finishes with the 065/066 alert.
        assertEquals(ctx.getString(R.string.string_058), info(a));
        a.findViewById(R.id.btn_restore).performClick();
        assertAlert(a, R.string.string_065, R.string.string_066);

        // Remembered account; the folder is found, not made again.
        a = open(false);
        // The second open found the folder by name and type, so the stub still holds exactly one
        // file.
        assertEquals(1, server.files().size());
        assertEquals("SampleSoft.LottoDrawMachine", server.files().get(0).name);
        assertEquals("application/vnd.google-apps.folder", server.files().get(0).mimeType);
        // Going back finishes with no result intent, so the caller shows no alert.
        a.findViewById(R.id.btn_go_back).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getResultIntent());

        GoogleDriveActivity b = open(false);
        // Sign-out finishes asynchronously with the 059/060 alert, and the next open has to ask
        // for an account again.
        b.findViewById(R.id.btn_sign_out).performClick();
        waitFor(b::isFinishing);
        assertAlert(b, R.string.string_059, R.string.string_060);
        open(true);

        // A trashed folder is not used again
        drive().files().update(server.files().get(0).id, file(null).setTrashed(true)).execute();
        open(false);
        assertEquals(2, server.files().size());
        assertEquals("SampleSoft.LottoDrawMachine", server.files().get(1).name);
    }

    @Test
    public void backupThenRestoreReplacesBothTables() throws Exception {
        LottoDatabase db = new LottoDatabase(ctx).open(true);
        ContentValues v = new ContentValues();
        // Quotes and apostrophes in both tables must come back unchanged after backup and restore.
        v.put("f_title", "It's \"x\"");
        v.put("f_machine_type_string", "M'1");
        db.insert("Lottery_info", v);
        v.remove("f_title");
        v.put("f_nums1", "1,2'3");
        v.put("f_nums2", "\"4\"");
        db.insert("Save_Nums", v);
        db.close();
        String before = dump();

        GoogleDriveActivity a = open(true);
        a.findViewById(R.id.btn_backup).performClick();
        // A finished backup closes the screen with the 062/053 alert.
        waitFor(a::isFinishing);
        assertAlert(a, R.string.string_062, R.string.string_053);
        DriveServer.StoredFile folder = server.files().get(0), f = server.files().get(1);
        assertEquals(2, server.files().size());
        // The upload is named with a 14-digit time, sits in the app folder and holds exactly the
        // bytes of the database file.
        assertTrue(f.name, f.name.matches("LottoDrawMachine_\\d{14}\\.db"));
        assertEquals(Arrays.asList(folder.id), f.parents);
        assertArrayEquals(Files.readAllBytes(new File(LottoDatabase.getDbPath(ctx)).toPath()), f.content);
        // The screen adds the new name to backupFiles in the background after the upload, so the
        // test waits for it.
        waitFor(() -> a.backupFiles.containsKey(f.name));

        db = new LottoDatabase(ctx).open(true);
        // Both tables are changed so the restore has something to undo.
        db.execSql("update Save_Nums set f_nums1 = '9'");
        db.execSql("update Lottery_info set f_title = 'changed'");
        db.close();
        assertNotEquals(before, dump());

        GoogleDriveActivity b = open(false);
        // substring(17, 31) is the 14 digits after the 17-character prefix; for 20200102030405 the
        // info would show 2020/1/2 03:04:05.
        String when = new SimpleDateFormat("y/M/d HH:mm:ss").format(
                new SimpleDateFormat("yyyyMMddHHmmss").parse(f.name.substring(17, 31)));
        assertEquals(ctx.getString(R.string.string_047) + " " + when, info(b));
        assertEquals(1, downloadFirstBackup(b).getAdapter().getCount());
        assertEquals(ctx.getString(R.string.string_084),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The restore runs with Persian as the default locale, and tearDown puts the old one back.
        Locale.setDefault(new Locale("fa"));
        confirm();
        // A successful restore shows the string_074 toast, brings back the dumped rows exactly and
        // finishes the screen.
        assertEquals(ctx.getString(R.string.string_074), ShadowToast.getTextOfLatestToast());
        assertEquals(before, dump());
        assertTrue(b.isFinishing());
    }

    @Test
    public void unreadableBackupKeepsBothTables() throws Exception {
        // Builds a database with version 5 and only a one-column Lottery_info table, then uploads
        // it as B1 with a create followed by a content update.
        File bad = ctx.getDatabasePath("bad.db");
        bad.getParentFile().mkdirs();
        SQLiteDatabase s = SQLiteDatabase.openOrCreateDatabase(bad, null);
        s.execSQL("create table Lottery_info(f_title text)");
        s.setVersion(5);
        s.close();
        String id = drive().files().create(file(B1)).execute().getId();
        drive().files().update(id, file(B1), new ByteArrayContent(null, Files.readAllBytes(bad.toPath()))).execute();
        LottoDatabase db = new LottoDatabase(ctx).open(true);
        ContentValues v = new ContentValues();
        v.put("f_nums1", "1,2,3");
        db.insert("Save_Nums", v);
        db.close();
        String before = dump();

        downloadFirstBackup(open(true));
        // Confirming that restore throws and leaves the current tables as they were.
        assertThrows(RuntimeException.class, this::confirm);
        assertEquals(before, dump());
    }

    @Test
    public void listKeepsOnlyBackupNamesNewestFirstAndDeletes() throws Exception {
        Drive drive = drive();
        // B1 comes first, and after the 100 others the listing needs more than one page to reach
        // B2.
        drive.files().create(file(B1)).execute();
        // B2 comes after a full page of other files
        for (int i = 0; i < 100; i++)
            drive.files().create(file("other")).execute();
        // A name with 13 digits, one with 15, a wrong prefix and a folder with a valid name are
        // all left out of the list.
        for (String n : new String[]{B2, "LottoDrawMachine_2022010100000.db",
                "LottoDrawMachine_202201010000000.db", "LottoDrawMachinX_20220101000000.db"})
            drive.files().create(file(n)).execute();
        drive.files().create(file("LottoDrawMachine_20220101000000.db")
                .setMimeType("application/vnd.google-apps.folder")).execute();

        GoogleDriveActivity a = open(true);
        // backupFiles keeps B1 before B2, while the info line shows the newest backup, B2.
        assertEquals(Arrays.asList(B1, B2), Arrays.asList(a.backupFiles.keySet().toArray()));
        assertEquals(ctx.getString(R.string.string_047) + " 2021/12/31 23:59:59", info(a));

        a.findViewById(R.id.btn_restore).performClick();
        BackupListDialog d = (BackupListDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.findViewById(R.id.listView);
        // Rows list the newest backup first, with month and day unpadded and the time padded.
        View row0 = lv.getAdapter().getView(0, null, lv);
        View row1 = lv.getAdapter().getView(1, null, lv);
        assertEquals("2021/12/31 23:59:59", ((TextView) row0.findViewById(R.id.txt_item)).getText().toString());
        assertEquals("2020/1/2 03:04:05", ((TextView) row1.findViewById(R.id.txt_item)).getText().toString());

        // Deleting row 0 and confirming removes B2 from the stub and drops the list to one row.
        row0.findViewById(R.id.btn_delete).performClick();
        confirm();
        waitFor(() -> lv.getAdapter().getCount() == 1);
        for (DriveServer.StoredFile f : server.files())
            assertNotEquals(B2, f.name);
        // Closing the dialog refreshes the info line to B1 and leaves the screen open.
        d.findViewById(R.id.btn_go_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.string_047) + " 2020/1/2 03:04:05", info(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void resumeDeletesOnlyDownloadedCopies() throws Exception {
        ActivityController<GoogleDriveActivity> c =
                Robolectric.buildActivity(GoogleDriveActivity.class).setup();
        File dir = new File(LottoDatabase.getDbPath(ctx)).getParentFile();
        dir.mkdirs();
        // Only an exact 14-digit backup name ending in .db or .db-journal counts as a downloaded
        // copy; each name in kept differs from that form in one place.
        String[] gone = {"LottoDrawMachine_20200101000000.db", "LottoDrawMachine_20200101000000.db-journal"};
        String[] kept = {"LottoDrawMachine_2020010100000.db", "LottoDrawMachine_20200101000000.xy",
                "XottoDrawMachine_20200101000000.db", "LottoDrawMachine_20200101000000.db-journax"};
        for (String n : gone)
            assertTrue(new File(dir, n).createNewFile());
        for (String n : kept)
            assertTrue(new File(dir, n).createNewFile());
        // Resuming the screen runs the cleanup.
        c.pause().resume();
        for (String n : gone)
            assertFalse(n, new File(dir, n).exists());
        for (String n : kept)
            assertTrue(n, new File(dir, n).exists());
    }
}
