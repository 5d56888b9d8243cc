// Stand-in for the iOS-style dialog library's OnOperItemClickL: the item click callback of an ActionSheetDialog.
package com.sinping.iosdialog.dialog.listener;

import android.view.View;
import android.widget.AdapterView;

public interface OnOperItemClickL {
    void onOperItemClick(AdapterView<?> parent, View view, int position, long id);
}
