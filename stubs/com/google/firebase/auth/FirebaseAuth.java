/*
 * Stand-in for Firebase Auth (not served here), a sign-in service: a plain local one that lets the code
 * run. Accounts, the signed-in uid and the sign-in links sent are kept in files/firebase_auth.json of the
 * app's own storage, so a restart keeps the user. The uid is derived from the email. A Google credential's
 * ID token is read as a JWT whose payload gives email, name and picture. sendSignInLinkToEmail "mails" the
 * link <ActionCodeSettings url>?mode=signIn&oobCode=<random> by keeping it as the address's last link;
 * signInWithEmailLink accepts exactly that link for that address.
 */
package com.google.firebase.auth;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StubContext;
import com.google.firebase.StubSeed;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Context app = StubContext.get();
    private final File file = new File(app.getFilesDir(), "firebase_auth.json");
    private Store store = new Store();

    private static class Store {
        String current;
        Map<String, FirebaseUser> users = new HashMap<>();
        Map<String, String> links = new HashMap<>();
    }

    /** The service of the running app; a new app (as in each Robolectric test) gets its own. */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null || instance.app != StubContext.get()) {
            instance = new FirebaseAuth();
            JsonElement stored = StubSeed.readJson(instance.file);
            if (stored != null) {
                instance.store = new Gson().fromJson(stored, Store.class);
            }
        }
        return instance;
    }

    synchronized void save() {
        StubSeed.writeJson(file, store);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return store.current == null ? null : store.users.get(store.current);
    }

    public synchronized String getUid() {
        return store.current;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(credential.idToken.split("\\.")[1]), StandardCharsets.UTF_8);
            Map<?, ?> claims = new Gson().fromJson(payload, Map.class);
            return signIn((String) claims.get("email"), (String) claims.get("name"), (String) claims.get("picture"));
        } catch (RuntimeException e) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed."));
        }
    }

    public synchronized Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        store.links.put(email, settings.url + (settings.url.contains("?") ? "&" : "?") + "mode=signIn&oobCode=" + UUID.randomUUID());
        save();
        return Tasks.forResult(null);
    }

    public boolean isSignInWithEmailLink(String link) {
        return link.contains("mode=signIn") && link.contains("oobCode=");
    }

    public synchronized Task<AuthResult> signInWithEmailLink(String email, String link) {
        if (!link.equals(store.links.get(email))) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_ACTION_CODE", "The action code is invalid."));
        }
        store.links.remove(email);
        return signIn(email, null, null);
    }

    private synchronized Task<AuthResult> signIn(String email, String name, String photoUrl) {
        String uid = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 28);
        if (!store.users.containsKey(uid)) {
            store.users.put(uid, new FirebaseUser(uid, email, name, photoUrl));
        }
        store.current = uid;
        save();
        return Tasks.forResult(new AuthResult());
    }

    public synchronized void signOut() {
        store.current = null;
        save();
    }

    synchronized void delete(String uid) {
        store.users.remove(uid);
        store.current = null;
        save();
    }
}
