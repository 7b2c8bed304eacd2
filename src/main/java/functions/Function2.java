/*
 * The two-argument lambda type the Java composable lambdas implement
 * (ResourceTextContent, TextRow: composer and changed flags): Kotlin's Function2.
 */
package functions;

public interface Function2 extends kotlin.jvm.functions.Function2<Object, Object, Object> {
}
