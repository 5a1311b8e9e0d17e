// Replaces ResearchStack's SerializableUtils (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Turns Serializable objects into Base64 text and back, for keeping them in preferences. */
public class SerializableUtils {
    private SerializableUtils() {
    }

    /** Null when the object cannot be written. */
    public static String toBase64String(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (Exception e) {
            return null;
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /** Null for null or unreadable text. */
    public static Serializable fromBase64String(String text) {
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return (Serializable) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
