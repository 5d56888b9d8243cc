/*
 * Adds a left offset to every item of a RecyclerView and leaves the other edges at zero.
 */
package io.agora.openvcall.ui.layout;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MeetingSmallVideoViewDecoration extends RecyclerView.ItemDecoration {

    private static final int header = 10;
    private static final int divider = 12;
    private static final int footer = 10;

    public MeetingSmallVideoViewDecoration() {

    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        parent.getAdapter().getItemCount();
        parent.getChildAdapterPosition(view);
        // The header value of 10 is applied directly as pixels, with no density conversion, and is
        // the same for every position.
        outRect.left = MeetingSmallVideoViewDecoration.header;
    }


}
