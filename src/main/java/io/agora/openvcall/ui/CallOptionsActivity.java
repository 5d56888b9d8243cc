package io.agora.openvcall.ui;

import android.app.Activity;

/**
 * The call options screen; nothing opens it.
 */
public class CallOptionsActivity extends Activity {
}
