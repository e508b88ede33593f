// Stand-in for the drag-sort-listview library (not served by any registry): only the members this app calls.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.norraria.lib.R;

/**
 * A ListView whose rows can be dragged by their drag_handle child: dropping the row on another
 * row calls DropListener.drop(from, to); moving it out sideways by more than half the list's
 * width calls RemoveListener.remove(which).
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private boolean mDragEnabled = true;
    private int mDragPos = INVALID_POSITION;
    private float mDownX;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public boolean isDragging() {
        return mDragPos != INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mDragEnabled) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int pos = pointToPosition(x, y);
            if (pos != INVALID_POSITION) {
                // The handle is found by the fixed id drag_handle, and the XML attributes are only
                // passed to ListView; the library instead takes the handle id from its own view
                // attributes.
                View handle = getChildAt(pos - getFirstVisiblePosition()).findViewById(R.id.drag_handle);
                if (handle != null && handle.getVisibility() == VISIBLE) {
                    Rect r = new Rect();
                    handle.getDrawingRect(r);
                    offsetDescendantRectToMyCoords(handle, r);
                    if (r.contains(x, y)) {
                        mDragPos = pos;
                        mDownX = ev.getX();
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPos == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        // The library draws a floating copy of the row under the finger and shifts the other rows
        // while dragging; this stub shows nothing during the drag and acts only on ACTION_UP or
        // ACTION_CANCEL.
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int from = mDragPos;
            mDragPos = INVALID_POSITION;
            if (Math.abs(ev.getX() - mDownX) > getWidth() / 2) {
                if (mRemoveListener != null) mRemoveListener.remove(from);
            } else {
                int to = pointToPosition(getWidth() / 2, (int) ev.getY());
                if (to == INVALID_POSITION) {
                    to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                }
                if (to != from && to != INVALID_POSITION && mDropListener != null) mDropListener.drop(from, to);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            mDragPos = INVALID_POSITION;
        }
        return true;
    }
}
