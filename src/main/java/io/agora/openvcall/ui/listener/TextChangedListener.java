/*
 * A TextWatcher that forwards the whole text to onClickedListener after every edit, and calls
 * onATClickedListener when an edit inserts exactly one character and that character is '@'.
 */
package io.agora.openvcall.ui.listener;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reports the input's text after each change, and an "@" just typed.
 */
public class TextChangedListener implements TextWatcher {

    public interface CurKeyClickedListener {
        void onClickedListener(String curText);

        void onATClickedListener();
    }

    private final CurKeyClickedListener mListener;

    public TextChangedListener(CurKeyClickedListener listener) {
        mListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // count 1 means one character was inserted at start; pasting "@a" (count 2) or deleting
        // text makes no call.
        if (count == 1 && s.charAt(start) == '@') {
            mListener.onATClickedListener();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after deletions too, so the listener always receives the current full text.
        mListener.onClickedListener(s.toString());
    }
}
