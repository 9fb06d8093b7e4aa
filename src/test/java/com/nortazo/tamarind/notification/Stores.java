package com.nortazo.tamarind.notification;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.TestApp;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/** Test helpers: sign in through the Auth stand-in, read what the Firestore stand-in stored. */
public final class Stores {

    private Stores() {
    }

    /** Runs the main looper and lets the handler's worker threads finish, until an activity starts. */
    public static Intent nextStarted(MainActivity main) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            TestApp.idle();
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Signs in with a Google ID token for this address and returns the uid. */
    public static String signIn(String email, String name) {
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"email\":\"" + email + "\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30." + payload + ".sig", null));
        return FirebaseAuth.getInstance().getUid();
    }

    /** The stored documents of one Firestore collection (files/firestore.json), or null. */
    public static JsonObject collection(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firestore.json");
        if (!file.exists()) {
            return null;
        }
        // The stand-in rewrites the file after each change from the app's threads: read again over a write.
        for (int i = 0; ; i++) {
            try {
                JsonObject all = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonObject.class);
                if (all != null || i == 20) {
                    return all == null ? null : all.getAsJsonObject(name);
                }
            } catch (JsonSyntaxException e) {
                if (i == 20) {
                    throw e;
                }
            }
            Thread.sleep(20);
        }
    }
}
