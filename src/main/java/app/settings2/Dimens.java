/*
 * Two shared float padding constants: large is 32, small is 18.
 */
package app.settings2;

public abstract class Dimens {

    public static final float paddingLarge = 32;

    public static final float paddingSmall = 18;
}
