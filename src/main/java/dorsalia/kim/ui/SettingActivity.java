/*
 * Shows the settings screen: it places a new SettingFragment in the fragment container and an
 * adaptive banner ad with its own ad unit below it. The banner follows the activity lifecycle,
 * paused in onPause, resumed in onResume and destroyed in onDestroy. The action bar's Up arrow is
 * routed to Back, so it returns to the previous screen.
 */
package dorsalia.kim.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import dorsalia.kim.LottoDrawMachine.R;

public class SettingActivity extends AppCompatActivity {

    AdView adView = null;
    FrameLayout adContainer;

    /**
     * Width in dp is pixels divided by density, the unit the adaptive banner size expects; e.g.
     * 720 px at density 2.0 gives 360 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                adWidth);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        setTitle(getString(R.string.string_001));

        // A new fragment is committed on each onCreate, including after recreation, replacing
        // whatever the container held.
        SettingFragment fragment = new SettingFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();

        adContainer = this.findViewById(R.id.ad_view_container);

        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.ad_banner_setting));
        adContainer.addView(adView);

        // The size is set before loadAd so the request uses the width of the current orientation.
        adView.setAdSize(getAdSize());
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // A failure while enabling the Up arrow is ignored; the screen still works without it.
        try {
            androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves exactly like Back and is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
