/*
 * Builds a table once at class load, sized to the number of RemoteStatusKind values. Index 1 maps
 * to 1, 0 to 2, 2 to 3 and 3 to 4; every other slot stays 0.
 */
package app.ui2;

import app.remote.RemoteStatusKind;

public abstract class EnumOrdinalMap {

    public static final int[] $SwitchMap$app$remote$RemoteStatusKind;

    static {
        int[] map = new int[RemoteStatusKind.values().length];
        // Each slot is written inside its own try, so a NoSuchFieldError leaves only that slot at
        // 0 and the rest are still filled.
        try {
            Object companion = RemoteStatusKind.Companion;
            map[1] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            Object companion = RemoteStatusKind.Companion;
            map[0] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            Object companion = RemoteStatusKind.Companion;
            map[2] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            Object companion = RemoteStatusKind.Companion;
            map[3] = 4;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$app$remote$RemoteStatusKind = map;
    }
}
