/*
 * Turns a one-argument callback into a no-argument action: invoke passes a fixed value, picked by
 * kind, to the callback and returns Unit. The values are a string (kinds 0 and 6 send the same
 * one), PermissionChoice constants (1 to 3), Boolean.TRUE or FALSE (4 and 5), LegalDocument
 * constants (7 to 13), null (14), TerminalKey constants (15 to 22) and tab-like names (23 to 28).
 * Every other kind sends "archive".
 */
package app.opencode.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.settings2.LegalDocument;
import app.runtime.PermissionChoice;
import terminal.TerminalKey;

public final class ActionInvoker implements Function0 {

    /**
     * Untyped, so it receives strings, enum constants, Booleans or null depending on kind; a
     * callback paired with a kind must accept whatever that kind sends.
     */
    public final Function1 callback;

    public ActionInvoker(int kind, Function1 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    /**
     * Fixed when the object is made, so each instance always sends the same value.
     */
    public final int kind;

	@Override
	public final Object invoke() {
        // Only 0 to 28 have their own case; for example kind 29 or kind -1 both reach the default
        // and send "archive".
        switch (this.kind) {
            case 0:
                this.callback.invoke("");
                return Unit.INSTANCE;
            case 1:
                // Kinds 1, 2 and 3 send REJECT, ONCE and ALWAYS in that order.
                this.callback.invoke(PermissionChoice.REJECT);
                return Unit.INSTANCE;
            case 2:
                this.callback.invoke(PermissionChoice.ONCE);
                return Unit.INSTANCE;
            case 3:
                this.callback.invoke(PermissionChoice.ALWAYS);
                return Unit.INSTANCE;
            case 4:
                // Kinds 4 and 5 send boxed Booleans, not primitives, because Function1 takes an
                // Object.
                this.callback.invoke(Boolean.TRUE);
                return Unit.INSTANCE;
            case 5:
                this.callback.invoke(Boolean.FALSE);
                return Unit.INSTANCE;
            case 6:
                this.callback.invoke("");
                return Unit.INSTANCE;
            case 7:
                this.callback.invoke(LegalDocument.PRIVACY_POLICY);
                return Unit.INSTANCE;
            case 8:
                this.callback.invoke(LegalDocument.TERMS_OF_USE);
                return Unit.INSTANCE;
            case 9:
                this.callback.invoke(LegalDocument.THIRD_PARTY_SERVICES);
                return Unit.INSTANCE;
            case 10:
                this.callback.invoke(LegalDocument.OSS_LICENSES);
                return Unit.INSTANCE;
            case 11:
                this.callback.invoke(LegalDocument.NOTICE_AGGREGATE);
                return Unit.INSTANCE;
            case 12:
                this.callback.invoke(LegalDocument.TRADEMARKS);
                return Unit.INSTANCE;
            case 13:
                this.callback.invoke(LegalDocument.AUTH_DATA_FLOW);
                return Unit.INSTANCE;
            case 14:
                // The callback must handle a null argument for this kind.
                this.callback.invoke(null);
                return Unit.INSTANCE;
            case 15:
                // Kinds 15 to 22 send ESCAPE, TAB, CTRL_C, CTRL_D and then the four arrow keys,
                // left, up, down and right.
                this.callback.invoke(TerminalKey.ESCAPE);
                return Unit.INSTANCE;
            case 16:
                this.callback.invoke(TerminalKey.TAB);
                return Unit.INSTANCE;
            case 17:
                this.callback.invoke(TerminalKey.CTRL_C);
                return Unit.INSTANCE;
            case 18:
                this.callback.invoke(TerminalKey.CTRL_D);
                return Unit.INSTANCE;
            case 19:
                this.callback.invoke(TerminalKey.LEFT);
                return Unit.INSTANCE;
            case 20:
                this.callback.invoke(TerminalKey.UP);
                return Unit.INSTANCE;
            case 21:
                this.callback.invoke(TerminalKey.DOWN);
                return Unit.INSTANCE;
            case 22:
                this.callback.invoke(TerminalKey.RIGHT);
                return Unit.INSTANCE;
            case 23:
                // Kinds 23 to 28 send fixed lowercase names; the default after them adds
                // "archive".
                this.callback.invoke("pinned");
                return Unit.INSTANCE;
            case 24:
                this.callback.invoke("usage");
                return Unit.INSTANCE;
            case 25:
                this.callback.invoke("projects");
                return Unit.INSTANCE;
            case 26:
                this.callback.invoke("settings");
                return Unit.INSTANCE;
            case 27:
                this.callback.invoke("workspaces");
                return Unit.INSTANCE;
            case 28:
                this.callback.invoke("inbox");
                return Unit.INSTANCE;
            default:
                this.callback.invoke("archive");
                return Unit.INSTANCE;
        }
    }
}
