/*
 * The terminal's key row: what each key sends, and whether the typed line goes first (keys that act
 * on it, such as Tab completion or the arrows of a line editor, need it sent).
 */
package terminal

enum class TerminalKey(val label: String, val sequence: String, val sendsPendingInput: Boolean) {
    ESCAPE("Esc", "\u001b", false),
    TAB("Tab", "\t", true),
    CTRL_C("^C", "\u0003", false),
    CTRL_D("^D", "\u0004", true),
    UP("↑", "\u001b[A", false),
    DOWN("↓", "\u001b[B", false),
    LEFT("←", "\u001b[D", true),
    RIGHT("→", "\u001b[C", true),
}
