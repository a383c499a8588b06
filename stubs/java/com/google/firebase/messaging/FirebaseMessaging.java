// Stand-in for firebase-messaging's FirebaseMessaging (com.google.firebase:firebase-messaging), which
// Maven Central does not serve here. Only getInstance().getToken(). Cloud Messaging is a service that
// is not rebuilt: the registration token is made on this machine, a random 32-byte value (URL-safe
// base64) created once per process, as an installation's token is created once per installation. It
// is handed back through a real Task of the served play-services-tasks.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return Tasks.forResult(token);
    }
}
