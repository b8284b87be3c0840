package app.ahelp;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps each WebView that loads a URL, so a test can reach the hidden tracker WebView.
 */
@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {
    /**
     * Shared by all tests, so TrackingTest clears it before each one.
     */
    static final List<WebView> loaded = new ArrayList<>();

    @RealObject
    private WebView realWebView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The parent call keeps getLastLoadedUrl() working for the recorded view.
        super.loadUrl(url);
        loaded.add(realWebView);
    }
}
