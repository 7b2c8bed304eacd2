/*
 * Holds one shared Json instance for the runtime and a helper that reads an optional string field
 * from a parsed JSON object.
 */
package app.runtime;

import kotlin.Unit;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public abstract class ConfigJson {
    /** Skips keys it does not know. */
    public static final Json json = JsonKt.Json(Json.Default, builder -> {
        builder.setIgnoreUnknownKeys(true);
        return Unit.INSTANCE;
    });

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
