/*
 * Records the first-launch time in preferences as a yyyyMMddHHmmss string and derives whole days
 * since then, caching a positive result in a static field. onCreate writes the date before it
 * starts ad initialization and creates the app-open ad manager, whose loads read the day count.
 */
package dorsalia.kim;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import dorsalia.kim.util.AndroidUtils;
import dorsalia.kim.util.PreferenceHelper;

@SuppressLint("SimpleDateFormat")
public class App extends Application {

    /**
     * Holds the last computed day count, but only values above zero are returned from the cache,
     * so day 0 is recomputed on every call.
     */
    static int cachedDays = -1;

    public static int getDaysSinceInstall(Context appCxt) {
        AndroidUtils.debugLog("devuser", "Period Of Use [%d]", cachedDays);
        if (cachedDays > 0) {
            return cachedDays;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        String savedInstallDate = PreferenceHelper.readString(appCxt, "pref_install_date","");

        Date currentDate = new Date();
        Calendar cal = Calendar.getInstance();
        try {
            // Text that the pattern cannot parse goes to the catch block and yields 0 days.
            Date savedInstallDateAsDate = sdf.parse(savedInstallDate);
            if (savedInstallDateAsDate == null) {
                return 0;
            }
            cal.setTime(savedInstallDateAsDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }

        long elapsedTimeInMilliSec = (currentDate.getTime() - cal.getTimeInMillis());
        // Whole days, truncated: 36 hours elapsed gives 129,600,000 ms / 86,400,000 = 1.
        return cachedDays = (int) (elapsedTimeInMilliSec / 1000 / 60 / 60 / 24) ;    }

    @Override
    public void onCreate() {
        super.onCreate();

        String installDate = PreferenceHelper.readString(this, "pref_install_date", "");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        // A date is written only on a launch that finds none stored, so later launches keep the
        // original time.
        if (installDate.isEmpty()) {
            installDate = sdf.format(new Date());
            PreferenceHelper.writeString(this, "pref_install_date", installDate);
        }

        MobileAds.initialize(
            this,
            new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        new AppOpenManager(this);
    }
}
