/*
 * Holds a single spacing constant, 48, assigned once when the class initializes.
 */
package app.ui2;

public abstract class SpacingDefaults {

    public static final float defaultSpacing;

    static {
        defaultSpacing = 48;
    }
}
