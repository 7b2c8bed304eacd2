/* Where a runtime runs (on this device or remote), as StringActionHandler names it. */
package connection

typealias RuntimeKind = app.runtime.RuntimeKind
