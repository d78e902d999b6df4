/*
 * Describes a grid whose items can be dragged. It can move an item from one position to another,
 * say whether the item at a position can be dragged, and report how many columns the grid has.
 */
package dorsalia.kim.dynamicgrid;

public interface DragGrid {

    public void moveItem(final int oldPosition, final int newPosition);

    public boolean isDraggable(final int position);

    public int getColumnCount();

}
