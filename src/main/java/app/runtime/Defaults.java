/*
 * Stateless singleton, reached through INSTANCE.
 */
package app.runtime;

public final class Defaults {
    public static final Defaults INSTANCE = new Defaults();
}
