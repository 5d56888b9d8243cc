// Stand-in for the iOS-style dialog library's ActionSheetDialog: a small working replacement on
// android.app.Dialog that lists the items at the bottom of the screen and reports the tapped one.
package com.sinping.iosdialog.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sinping.iosdialog.dialog.listener.OnOperItemClickL;

public class ActionSheetDialog extends Dialog {

    private final ListView mListView;

    public ActionSheetDialog(Context context, String[] items, View animateView) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mListView = new ListView(context);
        mListView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        setContentView(mListView);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    /** This stand-in never shows a title. */
    public ActionSheetDialog isTitleShow(boolean isTitleShow) {
        return this;
    }

    public ActionSheetDialog layoutAnimation(LayoutAnimationController animation) {
        mListView.setLayoutAnimation(animation);
        return this;
    }

    public void setOnOperItemClickL(OnOperItemClickL listener) {
        mListView.setOnItemClickListener(listener::onOperItemClick);
    }
}
