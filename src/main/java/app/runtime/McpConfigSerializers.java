/*
 * Returns the shared McpConfigSerializer.INSTANCE as this type's KSerializer.
 */
package app.runtime;

import kotlinx.serialization.KSerializer;

public final class McpConfigSerializers {
    public final KSerializer serializer() {
        return McpConfigSerializer.INSTANCE;
    }
}
