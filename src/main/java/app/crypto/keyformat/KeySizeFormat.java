/*
 * A protobuf-lite message with two int fields, keySize_ and version_, built around one default
 * instance that the static block creates and registers. parseFrom and newBuilder both start from
 * that shared instance. dynamicMethod answers the runtime's requests by switching on the ordinal
 * from EnumOrdinals.ordinalOf, handing back message info, fresh instances, builders, the default
 * instance or a parser made on first use.
 */
package app.crypto.keyformat;

import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.Parser;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.MethodToInvoke;
import com.google.crypto.tink.shaded.protobuf.ByteString;

import enums.EnumOrdinals;

public final class KeySizeFormat extends GeneratedMessageLite {
    public static final int KEY_SIZE_FIELD_NUMBER = 2;
    public static final int VERSION_FIELD_NUMBER = 3;
    private static final KeySizeFormat DEFAULT_INSTANCE;
    /**
     * Stays null until case 6 first runs; volatile so a thread that sees it non-null also sees a
     * fully built parser.
     */
    private static volatile Parser PARSER;
    private int keySize_;
    private int version_;

    /**
     * Writes straight into the given message's field, so the passed instance itself is changed.
     */
    public static void setKeySize(KeySizeFormat format, int value) {
        format.keySize_ = value;
    }

    public static KeySizeFormat parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (KeySizeFormat) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    /**
     * The cast holds only while the builder made for this type is a KeySizeFormatBuilder, which
     * case 4 returns.
     */
    public static KeySizeFormatBuilder newBuilder() {
        return (KeySizeFormatBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public final int getKeySize() {
        return this.keySize_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke i, Object arg0, Object arg1) {
        switch (EnumOrdinals.ordinalOf(i)) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"keySize_", "version_"});
            case 3:
                return new KeySizeFormat();
            case 4:
                return new KeySizeFormatBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Double-checked locking: the field is read again under the class lock, so two
                // threads racing here still store one parser.
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (KeySizeFormat.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                // Any ordinal outside 0 to 6 throws.
                throw new UnsupportedOperationException();
        }
    }

    static {
        KeySizeFormat keySizeFormat = new KeySizeFormat();
        DEFAULT_INSTANCE = keySizeFormat;
        GeneratedMessageLite.registerDefaultInstance(KeySizeFormat.class, keySizeFormat);
    }
}
