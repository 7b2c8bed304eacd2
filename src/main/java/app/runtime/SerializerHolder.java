/*
 * Returns LocalRuntimeMetadataSerializer.INSTANCE, the same shared serializer on every call.
 */
package app.runtime;

import kotlinx.serialization.KSerializer;

public final class SerializerHolder {
    public final KSerializer serializer() {
        return LocalRuntimeMetadataSerializer.INSTANCE;
    }
}
