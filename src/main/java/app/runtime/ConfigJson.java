/*
 * Holds one shared Json instance for the runtime and a helper that reads an optional string field
 * from a parsed JSON object.
 */
package app.runtime;

import app.adb.discovery.FunctionDispatcher;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public abstract class ConfigJson {
    public static final Json json = app.settings2.A2_2.e(new FunctionDispatcher(11));

    /**
     * Returns null when the key is absent or maps to an object or array. For a primitive it
     * returns getContentOrNull, so {"a":5} read with "a" gives "5", and a JSON null gives null.
     */
    public static String getString(JsonObject jsonObject, String str) {
        Object jsonPrimitive = jsonObject.get(str);
        if (!(jsonPrimitive instanceof JsonPrimitive)) {
            jsonPrimitive = null;
        }
        if (jsonPrimitive != null) {
            return JsonElementKt.getContentOrNull((JsonPrimitive) jsonPrimitive);
        }
        return null;
    }
}
