/*
 * Returns LocalRuntimeMetadata's generated serializer, the same shared serializer on every call.
 */
package app.runtime;

import kotlinx.serialization.KSerializer;

public final class SerializerHolder {
    public final KSerializer serializer() {
        return com.dalvaro.andcode.runtime.local.LocalRuntimeMetadata.Companion.serializer();
    }
}
