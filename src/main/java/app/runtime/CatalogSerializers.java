/*
 * Returns the shared TextFieldLabel.INSTANCE whenever a KSerializer is requested.
 */
package app.runtime;

import kotlinx.serialization.KSerializer;

public final class CatalogSerializers {
    public final KSerializer serializer() {
        return TextFieldLabel.INSTANCE;
    }
}
