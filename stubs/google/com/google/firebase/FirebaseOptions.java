/*
 * Stand-in for Firebase's app options, which no registry reachable here serves: only the sender id
 * that AHelp sets.
 */
package com.google.firebase;

public class FirebaseOptions {
    private final String gcmSenderId;

    private FirebaseOptions(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public static class Builder {
        private String gcmSenderId;

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * No check here; Firebase requires an application id.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(gcmSenderId);
        }
    }
}
