// Stand-in for the iOS-style dialog library's OnBtnClickL: the click callback of a NormalDialog button.
package com.sinping.iosdialog.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
