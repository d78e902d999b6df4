/*
 * Starts LottoMachineActivity with a machine type and a drawing_info bundle, and checks that both
 * are written to the UserDefault.xml preference file on startup. It then feeds engine events
 * through showDialog by name. "begin" and "end" turn the keep-screen-on flag on and off, "g_apply"
 * finishes with the drawn numbers as the result after a short delay, and "quit" finishes
 * cancelled.
 */
package dorsalia.kim.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LottoMachineActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so startup writes have happened
     * by the time it returns.
     */
    static LottoMachineActivity start(Intent intent) {
        return Robolectric.buildActivity(LottoMachineActivity.class, intent).setup().get();
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * True while FLAG_KEEP_SCREEN_ON is set on the window's layout attributes.
     */
    static boolean keptOn(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void engineGetsSettingsAndItsEventsAreHandled() throws Exception {
        Bundle b = new Bundle();
        b.putInt("start_num", 1);
        b.putInt("spinner_11", 6);
        b.putInt("spinner_12", 45);
        b.putInt("spinner_21", 1);
        b.putInt("spinner_22", 10);
        LottoMachineActivity a = start(new Intent().putExtra("strLottoMachineType", 1).putExtra("drawing_info", b));
        // The preference file sits in the app's data directory, the parent of files, and is read
        // as raw XML text.
        String xml = new String(Files.readAllBytes(new File(a.getFilesDir().getParent(), "UserDefault.xml").toPath()));
        // Each setting is an element holding its value; the closing '<' stops "1" from matching a
        // longer number such as 10.
        for (String s : new String[]{"<prefLottoMachineType>1<", "<start_num>1<", "<spinner_11>6<",
                "<spinner_12>45<", "<spinner_21>1<", "<spinner_22>10<"})
            assertTrue(xml, xml.contains(s));

        // The engine's part
        a.showDialog("begin", "");
        idle(100);
        assertTrue(keptOn(a));
        a.showDialog("end", "");
        idle(100);
        assertFalse(keptOn(a));

        // The data string holds the first group's numbers, then a colon, then the second group's.
        a.showDialog("g_apply", "3,9,12,20,33,41:7");
        idle(150);
        // Finishing is delayed: it has not happened 150 ms after the event, but it has by 200 ms.
        assertFalse(a.isFinishing());
        idle(50);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("3,9,12,20,33,41:7", result.getStringExtra("data"));
        // The drawing_info bundle is passed back with the numbers.
        assertNotNull(result.getBundleExtra("drawing_info"));
    }

    @Test
    public void quitClosesWithoutResult() throws Exception {
        Bundle b = new Bundle();
        b.putInt("spinner_11", 6);
        LottoMachineActivity a = start(new Intent().putExtra("drawing_info", b));
        String xml = new String(Files.readAllBytes(new File(a.getFilesDir().getParent(), "UserDefault.xml").toPath()));
        // Without a machine-type extra, the stored type is 2.
        assertTrue(xml, xml.contains("<prefLottoMachineType>2<"));
        a.showDialog("quit", "");
        idle(200);
        assertTrue(a.isFinishing());
        // "quit" finishes the activity without setting RESULT_OK, so the result stays
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
