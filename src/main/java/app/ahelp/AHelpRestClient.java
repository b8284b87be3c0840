/*
 * Sends JSON requests to the AHelp API. get, post and put each pass a method and a serialized body
 * to request. request opens an HttpURLConnection on a new thread, reads the reply text and then
 * posts the outcome to the main thread. Only a 2xx status with no exception reaches onSuccess;
 * every other status, and any throwable, reaches onFailure with whatever body was read. The base
 * address is read from the system property on every request, so setting it before a call redirects
 * that call.
 */
package app.ahelp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks JSON to the AHelp API. Each request runs on its own thread and calls its handler once, on
 * the main thread. A url that does not start with http is a path under the base address, which
 * the system property "ahelp.api.base" can point elsewhere.
 */
class AHelpRestClient {
    static final String BASE_URL_PROPERTY = "ahelp.api.base";
    private static final String DEFAULT_BASE_URL = "https://api.ahelp.example/";
    private static final String APP_ID_HEADER = "X-App-Id";
    /**
     * Connect and read timeouts in milliseconds, 30 seconds each.
     */
    private static final int TIMEOUT = 30000;

    static void get(String url, String appId, ResponseHandler responseHandler) {
        request("GET", url, appId, null, responseHandler);
    }

    static void post(String url, String appId, JSONObject jsonBody, ResponseHandler responseHandler) {
        // jsonBody is serialized on the calling thread before the worker starts, and it must not
        // be null.
        request("POST", url, appId, jsonBody.toString(), responseHandler);
    }

    static void post(String url, String appId, JSONArray jsonBody, ResponseHandler responseHandler) {
        request("POST", url, appId, jsonBody.toString(), responseHandler);
    }

    static void put(String url, String appId, JSONObject jsonBody, ResponseHandler responseHandler) {
        request("PUT", url, appId, jsonBody.toString(), responseHandler);
    }

    /**
     * A null body means no request body and no Content-Type header; responseHandler is called
     * unconditionally, so it must not be null.
     */
    private static void request(final String method, final String url, final String appId, final String body, final ResponseHandler responseHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These stay 0, null and null when the connection fails before a status arrives,
                // so onFailure then sees statusCode 0 and a throwable.
                int statusCode = 0;
                String response = null;
                Throwable throwable = null;
                HttpURLConnection con = null;
                try {
                    String fullUrl = url.startsWith("http") ? url : System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + url;
                    con = (HttpURLConnection) new URL(fullUrl).openConnection();
                    con.setConnectTimeout(TIMEOUT);
                    con.setReadTimeout(TIMEOUT);
                    con.setRequestMethod(method);
                    if (appId != null)
                        con.setRequestProperty(APP_ID_HEADER, appId);
                    if (body != null) {
                        con.setDoOutput(true);
                        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        OutputStream out = con.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    statusCode = con.getResponseCode();
                    // For status 400 and above the error stream is read; it can be null, and
                    // readAll then returns null.
                    response = readAll(statusCode < 400 ? con.getInputStream() : con.getErrorStream());
                } catch (Throwable e) {
                    // Catching Throwable means every failure still reaches the handler below
                    // rather than ending the thread silently.
                    throwable = e;
                } finally {
                    if (con != null)
                        con.disconnect();
                }
                final int finalStatusCode = statusCode;
                final String finalResponse = response;
                final Throwable finalThrowable = throwable;
                AHelpUtils.runOnMainUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Statuses outside 200 to 299, for example 304, go to onFailure even
                        // though their body was read.
                        if (finalThrowable == null && finalStatusCode >= 200 && finalStatusCode < 300)
                            responseHandler.onSuccess(finalResponse);
                        else
                            responseHandler.onFailure(finalStatusCode, finalResponse, finalThrowable);
                    }
                });
            }
        }, "OS_REST_" + method).start();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and decodes the whole buffer as UTF-8 at
     * once, so a multibyte character split across chunks still decodes correctly.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null)
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
            bytes.write(buffer, 0, read);
        in.close();
        return bytes.toString("UTF-8");
    }

    /**
     * Subclasses override and call through super; a failure is logged here.
     */
    static class ResponseHandler {
        void onSuccess(String response) {
        }

        /**
         * Subclasses that override this without calling super lose the log line.
         */
        void onFailure(int statusCode, String response, Throwable throwable) {
            AHelpLog.LogHttpError("request failed", statusCode, throwable, response);
        }
    }
}
