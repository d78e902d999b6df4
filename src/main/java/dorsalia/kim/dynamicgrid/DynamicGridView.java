/*
 * Drag reordering for a grid in edit mode. While edit mode is on, the view takes every touch. A
 * press on a draggable cell records dragPosition, each move swaps the item into the cell under the
 * finger through the DragGrid adapter, and lifting the finger clears dragPosition. A runnable that
 * posts itself again scrolls the grid while the finger stays near an edge and keeps the item
 * moving with it. The listener hears when a drag starts and after each swap.
 */
package dorsalia.kim.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import dorsalia.kim.util.AndroidUtils;

/**
 * A GridView whose items can be dragged to new positions while in edit mode. Edit mode needs
 * setEditModeEnabled(true) and then startEditMode(). In edit mode every touch goes to the drag
 * and item clicks do not fire. The adapter must be a DragGrid, such as a DynamicListAdapter.
 */
public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private boolean editModeEnabled;
    private boolean editMode;
    /**
     * INVALID_POSITION means no drag is in progress; moves and edge scrolling do nothing until a
     * press sets a position.
     */
    private int dragPosition = INVALID_POSITION;
    private OnDragListener dragListener;
    /**
     * Last finger position from a move, kept so that edgeScroll can move the item again after the
     * list scrolls under a finger that is not moving.
     */
    private int lastX;
    private int lastY;

    // While a dragged item is held within half a row of the top or bottom edge, the list scrolls a
    // step each frame and the item follows the finger.
    private final Runnable edgeScroll = new Runnable() {
        @Override
        public void run() {
            if (dragPosition == INVALID_POSITION) {
                return;
            }
            // Example: cells 200 px tall give an edge of 100, so in a grid 1000 px tall the list
            // scrolls up while lastY is below 100 and down while it is above 900.
            int edge = getChildAt(0).getHeight() / 2;
            if (lastY >= edge && lastY <= getHeight() - edge) {
                return;
            }
            int step = AndroidUtils.dpToPx(getContext(), 8);
            scrollListBy(lastY < edge ? -step : step);
            moveDragTo(lastX, lastY);
            // About one frame at 60 Hz; the chain ends once the finger is back between the edges
            // or the drag ends.
            postDelayed(this, 16);
        }
    };

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public void setEditModeEnabled(boolean enabled) {
        // Turning this off does not end an edit mode that has already started; stopEditMode does
        // that.
        editModeEnabled = enabled;
    }

    /**
     * Does nothing unless edit mode is enabled.
     */
    public void startEditMode() {
        if (editModeEnabled) {
            editMode = true;
        }
    }

    public void stopEditMode() {
        editMode = false;
        // Clearing the drag also makes a pending edgeScroll return on its next run.
        dragPosition = INVALID_POSITION;
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In edit mode the items' own views get no touches.
        if (editMode) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!editMode) {
            return super.onTouchEvent(ev);
        }

        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int position = pointToPosition(x, y);
                // A press on a gap or on a non-draggable cell starts no drag, so the moves that
                // follow are ignored until the next press.
                if (position != INVALID_POSITION && getDragGrid().isDraggable(position)) {
                    dragPosition = position;
                    if (dragListener != null) {
                        dragListener.onDragStarted(position);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    lastX = x;
                    lastY = y;
                    moveDragTo(x, y);
                    // Removing the pending callback first keeps a single edgeScroll chain, however
                    // many move events arrive.
                    removeCallbacks(edgeScroll);
                    edgeScroll.run();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                break;
        }
        // Edit mode consumes every event, which is why item clicks do not fire there.
        return true;
    }

    /**
     * The item moves only once the finger is over the middle half of another cell, so it does not
     * swap back and forth at cell edges.
     */
    private void moveDragTo(int x, int y) {
        int target = pointToPosition(x, y);
        // A target that is the same cell, a gap or a non-draggable cell leaves the order
        // unchanged.
        if (target == INVALID_POSITION || target == dragPosition || !getDragGrid().isDraggable(target)) {
            return;
        }

        View targetView = getChildAt(target - getFirstVisiblePosition());
        float halfWidth = GridUtils.getHalfWidth(targetView);
        float halfHeight = GridUtils.getHalfHeight(targetView);
        // These are distances from the target cell's centre. With halfWidth 100 and the cell's
        // left edge at 0, a swap needs x between 50 and 150.
        float dx = Math.abs(x - (targetView.getLeft() + halfWidth));
        float dy = Math.abs(y - (targetView.getTop() + halfHeight));
        if (dx > halfWidth / 2 || dy > halfHeight / 2) {
            return;
        }

        int oldPosition = dragPosition;
        // The adapter moves the item first and dragPosition follows, so the listener receives the
        // positions from before and after the move.
        getDragGrid().moveItem(oldPosition, target);
        dragPosition = target;
        if (dragListener != null) {
            dragListener.onDragPositionsChanged(oldPosition, target);
        }
    }

    private DragGrid getDragGrid() {
        // Throws ClassCastException if the adapter is not a DragGrid.
        return (DragGrid) getAdapter();
    }
}
