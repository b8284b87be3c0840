package app.ahelp;

/**
 * Receives the Google advertising id on the main thread.
 */
interface GoogleIDListener {
    /**
     * Called only with a non-null id, and not at all when reading fails.
     */
    void onGoogleIdReady(String googleId);
}
