/*
 * Serializer accessor; serializer() always returns ReleaseAssetSerializer.INSTANCE.
 */
package app.runtime;

import kotlinx.serialization.KSerializer;

public final class ConfigSerializer {
    public final KSerializer serializer() {
        return ReleaseAssetSerializer.INSTANCE;
    }
}
