/*
 * Waits 700 ms in onCreate while the launch window is on screen, then starts MainActivity and
 * finishes so Back does not return here.
 */
package dorsalia.kim.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import dorsalia.kim.util.AndroidUtils;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show splash screen
        AndroidUtils.sleepQuietly(700);

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
