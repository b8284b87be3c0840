/*
 * Covers install tracking through a hidden WebView recorded by RecordingWebViewShadow. The URL is
 * built from the user id and package name, and it is loaded again until one load finishes without
 * an error; then the install event is marked complete and no further load happens. An
 * install-referrer broadcast triggers another load: its referrer extra is stored URL-encoded and
 * sent in that URL.
 */
package app.ahelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = RecordingWebViewShadow.class)
public class TrackingTest extends AHelpTestBase {
    private static final String TRACKER = "https://cdn1.tracker-host.example/trackers/?device_uuid=";
    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    /**
     * loaded is static, so it is cleared before each test.
     */
    @Before
    public void clearLoads() {
        RecordingWebViewShadow.loaded.clear();
    }

    @Test
    public void installEventLoadsUntilOneLoadFinishesWithoutError() {
        String userId = buildRegistered();
        PrefManager prefs = new PrefManager(app);
        waitFor(() -> RecordingWebViewShadow.loaded.size() == 1);
        WebView first = RecordingWebViewShadow.loaded.get(0);
        String url = shadowOf(first).getLastLoadedUrl();
        assertTrue(url.startsWith(TRACKER + userId + "&package_name=" + app.getPackageName()));

        // An error followed by a finished page does not count, so the event stays incomplete.
        shadowOf(first).getWebViewClient().onReceivedError(first, -2, "offline", url);
        shadowOf(first).getWebViewClient().onPageFinished(first, url);
        assertFalse(prefs.isInstallEventComplete());

        // A new call loads a second WebView with the same URL, and finishing it cleanly marks the
        // event complete.
        TrackEvent.sendInstallEvent(prefs, app, userId);
        WebView second = RecordingWebViewShadow.loaded.get(1);
        assertEquals(url, shadowOf(second).getLastLoadedUrl());
        shadowOf(second).getWebViewClient().onPageFinished(second, url);
        assertTrue(prefs.isInstallEventComplete());

        // Once the event is complete, the call loads nothing, so the count stays at 2.
        TrackEvent.sendInstallEvent(prefs, app, userId);
        assertEquals(2, RecordingWebViewShadow.loaded.size());
    }

    @Test
    public void referrerIsStoredAndSentWithTheId() throws Exception {
        String userId = buildRegistered();
        waitFor(() -> RecordingWebViewShadow.loaded.size() == 1);

        app.sendBroadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source=play&utm_medium=ads"));
        waitFor(() -> RecordingWebViewShadow.loaded.size() == 2);

        String stored = new PrefManager(app).getGoogleReferrer();
        // The referrer is stored URL-encoded, and the URL check below encodes it once more with
        // Uri.encode.
        assertEquals(URLEncoder.encode("utm_source=play&utm_medium=ads", "UTF-8"), stored);
        String url = shadowOf(RecordingWebViewShadow.loaded.get(1)).getLastLoadedUrl();
        assertTrue(url.startsWith(TRACKER + userId));
        assertTrue(url.contains("&referrer=" + Uri.encode(stored) + "&"));
    }

    @Test
    public void referrerBroadcastWithoutTheExtraStoresNothing() {
        buildRegistered();

        // Even a broadcast without the extra causes another load, but the stored referrer stays
        // empty.
        app.sendBroadcast(new Intent(INSTALL_REFERRER));
        waitFor(() -> RecordingWebViewShadow.loaded.size() == 2);

        assertEquals("", new PrefManager(app).getGoogleReferrer());
    }
}
