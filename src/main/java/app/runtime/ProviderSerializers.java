/*
 * Returns the shared ProviderSerializer.INSTANCE as this type's KSerializer.
 */
package app.runtime;

import kotlinx.serialization.KSerializer;

public final class ProviderSerializers {
    public final KSerializer serializer() {
        return ProviderSerializer.INSTANCE;
    }
}
