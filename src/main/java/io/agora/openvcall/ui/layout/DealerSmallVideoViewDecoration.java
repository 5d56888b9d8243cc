/*
 * Adds a gap above every item of a RecyclerView, sized by passing 5 to ConstantApp.dip2px with the
 * context given to the constructor; the other edges of the offset stay at zero.
 */
package io.agora.openvcall.ui.layout;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.agora.openvcall.model.ConstantApp;

public class DealerSmallVideoViewDecoration extends RecyclerView.ItemDecoration {

    private static final int header = 10;
    private static final int divider = 12;
    private static final int footer = 10;
    private Context mContext;

    public DealerSmallVideoViewDecoration(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        parent.getAdapter().getItemCount();
        parent.getChildAdapterPosition(view);
        // The offset ignores the item's position, so the first item gets the same gap above it as
        // every later one.
        outRect.top = ConstantApp.dip2px(mContext, 5);
    }


}
