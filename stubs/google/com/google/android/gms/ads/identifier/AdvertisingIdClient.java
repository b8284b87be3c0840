/*
 * Stand-in for Play services' advertising-id reader, which no registry reachable here serves: the
 * device's advertising id is made once and kept for the process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ADVERTISING_ID = UUID.randomUUID().toString();

    /**
     * Unlike Play services, this never throws, even on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(ADVERTISING_ID);
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
