/*
 * Plain record of one saved entry, with public fields that start as zero or an empty string.
 */
package dorsalia.kim.database;

public class SavedNumber {
    public long id = 0;
    public int machineType = 0;
    public String machineTypeString = "";
    public int startNum = 0;
    public int spinner11 = 0;
    public int spinner12 = 0;
    public int spinner21 = 0;
    public int spinner22 = 0;
    public String nums1 = "";
    public String nums2 = "";
    public String saveDate = "";
}
