// Replaces ResearchStack's StorageAccess (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.storage.database.AppDatabase;

/**
 * Guards the app's stored data with a pin. The first run creates the pin; later runs must
 * authenticate with the same pin before data is used. Only a salted hash of the pin is kept.
 * Screens register as listeners and are told whether data is ready or a pin is needed.
 */
public class StorageAccess {
    private static final String PREFS = "StorageAccess";
    private static final String KEY_SALT = "pin_salt";
    private static final String KEY_HASH = "pin_hash";
    private static final StorageAccess INSTANCE = new StorageAccess();

    private final List<StorageAccessListener> listeners = new ArrayList<>();
    private AppDatabase appDatabase;
    private boolean authenticated;

    public static StorageAccess getInstance() {
        return INSTANCE;
    }

    void init(AppDatabase appDatabase) {
        this.appDatabase = appDatabase;
        authenticated = false;
    }

    public AppDatabase getAppDatabase() {
        return appDatabase;
    }

    public boolean hasPinCode(Context context) {
        return prefs(context).contains(KEY_HASH);
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void createPinCode(Context context, String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltString = Base64.encodeToString(salt, Base64.NO_WRAP);
        String hash = hash(saltString, pin);
        prefs(context).edit().putString(KEY_SALT, saltString).putString(KEY_HASH, hash).apply();
        unlock(hash);
    }

    /** Unlocks storage with the pin; a wrong pin, or no pin yet, throws SecurityException. */
    public void authenticate(Context context, String pin) {
        SharedPreferences prefs = prefs(context);
        String hash = hash(prefs.getString(KEY_SALT, ""), pin);
        if (!hasPinCode(context) || !hash.equals(prefs.getString(KEY_HASH, null))) {
            authenticated = false;
            throw new SecurityException("The pin code does not match");
        }
        unlock(hash);
    }

    public void register(StorageAccessListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(StorageAccessListener listener) {
        listeners.remove(listener);
    }

    /** Tells the registered listeners that data is ready, or that a pin is needed first. */
    public void requestStorageAccess(Context context) {
        for (StorageAccessListener listener : new ArrayList<>(listeners)) {
            if (authenticated && hasPinCode(context)) {
                listener.onDataReady();
            } else {
                listener.onDataAuth();
            }
        }
    }

    private void unlock(String key) {
        authenticated = true;
        if (appDatabase != null) {
            appDatabase.setEncryptionKey(key);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String hash(String salt, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest.digest(pin.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
