/*
 * Gives small helpers for the grid: half of a view's width or height, and moving a list element to
 * a new index.
 */
package dorsalia.kim.dynamicgrid;

import android.view.View;

import java.util.List;

public class GridUtils {
	
	public static float getHalfWidth(final View view) {
		final int w = view.getRight() - view.getLeft();
		// The division is on ints before the conversion to float, so a width of 7 gives 3.0, not
		// 3.5.
		return Math.abs(w / 2);
	}
	
	public static float getHalfHeight(final View view) {
		final int h = view.getBottom() - view.getTop();
		return Math.abs(h / 2);
	}

	public static void moveElement(List list, int oldIndex, int newIndex)
	{
		// The element is removed first and then inserted into the shortened list. So [a,b,c,d]
		// moved from 0 to 2 becomes [b,c,a,d].
		list.add(newIndex, list.remove(oldIndex));
	}
}
