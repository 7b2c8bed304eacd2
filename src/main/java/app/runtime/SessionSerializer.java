/*
 * Serializer accessor; serializer() always returns SessionSerializerImpl.INSTANCE.
 */
package app.runtime;

import kotlinx.serialization.KSerializer;

public final class SessionSerializer {
    public final KSerializer serializer() {
        return SessionSerializerImpl.INSTANCE;
    }
}
