/*
 * The builder KeySizeFormat.newBuilder returns: Tink's protobuf-lite builder over its default instance.
 */
package app.crypto.keyformat;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;

public final class KeySizeFormatBuilder extends GeneratedMessageLite.Builder {
    KeySizeFormatBuilder(KeySizeFormat defaultInstance) {
        super(defaultInstance);
    }
}
