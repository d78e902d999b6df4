/*
 * Lazily builds a shared, sorted map from prize rank to a string-resource label and answers
 * lookups from it. Every accessor first calls ensureLabels, so the map is rebuilt after
 * clearLabels.
 */
package dorsalia.kim;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

import dorsalia.kim.LottoDrawMachine.R;

public class PrizeLabels {

    private static Map<Integer, String> labels = null;

    public static void clearLabels() {

        if (labels == null) {
            return;
        }

        labels.clear();
        labels = null;
    }

    public static void ensureLabels(Context appCxt) {
        // An existing non-empty map is kept; otherwise five entries are loaded, for ranks 0 to 3
        // and the key 999.
        if (labels != null && labels.size() > 0) {
            return;
        }

        labels = new TreeMap<Integer, String>();

        labels.put(0, appCxt.getString(R.string.string_005));
        labels.put(1, appCxt.getString(R.string.string_006));
        labels.put(2, appCxt.getString(R.string.string_007));
        labels.put(3, appCxt.getString(R.string.string_087));
        labels.put(999, appCxt.getString(R.string.string_008));

    }

    public static boolean hasLabel(Context appCxt, int prizeRank) {
        PrizeLabels.ensureLabels(appCxt);
        if (labels.containsKey(prizeRank) == true) {
            return true;
        }
        return false;
    }

    public static int getLabelCount(Context appCxt) {
        PrizeLabels.ensureLabels(appCxt);
        return labels.size();
    }

    public static String getLabel(Context appCxt, int prizeRank) {
        PrizeLabels.ensureLabels(appCxt);

        // The last position maps to the 999 entry
        if (prizeRank == labels.size() - 1) {
            prizeRank = 999;
        }

        if (labels.containsKey(prizeRank) == true) {
            return labels.get(prizeRank);
        }
        // Any rank without an entry, such as 7, falls back to the rank 0 label.
        return labels.get(0);

    }

    public static String[] getAllLabels(Context appCxt) {
        PrizeLabels.ensureLabels(appCxt);

        String[] result = new String[PrizeLabels.getLabelCount(appCxt)];

        int i = 0;
        // TreeMap iterates in ascending key order, so the 999 label comes last, at index 4 of the
        // array.
        for (Map.Entry<Integer, String> elem : labels.entrySet()) {
            result[i] = elem.getValue();
            i++;
        }

        return result;
    }


}
