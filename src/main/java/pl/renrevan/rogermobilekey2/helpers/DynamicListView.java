/*
 * Turns touch gestures into row swaps. ACTION_DOWN records the row under the finger, and each move
 * onto another row swaps the two rows in the database, in the list given to setList and on screen.
 * The recorded position then follows the finger until the gesture ends or is cancelled.
 */
package pl.renrevan.rogermobilekey2.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import pl.renrevan.rogermobilekey2.model.Key;

/**
 * The list of keys, whose rows the user drags up or down to reorder them; the new order is kept in
 * the database. Disabling the view stops the movement.
 */
public class DynamicListView extends ListView {
    /**
     * swapRows reorders this list in place, so the rows change on screen only if it is the list
     * behind the adapter.
     */
    private ArrayList<Key> keyList = new ArrayList<>();
    /**
     * INVALID_POSITION means no drag is in progress.
     */
    private int draggedPosition = INVALID_POSITION;

    public DynamicListView(Context context) {
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setList(ArrayList<Key> keyList) {
        this.keyList = keyList;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // pointToPosition gives INVALID_POSITION when the touch is not over a row, and
                // then no swap happens for this gesture.
                draggedPosition = pointToPosition((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (isEnabled() && draggedPosition != INVALID_POSITION && position != INVALID_POSITION
                        && position != draggedPosition) {
                    swapRows(draggedPosition, position);
                    // Following the finger makes a long drag move one step at a time: dragging row
                    // 0 over rows 1 and 2 swaps 0 with 1, then 1 with 2.
                    draggedPosition = position;
                    // Consuming the move keeps ListView from scrolling while a row is dragged.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedPosition = INVALID_POSITION;
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Positions map to database ids through getNotDeletedIDs, so list position n must match the
     * n-th id it returns.
     */
    private void swapRows(int first, int second) {
        DBHelper database = new DBHelper(getContext());
        ArrayList<String> ids = database.getNotDeletedIDs();
        database.swapRowsByID(Integer.parseInt(ids.get(first)), Integer.parseInt(ids.get(second)));
        Collections.swap(keyList, first, second);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }
}
