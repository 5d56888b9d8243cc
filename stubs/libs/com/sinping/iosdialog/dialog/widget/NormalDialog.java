// Stand-in for the iOS-style dialog library's NormalDialog: a small working replacement on
// android.app.Dialog with a title, the content text and a cancel and a confirm button.
package com.sinping.iosdialog.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sinping.iosdialog.dialog.listener.OnBtnClickL;

public class NormalDialog extends Dialog {

    public static final int STYLE_ONE = 0;
    public static final int STYLE_TWO = 1;

    private final TextView mTitle;
    private final TextView mContent;
    private final Button[] mButtons = new Button[2];

    public NormalDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        mTitle = new TextView(context);
        mTitle.setText("温馨提示");
        mContent = new TextView(context);
        mContent.setPadding(0, pad, 0, pad);
        root.addView(mTitle);
        root.addView(mContent);
        LinearLayout buttons = new LinearLayout(context);
        String[] texts = {"取消", "确定"};
        for (int i = 0; i < mButtons.length; i++) {
            mButtons[i] = new Button(context);
            mButtons[i].setText(texts[i]);
            mButtons[i].setOnClickListener(v -> dismiss());
            buttons.addView(mButtons[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons);
        setContentView(root);
    }

    public NormalDialog content(String content) {
        mContent.setText(content);
        return this;
    }

    /** STYLE_TWO centres the title and the content, STYLE_ONE keeps them at the start. */
    public NormalDialog style(int style) {
        int gravity = style == STYLE_TWO ? Gravity.CENTER_HORIZONTAL : Gravity.START;
        mTitle.setGravity(gravity);
        mContent.setGravity(gravity);
        return this;
    }

    public NormalDialog titleTextSize(float sp) {
        mTitle.setTextSize(sp);
        return this;
    }

    /** The listeners go to the cancel and the confirm button, in that order. */
    public void setOnBtnClickL(OnBtnClickL... listeners) {
        for (int i = 0; i < listeners.length && i < mButtons.length; i++) {
            OnBtnClickL listener = listeners[i];
            mButtons[i].setOnClickListener(v -> listener.onBtnClick());
        }
    }
}
