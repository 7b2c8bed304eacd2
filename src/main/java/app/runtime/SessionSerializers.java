/*
 * Returns the shared SessionSerializer.INSTANCE as this type's KSerializer.
 */
package app.runtime;

import kotlinx.serialization.KSerializer;

public final class SessionSerializers {
    public final KSerializer serializer() {
        return SessionSerializer.INSTANCE;
    }
}
