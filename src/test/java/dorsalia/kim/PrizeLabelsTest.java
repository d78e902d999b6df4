/*
 * Checks how machine-type positions map to labels under Robolectric: the full label array, each
 * position in turn, and what out-of-range positions give.
 */
package dorsalia.kim;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrizeLabelsTest {

    @Test
    public void positionsMapToLabels() {
        Context cxt = RuntimeEnvironment.getApplication();
        // Clears whatever PrizeLabels holds so this test starts from nothing left over by another
        // test in the same process.
        PrizeLabels.clearLabels();
        String[] all = {"UFO Machine", "Slot Machine", "Drum Machine", "Ball Machine", "Random"};
        assertArrayEquals(all, PrizeLabels.getAllLabels(cxt));
        for (int i = 0; i < all.length; i++) {
            assertEquals(all[i], PrizeLabels.getLabel(cxt, i));
        }
        // Positions past the end give the last label (999 gives "Random"), while 7 and -1 give the
        // first; hasLabel is true for 3 and 999 but false for 4.
        assertEquals("Random", PrizeLabels.getLabel(cxt, 999));
        assertEquals("UFO Machine", PrizeLabels.getLabel(cxt, 7));
        assertEquals("UFO Machine", PrizeLabels.getLabel(cxt, -1));
        assertTrue(PrizeLabels.hasLabel(cxt, 3) && PrizeLabels.hasLabel(cxt, 999));
        assertFalse(PrizeLabels.hasLabel(cxt, 4));
    }
}
