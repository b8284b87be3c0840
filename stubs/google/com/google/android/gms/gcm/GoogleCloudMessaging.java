/*
 * Stand-in for Play services' GCM client, which no registry reachable here serves: a registration
 * id is made once per sender id and kept for the process.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();
    private final Map<String, String> registrations = new HashMap<>();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String key = String.join(",", senderIds);
        String id = registrations.get(key);
        if (id == null) {
            // Made locally, unlike the real client, which asks the server.
            id = UUID.randomUUID().toString().replace("-", "");
            registrations.put(key, id);
        }
        return id;
    }
}
