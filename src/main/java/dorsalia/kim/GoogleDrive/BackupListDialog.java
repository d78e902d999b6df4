/*
 * Shows the Drive backups as a list of their timestamps and lets the user pick one to restore or
 * delete one. The constructor turns each name-to-ID pair of the given map into a BackupEntry,
 * newest first, and the inner adapter draws those entries and sends deletions through DriveClient.
 * A long press stores the entry's file ID in selectedFileId and dismisses the dialog, and the
 * opener reads that field in its dismiss listener. A deletion removes the entry from both the list
 * and the caller's map, so the caller sees the change once the dialog closes.
 */
package dorsalia.kim.GoogleDrive;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.util.AndroidUtils;

public class BackupListDialog extends Dialog {
    /**
     * The caller's own map of backup file name to Drive file ID, not a copy, so removals made here
     * are seen by the caller.
     */
    private final TreeMap<String, String> backupFiles;
    private final BackupAdapter adapter = new BackupAdapter();
    private final ArrayList<BackupEntry> entries = new ArrayList<>();
    private final DriveClient driveClient;

    /**
     * Empty means nothing was chosen. It stays empty when the dialog closes through the back
     * button or any way other than a long press.
     */
    String selectedFileId = "";

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * The position indexes entries directly, which holds because the adapter draws entries in that
     * same order. Returning true consumes the long press.
     */
    private boolean onEntryLongClicked(AdapterView parent, View view, int position, long id) {
        BackupEntry entry = entries.get(position);
        selectedFileId = entry.fileId;
        dismiss();
        return true;
    }

    static class BackupEntry {
        String fileName;
        String displayDate;
        String fileId;

        BackupEntry(String fileName, String displayDate, String fileId) {
            this.fileName = fileName;
            this.displayDate = displayDate;
            this.fileId = fileId;
        }
    }

    class BackupAdapter extends BaseAdapter {
        class ViewHolder {
            TextView nameView;
            ImageView deleteButton;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * The delete request is sent only from the OK action, and cancelling does nothing. The
         * message is filled with the entry's display date.
         */
        private void confirmDelete(BackupEntry entry, View v) {
            Runnable okAction = () -> deleteEntry(entry);
            Context context = BackupListDialog.this.getContext();
            String title = context.getString(R.string.string_079);
            String msg = AndroidUtils.getFormattedString(context, R.string.string_080, entry.displayDate);
            String okText = context.getString(R.string.string_024);
            String cancelText = context.getString(R.string.string_023);
            AndroidUtils.createHtmlDialog(context, title, msg, okText, cancelText, okAction, null);
        }

        /**
         * Runs after Drive reports the deletion. The entry is removed from the list by identity
         * and the list is redrawn. Its name is also dropped from the shared map, so the caller's
         * newest-backup label stays right.
         */
        private void onDeleteSuccess(BackupEntry entry, Void aVoid) {
            entries.remove(entry);
            adapter.notifyDataSetChanged();
            backupFiles.remove(entry.fileName);
        }

        private void onDeleteFailure(Exception ex) {
            AndroidUtils.showHtmlDialog(BackupListDialog.this.getContext(),
                    BackupListDialog.this.getContext().getString(R.string.string_077),
                    BackupListDialog.this.getContext().getString(R.string.string_078));
        }

        /**
         * The request runs on DriveClient's background executor and the listeners are called later
         * on the main thread, so the row stays visible until success.
         */
        private void deleteEntry(BackupEntry entry) {
            driveClient.deleteFile(entry.fileId).addOnSuccessListener(
                    aVoid -> onDeleteSuccess(entry, aVoid)
            ).addOnFailureListener(ex -> onDeleteFailure(ex));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated, with its views cached in a ViewHolder tag, only when no
            // recycled row is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(BackupListDialog.this.getContext())
                        .inflate(R.layout.activity_google_drive_sub_dialog_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.txt_item);
                holder.deleteButton = convertView.findViewById(R.id.btn_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BackupEntry entry = entries.get(position);
            holder.nameView.setText(entry.displayDate);
            // The listener is set again on every call because a recycled row may now show a
            // different entry.
            holder.deleteButton.setOnClickListener(view -> confirmDelete(entry, view));

            return convertView;
        }
    }

    @SuppressLint("DefaultLocale")
    BackupListDialog(Context context, TreeMap<String, String> backupFiles,
                     DriveClient driveClient) {
        super(context);
        this.driveClient = driveClient;
        this.backupFiles = backupFiles;
        for (Map.Entry<String, String> item : backupFiles.entrySet()) {
            String fileName = item.getKey();
            String fileId = item.getValue();

            // The caller keeps only names that start with the 17-character 'LottoDrawMachine_' and
            // are 34 long. Characters 17 to 30 therefore hold the year (4 digits) and then month,
            // day, hour, minute and second (2 each), and 0 is passed as the fallback for a part
            // that does not parse.
            int y = AndroidUtils.parseIntOr(fileName.substring(17, 21), 0);
            int M = AndroidUtils.parseIntOr(fileName.substring(21, 23), 0);
            int d = AndroidUtils.parseIntOr(fileName.substring(23, 25), 0);
            int h = AndroidUtils.parseIntOr(fileName.substring(25, 27), 0);
            int m = AndroidUtils.parseIntOr(fileName.substring(27, 29), 0);
            int s = AndroidUtils.parseIntOr(fileName.substring(29, 31), 0);

            // Date parts lose their leading zeros while time parts keep two digits, so a month of
            // '03' shows as 3 but a minute of '05' stays 05.
            String dateStr = String.format("%d/%d/%d %02d:%02d:%02d", y, M, d, h, m, s);
            BackupEntry entry = new BackupEntry(fileName, dateStr, fileId);
            entries.add(entry);
        }

        // The digits have a fixed width and run from year down to second, so sorting the names in
        // reverse text order puts the newest backup first.
        Collections.sort(entries, (a, b) -> b.fileName.compareTo(a.fileName));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_google_drive_sub_dialog);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);

        // Closing here leaves selectedFileId empty, which the opener reads as no restore.
        findViewById(R.id.btn_go_back).setOnClickListener(view -> onCancelClicked(view));

        // A long press selects the backup to restore.
        listView.setOnItemLongClickListener(
                (adapterView, view, pos, id) -> onEntryLongClicked(
                        adapterView, view, pos, id));
    }
}
