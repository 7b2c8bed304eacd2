/*
 * Fills an array, one slot per SupportState constant, setting slot 0 to 1 and slot 1 to 2; the
 * others stay 0.
 */
package app.opencode.actions;

public abstract class ModeSwitchMap {
    public static final int[] $SwitchMap$actions$SupportState;

    static {
        // Needs at least two SupportState constants, or the second store throws an uncaught index
        // error.
        int[] map = new int[SupportState.values().length];
        try {
            SupportState state = SupportState.UNSUPPORTED;
            map[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SupportState state = SupportState.UNSUPPORTED;
            map[1] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$actions$SupportState = map;
    }
}
