/*
 * Static helpers used across the app. Cursor readers look up columns by name. File helpers report
 * failure through null or false rather than by throwing. Dialog helpers build an AlertDialog and
 * show it at once. The rest wrap display metrics, hashing, package data and connectivity.
 */
package dorsalia.kim.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers shared by the screens: cursor columns, files, dialogs, toasts, logging and device
 * information.
 */
public class AndroidUtils {

    /**
     * A Runnable that receives arguments before it runs. showInputDialog adds the typed text as
     * the first argument.
     */
    public abstract static class ArgRunnable implements Runnable {
        /**
         * Each addArg call appends one array and nothing removes entries, so a runnable reused for
         * a second OK keeps the first text at index 0 and the new one at index 1.
         */
        private final List<Object[]> args = new ArrayList<>();

        private void addArg(Object... values) {
            args.add(values);
        }

        public int getArgCount() {
            return args.size();
        }

        public Object[] getArg(int i) {
            return args.get(i);
        }
    }

    // A NULL text column reads as "".
    public static String readStringColumn(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no column of
        // that name; the int and long readers behave the same way.
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    public static int readIntColumn(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static long readLongColumn(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public static int parseIntOr(String text, int fallback) {
        try {
            // A null or non-numeric text, such as "12a", throws NumberFormatException here, and
            // the method returns fallback.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads up to 8192 bytes per call until read returns -1; the stream is left open for its
        // owner to close.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public static String readStream(InputStream stream) throws IOException {
        // Bytes that are not valid UTF-8 become replacement characters instead of raising an
        // error.
        return new String(readAllBytes(stream), StandardCharsets.UTF_8);
    }

    // Returns null when the file cannot be read.
    public static byte[] readFileBytes(File file) {
        // try-with-resources closes the file on success and on failure.
        try (FileInputStream stream = new FileInputStream(file)) {
            return readAllBytes(stream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeFileBytes(String path, byte[] bytes) {
        // A file that already exists at path is overwritten from the start; an IOException makes
        // the method return false.
        try (FileOutputStream stream = new FileOutputStream(path)) {
            stream.write(bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getFormattedString(Context context, int resId, Object... args) {
        // args fill the format placeholders of the resource string, as in String.format.
        return context.getString(resId, args);
    }

    /**
     * Shows an HTML message with two buttons. ok runs only on the ok button, and cancel, when not
     * null, only on the cancel button.
     */
    public static void createHtmlDialog(Context context, String title, String htmlMessage,
                                        String okText, String cancelText,
                                        final Runnable ok, final Runnable cancel) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(Html.fromHtml(htmlMessage))
                .setPositiveButton(okText, (dialog, which) -> ok.run())
                .setNegativeButton(cancelText, (dialog, which) -> {
                    if (cancel != null) cancel.run();
                })
                .show();
    }

    public static void showHtmlDialog(Context context, String title, String htmlMessage) {
        // The button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(Html.fromHtml(htmlMessage))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showMessage(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * On ok the typed text becomes the runnable's first argument, and the runnable runs.
     */
    public static void showInputDialog(Context context, String title, String message,
                                       String initialText, final ArgRunnable runnable) {
        final EditText input = new EditText(context);
        input.setText(initialText);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Adds a one-element array, so the typed text is read back as getArg(n)[0];
                    // run is then called on the main thread.
                    runnable.addArg(input.getText().toString());
                    runnable.run();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showToast(Context context, String text) {
        // The two-argument form uses the short duration.
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void debugLog(String tag, String format, Object... args) {
        // The text is formatted before Log.d is called, even when debug output is filtered out; a
        // format that does not match args throws.
        Log.d(tag, String.format(format, args));
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(Context context, double dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3 dp at
        // density 1.5 is 4.5, plus 0.5 gives 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Filtering is on, which gives smoother pixels in the scaled bitmap.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // Lowercase hex digits of the MD5 of text's UTF-8 bytes.
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes each byte unsigned and %02x pads it to two digits, so
                // byte -1 gives "ff" and 5 gives "05"; a digest always gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns the empty string when the platform has no MD5 implementation.
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Empty when the package manager does not know this package name.
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so the result is false.
        return info != null && info.isConnected();
    }

    public static void sleepQuietly(long ms) {
        try {
            // An InterruptedException ends the sleep early and is swallowed, so the caller cannot
            // tell that the full time did not pass.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
