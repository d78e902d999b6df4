package dorsalia.kim.GoogleDrive;

import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Performs read/write operations on Drive files via the REST API.
 */
public class DriveClient {

    /**
     * The Drive service.
     */
    private final Drive drive;

    /**
     * Executor.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Set by findOrCreateFolder and used as the parent of new files; it is null before
     * ensureFolder has run. All calls share one single-thread executor, so a task queued after
     * ensureFolder runs after it and sees this value.
     */
    private String folderId;

    /**
     * Creates a new helper for Google Drive REST API operations.
     */
    public DriveClient(Drive googleDriveService) {
        drive = googleDriveService;
    }

    /**
     * Creates a text file in the backup folder and returns its file ID.
     */
    private String createEmptyFile() throws IOException {

        // Placeholder name and text type, both replaced by updateFileContent.
        File metadata = new File()
                .setParents(Collections.singletonList(folderId))
                .setMimeType("text/plain")
                .setName("Untitled file");

        File googleFile = drive.files().create(metadata).execute();
        if (googleFile == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        return googleFile.getId();
    }

    /**
     * Returns a {@link FileList} containing all the visible files.
     */
    private FileList queryFiles() throws IOException {
        // No folder or name filter; the caller skips folders and non-backup names. Later pages are
        // appended to the first.
        FileList files = drive.files().list().setSpaces("drive").execute();
        String pageToken = files.getNextPageToken();
        while (pageToken != null) {
            FileList page = drive.files().list().setSpaces("drive").setPageToken(pageToken).execute();
            files.getFiles().addAll(page.getFiles());
            pageToken = page.getNextPageToken();
        }
        return files;
    }

    /**
     * Searches untrashed folders page by page for "SampleSoft.LottoDrawMachine". The folder is
     * created, with no parent, only after the last page has been searched without a match. A
     * failed request fails the task with its own error. Returns null only to fit Tasks.call.
     */
    private Void findOrCreateFolder() throws IOException {
        FileList files;
        String pageToken = null;
        do {
            try {
                files = drive.files().list()
                        .setQ("mimeType='application/vnd.google-apps.folder' and trashed=false")
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

            String lotteryFolderId = "";
            for (File file : files.getFiles()) {
                if (file.getName().equals("SampleSoft.LottoDrawMachine")) {
                    System.out.printf("Found file: %s (%s)\n",
                            file.getName(), file.getId());
                    lotteryFolderId = file.getId();
                    break;
                }

            }

            if (lotteryFolderId.isEmpty()) {
                // A non-null token means more pages remain, so the loop continues with the next
                // one.
                pageToken = files.getNextPageToken();
                if (pageToken != null)
                    continue;

                File folderMetadata = new File();
                folderMetadata.setName("SampleSoft.LottoDrawMachine");
                folderMetadata.setMimeType("application/vnd.google-apps.folder");

                File folder = drive.files().create(folderMetadata)
                        .setFields("id")
                        .execute();
                lotteryFolderId = folder.getId();
            }

            folderId = lotteryFolderId;
            break;
        } while (true);

        return null;
    }

    /**
     * Opens the file identified by {@code fileId} and returns a {@link Pair} of its name and
     * contents.
     */
    private Pair<String, byte[]> downloadFileContent(String fileId) throws IOException {
        // Two requests: one for metadata to get the name, then one for the media content.
        String fileName = drive.files().get(fileId).execute().getName();

        try (InputStream in = drive.files().get(fileId).executeMediaAsInputStream()) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int bufferSize = 20480;
            byte[] buf = new byte[bufferSize];
            int cnt;

            // Reads in 20480-byte chunks until read returns -1, copying only the cnt bytes filled
            // each pass.
            while((cnt = in.read(buf)) != -1)
                content.write(buf, 0, cnt);
            byte[] rv = content.toByteArray();
            content.close();

            return Pair.create(fileName, rv);
        }
    }

    private Void deleteFileById(String fileId) throws IOException {
        // Drive's files.delete removes the file permanently, skipping the trash.
        drive.files().delete(fileId).execute();
        return null;
    }

    /**
     * Updates the file identified by {@code fileId} with the given {@code name} and {@code
     * content}.
     */
    private Void updateFileContent(String fileName, byte[] content, String fileId) throws IOException {
        File metadata = new File()
                .setName(fileName);
        metadata.setMimeType("application/octet-stream");

        // No content type is given here; the metadata above sets octet-stream.
        ByteArrayContent contentStream = new ByteArrayContent(null, content);
        drive.files().update(fileId, metadata, contentStream).execute();

        return null;
    }

    /**
     * Returns a {@link Task} that creates a text file in the backup
     * folder and returns its file ID.
     */
    public Task<String> createFile() {
        // Tasks run one at a time, in call order, on the single executor. Listeners added without
        // an executor run on the main thread.
        return Tasks.call(executor, () -> createEmptyFile());
    }

    public Task<Void> ensureFolder() {
        return Tasks.call(executor, () -> findOrCreateFolder());
    }

    /**
     * Returns a {@link Task} that returns a {@link FileList} containing all the visible files.
     */
    public Task<FileList> listFiles() {
        return Tasks.call(executor, () -> queryFiles());
    }

    /**
     * Returns a {@link Task} that opens the file identified by {@code fileId} and returns a
     * {@link Pair} of its name and contents.
     */
    public Task<Pair<String, byte[]>> downloadFile(String fileId) {
        return Tasks.call(executor, () -> downloadFileContent(fileId));
    }

    public Task<Void> deleteFile(String fileId) {
        return Tasks.call(executor, () -> deleteFileById(fileId));
    }

    /**
     * Returns a {@link Task} that updates the file identified by {@code fileId} with the given
     * {@code name} and {@code content}.
     */
    public Task<Void> updateFile(String fileId, String fileName, byte[] content) {
        return Tasks.call(executor, () -> updateFileContent(fileName, content, fileId));
    }
}
