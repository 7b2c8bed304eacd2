/*
 * Returns the shared ProviderSerializer.INSTANCE as this type's KSerializer.
 */
package app.runtime;

import serialization.KSerializer;

public final class ProviderSerializers {
    public final KSerializer serializer() {
        return ProviderSerializer.INSTANCE;
    }
}
