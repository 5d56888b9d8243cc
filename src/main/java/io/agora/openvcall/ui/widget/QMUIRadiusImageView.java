/*
 * Clips the image's drawing to a rounded rectangle whose corner radius is half the shorter side,
 * so a square view is drawn as a circle.
 */
package io.agora.openvcall.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView drawn with round corners, a circle when the view is square (avatars).
 */
public class QMUIRadiusImageView extends AppCompatImageView {

    private final Path mClip = new Path();

    public QMUIRadiusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 120x80 view gets radius 40, so its ends are full semicircles; an 80x80 view becomes a
        // circle.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        mClip.reset();
        mClip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        // Saving and restoring limits the clip to the image drawing; the path is reused, so reset
        // drops the previous frame's shape first.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
