/*
 * Adds spacing around each message item: 12 on the left and right, half the divider between
 * neighbours, and 4 at the top of the list and at its bottom.
 */
package io.agora.openvcall.ui.layout;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class MessageListDecoration extends RecyclerView.ItemDecoration {

    private final static int header = 4;
    private final static int divider = 12;
    private final static int footer = 4;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemCount = parent.getAdapter().getItemCount();
        int viewPosition = parent.getChildAdapterPosition(view);
        outRect.left = divider;
        outRect.right = divider;
        // A single-item list takes this first branch, so its bottom offset is 6 rather than the
        // footer's 4.
        if (viewPosition == 0) {
            outRect.top = header;
            outRect.bottom = divider / 2;
        } else if (viewPosition == itemCount - 1) {
            outRect.top = divider / 2;
            outRect.bottom = footer;
        } else {
            outRect.top = divider / 2;
            outRect.bottom = divider / 2;
        }
    }
}
