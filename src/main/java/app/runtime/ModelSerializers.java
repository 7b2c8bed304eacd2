/*
 * Returns the shared ModelSerializer.INSTANCE as this type's KSerializer.
 */
package app.runtime;

import kotlinx.serialization.KSerializer;

public final class ModelSerializers {
    public final KSerializer serializer() {
        return ModelSerializer.INSTANCE;
    }
}
