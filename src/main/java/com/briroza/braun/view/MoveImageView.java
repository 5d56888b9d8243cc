/*
 * A draggable ImageView that follows the finger inside the screen bounds and remembers where it
 * was dropped. onMeasure caches the view's own size and the screen size. onTouchEvent turns finger
 * offsets into new clamped bounds, stores them in a static map under the id from setId, and lays
 * the view out again. The layout override then prefers those stored bounds over the ones the
 * parent passes in. Because the map is static, all instances with the same id share one saved
 * position for the life of the process.
 */
package com.briroza.braun.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briroza.braun.help.ViewHelper;

import java.util.HashMap;

@SuppressLint("ClickableViewAccessibility")
public class MoveImageView extends ImageView {
    private int left, top, right, bottom;
    private float down_x, down_y, move_x, move_y;
    private int screenWidth, screenHeight;
    private boolean isDrag = false;
    private int width, height;
    private Context context;
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * Shared by every instance. An entry is written on each drag step and read on each layout
     * pass.
     */
    private static HashMap<String, Integer[]> positions = new HashMap<>();
    private String id;

    public MoveImageView(Context context) {
        super(context);
        this.context = context;
    }

    public MoveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * This overload takes a String and is separate from View's int setId. The string is the key
     * for the saved position, so it must be set before layout for a saved position to apply.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Becomes true once the current gesture moves more than 10 pixels on either axis and resets on
     * the next ACTION_DOWN. Callers can use it to tell a drag from a tap.
     */
    public boolean isDrag() {
        return isDrag;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached here because the drag math builds right and bottom by adding this width and
        // height to left and top.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        screenWidth = ViewHelper.getScreenWidth(context); // 获取屏幕宽高（此处自定义了一下获取屏幕宽高的工具类）
        screenHeight = ViewHelper.getScreenHeight(context);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // A saved position overrides the bounds requested by the parent, so a dragged view stays
        // put through later layout passes.
        Integer[] position = positions.get(id);
        if(position != null) {
            left = position[0];
            top = position[1];
            right = position[2];
            bottom = position[3];
        }
        if(position != null) {
            super.layout(left, top, right, bottom);
        } else {
            super.layout(l, t, r, b);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so normal click handling still sees the events. Returning true
        // afterwards keeps the rest of the gesture coming to this view.
        super.onTouchEvent(event);
        if(!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
           case MotionEvent.ACTION_DOWN:
               isDrag = false;
               // getX and getY are relative to this view, and the down point is kept for the whole
               // gesture. Because the view moves under the finger, each move offset is the step
               // since the last relayout, not the total drag.
               down_x = event.getX();
               down_y = event.getY();
               break;
           case MotionEvent.ACTION_MOVE:
               move_x = event.getX();
               move_y = event.getY();
               // 获取x，y坐标的偏移量
               int xOffset = (int) (move_x - down_x);
               int yOffset = (int) (move_y - down_y);
               // Example: down at x=50, then a move to x=58 gives an offset of 8 and nothing
               // happens. A move to x=65 gives 15, so the view shifts right by 15 pixels.
               if((Math.abs(xOffset) > 10) || (Math.abs(yOffset) > 10)) {
                   isDrag = true;
                   left = getLeft() + xOffset;
                   right = left + width;
                   top = getTop() + yOffset;
                   bottom = top + height;
                   // 设置不能出界
                   if (left < 0) {
                       left = 0;
                       right = left + width;
                   } else if (right > screenWidth) {
                       right = screenWidth;
                       left = right - width;
                   }

                   if (top < 0) {
                       top = 0;
                       bottom = top + height;
                   } else if (bottom > screenHeight) {
                       bottom = screenHeight;
                       top = bottom - height;
                   }

                   Integer[] position = new Integer[]{left, top, right, bottom};
                   positions.put(id, position);

                   // Calling layout directly applies the move without waiting for a layout pass.
                   // The override re-reads the bounds just stored for this id.
                   layout(left, top, right, bottom); // 重新布局
               }
               break;
        }
        return true;
    }
}
