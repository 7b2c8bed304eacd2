/*
 * An empty interface: implementing it adds a type and no behaviour.
 */
package app.runtime;

public interface Marker {
}
