/*
 * Backs a draggable grid with a plain list of items, while the base class keeps a stable id for
 * each item by its identity. Every item passes through addItems before it enters the list, so
 * getItemId can find an id for each listed position. The order of the list is the display order,
 * and moveItem changes it in place.
 */
package dorsalia.kim.dynamicgrid;

import java.util.ArrayList;
import java.util.List;

public abstract class DynamicListAdapter extends StableIdAdapter {
    private int columnCount;
    private ArrayList<Object> items;

    public void setItems(List<?> items) {
        clear();
        initItems(items);
        notifyDataSetChanged();
    }

    /**
     * Ids are registered before the items are listed, which keeps the id map and the list in step.
     */
    private void initItems(List<?> items) {
        addItems(items);
        this.items.addAll(items);
    }

    public DynamicListAdapter(List<?> items, int columnCount)
    {
        super();
        // The list must exist before initItems runs, because initItems adds to it.
        this.items = new ArrayList<>();
        this.columnCount = columnCount;
        initItems(items);
    }

    @Override
    public void moveItem(int oldPosition, int newPosition) {
        // A target at or past the end is ignored. With 5 items, a move to position 5 does nothing.
        if (newPosition < getCount()) {
            GridUtils.moveElement(items, oldPosition, newPosition);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isDraggable(int position) {
        return true;
    }

    public void clear() {
        clearItems();
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getColumnCount()
    {
        return columnCount;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }
}
