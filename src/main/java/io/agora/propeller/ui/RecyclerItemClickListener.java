/*
 * Watches touches through onInterceptTouchEvent without ever claiming them. Each ACTION_DOWN
 * records the child under the finger and its adapter position, and the rest of that gesture feeds
 * a GestureDetector whose callbacks report that recorded child and position. mChild and mPosition
 * are the state shared between the interception step and the detector callbacks.
 */
package io.agora.propeller.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps on a RecyclerView's items into click, long-click and double-click callbacks with the
 * item's adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        void onItemDoubleClick(View view, int position);
    }

    private final OnItemClickListener mListener;
    private final GestureDetector mGestureDetector;
    private View mChild;
    private int mPosition;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onSingleTapConfirmed fires only once a double tap is ruled out, so a double tap
                // yields one onItemDoubleClick and no onItemClick.
                mListener.onItemClick(mChild, mPosition);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mListener.onItemLongClick(mChild, mPosition);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mListener.onItemDoubleClick(mChild, mPosition);
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mChild = rv.findChildViewUnder(e.getX(), e.getY());
            // A press on empty space clears mChild, so the rest of that gesture is not fed to the
            // detector.
            if (mChild == null) {
                return false;
            }
            // This can be RecyclerView.NO_POSITION (-1) while the item's adapter position is not
            // yet known, and the listener receives it as is.
            mPosition = rv.getChildAdapterPosition(mChild);
        }
        if (mChild != null) {
            mGestureDetector.onTouchEvent(e);
        }
        // Returning false leaves scrolling and the children's own touch handling working.
        return false;
    }

    /**
     * Never called, because this listener never intercepts a gesture.
     */
    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
