/*
 * Follows the splash screen's intent into the main screen, then prints the title and a depth-first
 * list of visible texts and spinner selections. It also saves a PNG of the whole decor view.
 * Native graphics mode is what lets root.draw render real pixels.
 */
package dorsalia.kim;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import dorsalia.kim.ui.MainActivity;
import dorsalia.kim.ui.SplashActivity;

/**
 * Starts the app as Android would: the Application from the manifest (Robolectric), the manifest's
 * lifecycle provider, the launcher activity and the activity it starts. Prints the main screen's
 * texts and writes target/main-screen.png. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchRun {

    @Test
    public void launch() throws Exception {
        // Installs the lifecycle provider under the authority the manifest gives it, as the system
        // would.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class,
                "dorsalia.kim.LottoDrawMachine.lifecycle-process");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The main screen is built from the splash's own intent, so it gets the same extras and
        // flags.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // 300 ms of looper time lets work posted during startup run before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        View root = main.getWindow().getDecorView();
        System.out.println("Title: " + main.getTitle());
        print(root);

        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either
        // dimension is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    /**
     * Hidden views are skipped along with all their children. A spinner prints only its selected
     * item and is not descended into. A TextView or subclass prints under its simple class name
     * unless its text is empty. A ViewGroup then recurses into each child in order.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Spinner) {
            Object item = ((Spinner) view).getSelectedItem();
            System.out.println("[spinner] " + item);
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
