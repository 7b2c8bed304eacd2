/*
 * A selected value handed to an item callback (MultiAction kind 12), and a bridge status that
 * carries a value (kind 26).
 */
package app.runtime

interface SelectionEvent {
    val value: Any?
}

interface BridgeInfo : BridgeStatus {
    val value: Any?
}
