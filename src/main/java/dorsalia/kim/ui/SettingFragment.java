/*
 * Builds the settings list from R.xml.preferences and handles clicks on five preferences by key:
 * start tab, rating, sharing, Drive backup and restore, and wiping data. onCreateView looks those
 * preferences up and registers this fragment as their click listener, and onPreferenceClick
 * dispatches on the key; every path returns true, so a click always counts as handled. The start
 * tab is an index stored in pref_start_tab (0 last used tab, 1 My Games, 2 Results) that
 * MainActivity reads at startup, and its summary is refreshed on each resume and after a change.
 * getHostActivity supplies the activity, falling back to the context saved in onAttach.
 */
package dorsalia.kim.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.preference.Preference;

import java.util.ArrayList;

import dorsalia.kim.GoogleDrive.GoogleDriveActivity;
import dorsalia.kim.LottoDrawMachine.R;
import dorsalia.kim.database.LottoDatabase;
import dorsalia.kim.dialog.ChoiceDialog;
import dorsalia.kim.dialog.ChoiceItem;
import dorsalia.kim.util.AndroidUtils;
import dorsalia.kim.util.PreferenceHelper;

public class SettingFragment extends androidx.preference.PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        switch (key) {
            case "pref_start_tab" -> {
                return showStartTabDialog();
            }
            case "pref_rate_this_app" -> {
                return rateApp();
            }
            case "pref_share_this_app" -> {
                return shareApp();
            }
            case "pref_googledrive_backup_restore" -> {
                return openGoogleDriveBackup();
            }
            case "pref_data_initialize" -> {
                return confirmDataInitialize();
            }
            default -> {}
        }
        return true;
    }

    private Preference startTabPreference;

    /**
     * Kept from onAttach so getHostActivity still has a context when getActivity returns null.
     */
    Context fallbackContext;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * deleteAllData is handed to the dialog as its callback, so the wipe runs from the dialog
     * rather than from this click.
     */
    private boolean confirmDataInitialize() {
        Runnable callback = this::deleteAllData;
        AndroidUtils.createHtmlDialog(getHostActivity(),
                getString(R.string.string_042),
                getString(R.string.string_043),
                getString(R.string.string_044),
                getString(R.string.string_023),
                callback, null);

        return true;
    }

    private boolean openGoogleDriveBackup() {
        // Without a network, an explanatory dialog is shown and the Drive screen is not opened.
        if (!AndroidUtils.isNetworkAvailable(getHostActivity())) {
            AndroidUtils.showHtmlDialog(getHostActivity(), getHostActivity().getString(R.string.string_096), getHostActivity().getString(R.string.string_097));
            return true;
        }
        Intent intent = new Intent(getHostActivity(), GoogleDriveActivity.class);
        // Request code 1 is matched in onActivityResult to show any alert the Drive screen sends
        // back.
        startActivityForResult(intent, 1);
        return true;
    }

    private boolean rateApp() {
        Context context = getHostActivity();
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        // Opens this package's store page through a market: URI, started from the host activity
        // with NEW_TASK and CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(String.format("market://details?id=%s", context.getPackageName())));
        context.startActivity(intent);
        return true;
    }

    private boolean shareApp() {
        String packageName = AndroidUtils.getPackageName(getHostActivity());
        // The share text embeds this app's package name in a store link, and a chooser lets the
        // user pick the app that receives it.
        String shareText = String.format("Completely free - Lotto lottery machine\n" +
                "There are several types of lottery machines (UFO, SlotMachine, etc.).\n" +
                "Use this app this week to create a Lotto number.\n\n" +
                "https://play.google.com/store/apps/details?id=%s", packageName);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I recommend this app.");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.string_035)));
        return true;
    }

    private boolean showStartTabDialog() {
        // The default of 1 matches MainActivity's, so an unset preference shows My Games as
        // checked.
        int startTabIndex = PreferenceHelper.readInt(getHostActivity(), "pref_start_tab", 1);
        final ArrayList<ChoiceItem> items = new ArrayList<>();
        // Item positions double as stored values, so this order must match the index meaning used
        // by MainActivity and updateStartTabSummary.
        items.add(new ChoiceItem((startTabIndex == 0), getString(R.string.string_041), null));
        items.add(new ChoiceItem((startTabIndex == 1), getString(R.string.string_003), null));
        items.add(new ChoiceItem((startTabIndex == 2), getString(R.string.string_004), null));

        final ChoiceDialog choiceDlg = new ChoiceDialog(getHostActivity(),
                getString(R.string.string_039), items, ListView.CHOICE_MODE_SINGLE, 0.8f, 0);
        choiceDlg.show();

        // The listener captures the index read before the dialog opened, so onStartTabChosen can
        // tell whether the choice changed.
        choiceDlg.setOnDismissListener(dialog -> onStartTabChosen(choiceDlg, startTabIndex, dialog));

        return true;
    }

    /**
     * Acts only when resultCode is Activity.RESULT_OK. It writes the preference only when the
     * choice differs from the value read when the dialog opened.
     */
    private void onStartTabChosen(final ChoiceDialog choiceDlg, int initialStartTabIndex, DialogInterface dialog) {
        if(choiceDlg.resultCode != Activity.RESULT_OK){
            return;
        }

        if (initialStartTabIndex != choiceDlg.selectedIndex) {
            PreferenceHelper.writeInt(getHostActivity(), "pref_start_tab", choiceDlg.selectedIndex);
            updateStartTabSummary();
        }
    }

    private void updateStartTabSummary() {
        int startTabIndex = PreferenceHelper.readInt(getHostActivity(), "pref_start_tab", 1);
        int tabTextId;

        // Maps the stored index to the same label the dialog uses; unknown values show index 1's
        // label, matching MainActivity's fallback to My Games.
        if (startTabIndex == 0) {
            tabTextId = R.string.string_041;

        } else if (startTabIndex == 1) {
            tabTextId = R.string.string_003;

        } else if (startTabIndex == 2) {
            tabTextId = R.string.string_004;

        } else {
            tabTextId = R.string.string_003;
        }

        String tabText = getString(tabTextId);
        String infoText = getString(R.string.string_040, tabText);

        startTabPreference.setSummary(infoText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a successful result that carries data; for request 1 an "alert" action
        // supplies a title and message to show.
        if(resultCode != Activity.RESULT_OK){
            return;
        }

        if(data == null){
            return;
        }

        if (requestCode == 1) {
            String action = data.getStringExtra("action");

            if (action != null) {
                if (action.equals("alert")) {
                    final String title = data.getStringExtra("alert_title");
                    final String msg = data.getStringExtra("alert_msg");

                    // The alert is posted on a handler for the current thread's looper and shown
                    // 200 ms later rather than inside this callback.
                    final Handler handler = new Handler();
                    handler.postDelayed(() -> showAlert(title, msg), 200);
                }
            }
        }
    }

    private void showAlert(String title, String msg) {
        AndroidUtils.showHtmlDialog(getHostActivity(), title, msg);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fallbackContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Preference dataInitializePref = findPreference("pref_data_initialize");
        Preference backupRestorePref = findPreference("pref_googledrive_backup_restore");
        Preference sharePref = findPreference("pref_share_this_app");
        Preference ratePref = findPreference("pref_rate_this_app");
        startTabPreference = findPreference("pref_start_tab");

        if(dataInitializePref != null) dataInitializePref.setOnPreferenceClickListener(this);
        if(backupRestorePref != null) backupRestorePref.setOnPreferenceClickListener(this);
        if(sharePref != null) sharePref.setOnPreferenceClickListener(this);
        if(ratePref != null) ratePref.setOnPreferenceClickListener(this);
        if(startTabPreference != null) startTabPreference.setOnPreferenceClickListener(this);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * getActivity is null while detached; the onAttach context is then cast instead, which
     * requires the fragment to have been attached to a FragmentActivity.
     */
    androidx.fragment.app.FragmentActivity getHostActivity() {
        androidx.fragment.app.FragmentActivity activity = super.getActivity();
        if (activity == null) {
            activity = (androidx.fragment.app.FragmentActivity) fallbackContext;
        }
        return activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStartTabSummary();
    }

    /**
     * Both tables are emptied before insertLotteryInfo(null), so whatever that call inserts is the
     * only lottery info left; a long toast confirms the wipe.
     */
    private void deleteAllData() {
        final LottoDatabase db = new LottoDatabase(getHostActivity());
        db.open(false);

        db.execSql(String.format("delete from %s;", "Lottery_info"));
        db.execSql(String.format("delete from %s;", "Save_Nums"));

        db.insertLotteryInfo(null);

        db.close();

        AndroidUtils.showToast(getHostActivity(), getString(R.string.string_045), Toast.LENGTH_LONG);
    }
}
