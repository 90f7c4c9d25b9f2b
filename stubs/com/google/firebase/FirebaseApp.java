// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which cannot be used
// here: initializeApp only records that the app initialised Firebase (LoginActivity calls it).
// Only the member the app calls.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
