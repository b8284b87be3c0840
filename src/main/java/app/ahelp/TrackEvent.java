/*
 * Sends two one-time attribution events, install and Google source, and records in PrefManager
 * when each is done so it is not sent again. Each public method returns at once if its done flag
 * is set. Otherwise it stores the event time on the first attempt, so every retry reports the same
 * time. The install event is sent only by loading the tracker URL in a hidden WebView. The Google
 * source event is also posted through RemoteRepository.sendInstallEvent, and only that post's
 * success marks it done.
 */
package app.ahelp;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class TrackEvent {

    private enum TrackType {INSTALL, GOOGLE_SOURCE}

    /**
     * Loads the tracker URL in a hidden WebView that is never attached to a window, and destroys
     * it once the page finishes. The page counts as delivered only if it finishes without an error
     * for the page itself.
     */
    private static void sendTrackEvent(final TrackType trackType, final PrefManager mPrefManager, Context context, String userToken, String installTime) {
        // With no token, nothing is loaded and no flag is set, so a later call tries again.
        if (TextUtils.isEmpty(userToken))
            return;
        try {
            // Built on the application context rather than the caller's context.
            WebView trackerWebView = new WebView(context.getApplicationContext());
            trackerWebView.getSettings().setJavaScriptEnabled(true);
            trackerWebView.getSettings().setLoadWithOverviewMode(true);
            trackerWebView.getSettings().setUseWideViewPort(true);
            trackerWebView.setVisibility(View.GONE);
            trackerWebView.setWebViewClient(new WebViewClient() {
                boolean errorLoad = false;

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The WebView is destroyed before the flag is checked; errorLoad is a field of
                    // this client, so it can still be read.
                    view.destroy();
                    if (errorLoad)
                        return;
                    // Only the install event is marked done here; the Google source event is
                    // marked done only by its REST callback.
                    if (trackType == TrackType.INSTALL)
                        mPrefManager.setInstallEventComplete();
                }

                // Both error overloads set the flag, so newer and older Android versions are
                // covered. The newer one also reports subresources, which do not count.
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    if (request.isForMainFrame())
                        errorLoad = true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    errorLoad = true;
                }
            });
            // Referrer and install time go through Uri.encode because referrer strings can contain
            // & and =; the token and the package name are put in as they are.
            trackerWebView.loadUrl("https://cdn1.tracker-host.example/trackers/?device_uuid=" + userToken + "&package_name=" + context.getPackageName() + "&referrer=" + Uri.encode(mPrefManager.getGoogleReferrer()) + "&install_time=" + Uri.encode(installTime));
        } catch (Exception e) {
            // Any failure, such as the WebView not being created, is printed and swallowed, so the
            // done flag stays unset for the next call.
            e.printStackTrace();
        }
    }


    public static void sendInstallEvent(PrefManager mPrefManager, Context context, String userToken) {
        if (mPrefManager.isInstallEventComplete())
            return;
        // The date is stored only once, so later attempts reuse the time of the first attempt.
        if (TextUtils.isEmpty(mPrefManager.getInstallEventDate()))
            mPrefManager.storeInstallEventDate(AHelpUtils.getIsoDate());
        sendTrackEvent(TrackType.INSTALL, mPrefManager, context, userToken, mPrefManager.getInstallEventDate());
    }

    /**
     * Returns once the REST post has succeeded, and otherwise sends the event again on each call.
     */
    public static void sendGoogleSourceEvent(final PrefManager mPrefManager, Context context, String userToken) {
        if (mPrefManager.isGoogleSourceEventComplete())
            return;
        if (TextUtils.isEmpty(mPrefManager.getGoogleSourceEventDate()))
            mPrefManager.storeGoogleSourceEventDate(AHelpUtils.getIsoDate());
        RemoteRepository.sendInstallEvent(userToken, mPrefManager.getGoogleReferrer(), mPrefManager.getGoogleSourceEventDate(), context.getPackageName(), new RemoteRepository.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                mPrefManager.setGoogleSourceEventComplete();
            }

            // A failed post leaves the flag unset, so the event is sent again on the next call.
            @Override
            public void onFailure(RemoteRepository.ResultStatus resultStatus) {

            }
        });
        // Loaded at once, without waiting for the REST reply; this load never sets the Google
        // source flag.
        sendTrackEvent(TrackType.GOOGLE_SOURCE, mPrefManager, context, userToken, mPrefManager.getGoogleSourceEventDate());
    }
}
