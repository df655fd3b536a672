/*
 * Round-trips a Serializable through Java serialization. The bytes travel as unwrapped Base64 in a
 * JSON object's "object" field, and fromJson reverses toJson, returning the object for the caller
 * to cast.
 */
package util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

/** Saves a Serializable object as a JSON text and reads it back. */
public class JsonUtils {

    public static String toJson(Serializable value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        // Closing flushes the object stream, so every byte is in the array before it is encoded.
        out.close();
        return new JSONObject().put("object", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).toString();
    }

    public static Object fromJson(String json) throws Exception {
        byte[] bytes = Base64.decode(new JSONObject(json).getString("object"), Base64.NO_WRAP);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            // Classes of the stored object must be loadable here, or readObject throws.
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
