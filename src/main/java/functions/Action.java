/*
 * The no-argument callback type the Java callbacks implement (BackNavigationAction,
 * AppCallback, TextRow): Kotlin's Function0, so a Kotlin `() -> Unit` slot takes them as they are.
 */
package functions;

public interface Action extends kotlin.jvm.functions.Function0<Object> {
}
