/*
 * The ordinal of an enum constant, as the switches over Tink's protobuf
 * GeneratedMessageLite.MethodToInvoke read it (0 for GET_MEMOIZED_IS_INITIALIZED ... 6 for GET_PARSER).
 */
package enums;

public final class EnumOrdinals {
    private EnumOrdinals() {
    }

    public static int ordinalOf(Enum<?> value) {
        return value.ordinal();
    }
}
