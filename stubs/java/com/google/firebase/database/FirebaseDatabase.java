// Stand-in for the Firebase Realtime Database client: the "server" is a JSON file on local disk.
package com.google.firebase.database;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the database. The server's data is the JSON file named by the system property
 * "portra.firebase.database" (default "stubs/firebase/database.json", relative to the working
 * directory). The file is read again at every listen, so its data can change between calls.
 *
 * Values come out as the client gives them: objects as Map<String, Object>, arrays as
 * List<Object>, integral numbers as Long, other numbers as Double, and String and Boolean. As on
 * the server, a null value or an empty object or array is no data at all, so such keys are left
 * out of their parent.
 */
public class FirebaseDatabase {
    private static final String DATABASE_FILE_PROPERTY = "portra.firebase.database";
    private static final String DEFAULT_DATABASE_FILE = "stubs/firebase/database.json";

    private static FirebaseDatabase sInstance;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    /**
     * A path such as "a/b" names the node "b" inside the root's "a".
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    /**
     * Reads the whole file and returns the value at path, or null when no node is there. Throws
     * IOException when the file can't be read or is not valid JSON.
     */
    static Object readValue(String path) throws IOException {
        File file = new File(System.getProperty(DATABASE_FILE_PROPERTY, DEFAULT_DATABASE_FILE));

        Object node;
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            JsonReader reader = new JsonReader(in);
            node = readNode(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("More than one JSON value in " + file);
            }
        }

        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object readNode(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT: {
                Map<String, Object> map = new HashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    Object value = readNode(reader);
                    if (value != null) map.put(key, value);
                }
                reader.endObject();
                return map.isEmpty() ? null : map;
            }
            case BEGIN_ARRAY: {
                List<Object> list = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    list.add(readNode(reader));
                }
                reader.endArray();
                return list.isEmpty() ? null : list;
            }
            case STRING:
                return reader.nextString();
            case NUMBER:
                return toNumber(reader.nextString());
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return null;
            default:
                throw new IOException("Unexpected JSON token " + reader.peek());
        }
    }

    /**
     * Integral numbers, also written as "2.0" or "1e3", become Long; the rest Double.
     */
    private static Object toNumber(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            double d = Double.parseDouble(text);
            if (d == Math.rint(d) && d >= Long.MIN_VALUE && d < Long.MAX_VALUE) {
                return (long) d;
            }
            return d;
        }
    }
}
