/*
 * Stand-in for Firebase Realtime Database's ServerValue (not served here): increment(delta) is a
 * placeholder that the write replaces with the stored number plus delta.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static Object increment(long delta) {
        return Collections.singletonMap(".sv", Collections.singletonMap("increment", delta));
    }

    static Object resolve(Object value, Object current) {
        if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(".sv")) {
            return value;
        }
        Number delta = (Number) ((Map<?, ?>) ((Map<?, ?>) value).get(".sv")).get("increment");
        double base = current instanceof Number ? ((Number) current).doubleValue() : 0;
        return FirebaseDatabase.norm(base + delta.doubleValue());
    }
}
