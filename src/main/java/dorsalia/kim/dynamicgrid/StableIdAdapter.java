package dorsalia.kim.dynamicgrid;

import android.widget.BaseAdapter;

import java.util.IdentityHashMap;
import java.util.List;

/**
 * Ids are keyed by item identity and keep increasing. clearItems never resets nextId, so ids are
 * not reused.
 */
public abstract class StableIdAdapter extends BaseAdapter implements DragGrid {

    private int nextId;
    private IdentityHashMap<Object, Integer> idMap;

    public StableIdAdapter()
    {
        nextId = 0;
        idMap = new IdentityHashMap<>();
    }
    protected void addItems(List<?> items) {
        for(Object item : items) {
            addItem(item);
        }
    }
    /**
     * Adding the same object again replaces its earlier id.
     */
    protected void addItem(Object obj) {
        idMap.put(obj, nextId++);
    }
    protected void clearItems() {
        idMap.clear();
    }
    @Override
    public final long getItemId(int position) {
        if(position < 0 || position >= getCount())
            return -1L;
        Object obj = getItem(position);
        return idMap.get(obj);
    }
    @Override
    public final boolean hasStableIds() {
        return true;
    }

}
