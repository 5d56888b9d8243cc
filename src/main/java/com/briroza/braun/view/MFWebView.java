/*
 * A WebView whose two constructors, one for code and one for XML inflation, both call init so
 * every instance gets the same settings.
 */
package com.briroza.braun.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The app's page host: JavaScript and DOM storage on, pages read as UTF-8.
 */
public class MFWebView extends WebView {

    public MFWebView(Context context) {
        super(context);
        init();
    }

    public MFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * DOM storage gives pages localStorage and sessionStorage.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
    }
}
