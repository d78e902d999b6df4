/*
 * Opens the lottery database for the first time and compares it with the bundled lottery_info.data
 * asset. The saved-numbers table must start empty, and the lottery table must hold one row per
 * asset line, in line order. Each row must have a resolved machine-type label, a start number of
 * 1, and the count and maximum spinners taken from that line's ranges.
 */
package dorsalia.kim.database;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import dorsalia.kim.PrizeLabels;
import dorsalia.kim.util.AndroidUtils;

@RunWith(RobolectricTestRunner.class)
public class LottoDatabaseTest {

    @Test
    public void firstOpenCreatesTablesWithDefaultLotteries() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Label state is cleared first, so the labels the database writes and the getLabel call
        // below start from the same state.
        PrizeLabels.clearLabels();
        InputStream in = ctx.getAssets().open("lottery_info.data");
        // Each asset line is one lottery, and its title is the text before the first '|'.
        String[] lines = AndroidUtils.readStream(in).split("\n");
        in.close();

        // The tables and their default rows are expected to exist after this first open, before
        // any insert.
        LottoDatabase db = new LottoDatabase(ctx).open(false);
        Cursor c = db.query("select count(*) from Save_Nums");
        c.moveToNext();
        assertEquals(0, c.getInt(0));
        c.close();
        c = db.query("select * from Lottery_info order by _id");
        assertEquals(lines.length, c.getCount());
        // Rows ordered by _id must follow the asset's line order, so i tracks the line that
        // matches the current row.
        int i = 0;
        while (c.moveToNext()) {
            SavedLottery s = SavedLottery.fromCursor(c);
            assertEquals(lines[i++].split("\\|")[0], s.title);
            assertFalse(s.machineTypeString.isEmpty());
            assertEquals(PrizeLabels.getLabel(ctx, s.machineType), s.machineTypeString);
            assertEquals(1, s.startNum);
            // spinner11 and spinner12 are a group's count and maximum, and spinner21 and spinner22
            // are the second group's; a title with a single range leaves the second pair at -1, as
            // the next case shows.
            if (s.title.equals("Powerball")) { // 1~69&1~26|5:1
                assertArrayEquals(new int[]{5, 69, 1, 26}, new int[]{s.spinner11, s.spinner12, s.spinner21, s.spinner22});
            } else if (s.title.equals("Oz Lotto")) { // 1~47|7
                assertArrayEquals(new int[]{7, 47, -1, -1}, new int[]{s.spinner11, s.spinner12, s.spinner21, s.spinner22});
            }
        }
        c.close();
        db.close();
    }
}
