/*
 * A WebView for ad pages, with JavaScript on, file access allowed and media playing without a user
 * gesture.
 */
package me.melrero.sdk;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AdView extends WebView {

    public AdView(Context context) {
        super(context);
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
    }
}
