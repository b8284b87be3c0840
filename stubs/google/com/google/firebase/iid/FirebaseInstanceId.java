/*
 * Stand-in for Firebase's instance-id client, which no registry reachable here serves. Only the
 * members AHelp calls: a token is made once per sender id and kept for the process.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final Map<String, String> tokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never blocks or goes online, unlike the real call.
     */
    public synchronized String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String token = tokens.get(senderId);
        if (token == null) {
            token = senderId + ":" + UUID.randomUUID().toString().replace("-", "");
            tokens.put(senderId, token);
        }
        return token;
    }
}
