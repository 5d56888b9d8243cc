/*
 * Gives every small video tile a top offset of 10 and leaves the other three sides of the rect as
 * they came; header is the only constant read.
 */
package io.agora.openvcall.ui.layout;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SmallVideoViewDecoration extends RecyclerView.ItemDecoration {

    private final static int header = 10;
    private final static int divider = 12;
    private final static int footer = 10;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        parent.getAdapter().getItemCount();
        parent.getChildAdapterPosition(view);

        outRect.top = header;
    }
}
