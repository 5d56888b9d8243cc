/*
 * Base fragment that holds three listener slots a host sets for back, mute-all and invite actions,
 * plus helpers for alerts, long toasts and hiding the keyboard. onCreate builds a main-looper
 * Handler, and showAlert and showLongToast post to it. They may therefore be called from any
 * thread, but only after onCreate. Each posted task checks getContext() and drops the message if
 * the fragment is no longer attached.
 */
package io.agora.openvcall.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import io.agora.openvcall.model.MemberModel;

public class BaseFragment extends Fragment {
    protected Handler handler;
    /**
     * Public and only assigned by the setters below, so these may be null and callers must check
     * before invoking them.
     */
    public BaseFragment.GoBackClickListener goBackClickListener;
    public BaseFragment.MuteButtonClickListener muteButtonClickListener;
    public BaseFragment.OnInviteClickListener inviteClickListener;

    public interface GoBackClickListener {
        void goBack();
    }

    public interface MuteButtonClickListener {
        void muteAll(boolean muted, String uid);
    }
    public interface OnInviteClickListener {
        void invite(MemberModel memberModel);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than at field initialization; calling showAlert or showLongToast
        // before onCreate dereferences a null handler.
        handler = new Handler(Looper.getMainLooper());
    }

    public void setOnBackClickListener(GoBackClickListener goBackListener) {
        this.goBackClickListener = goBackListener;
    }

    public void setMuteButtonClickListener(MuteButtonClickListener muteButtonClickListener) {
        this.muteButtonClickListener = muteButtonClickListener;
    }

    public void setOnInviteClickListener(OnInviteClickListener inviteClickListener) {
        this.inviteClickListener = inviteClickListener;
    }

    protected void showAlert(String message) {
        handler.post(() -> {
            // Read inside the posted task rather than at call time, so a detach between posting
            // and running is caught.
            Context context = getContext();
            if (context == null) {
                return;
            }

            new AlertDialog.Builder(context)
                    .setTitle("Tips")
                    .setMessage(message)
                    .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                    .show();

        });
    }
    protected final void showLongToast(String msg) {
        handler.post(new Runnable() {
            public void run() {
                if (BaseFragment.this.getContext() == null) {
                    return;
                } else {
                    // Uses the application context so the toast does not hold on to the fragment's
                    // host.
                    Toast.makeText(BaseFragment.this.getContext().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }


     /**
      * Runs on the caller's thread, unlike the posted helpers; v must be attached to a window for
      * its token to hide the keyboard.
      */
     public final void closeIME(Context context, View v) {
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        v.clearFocus();
    }

}
