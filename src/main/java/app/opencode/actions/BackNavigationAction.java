/*
 * A no-argument action whose kind decides how a MutableState and a fallback are used. Most kinds
 * set the state to false before calling the fallback. Kind 3 calls the fallback and then sets
 * true, and kind 8 calls it and then sets null. Kind 2 reads the state as a WebView and moves back
 * in its history when possible, otherwise it falls back. Any kind from 13 up, or below 0, falls
 * back only when StateFlags.isSet reports the state unset.
 */
package app.opencode.actions;

import android.webkit.WebView;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import androidx.compose.runtime.MutableState;
import screens.StateFlags;

public final class BackNavigationAction implements Function0 {

    /**
     * Its content depends on kind: a Boolean, or null after kind 8, for most kinds, but a WebView,
     * or null, for kind 2.
     */
    public final MutableState canGoBackState;
    public final Function0 onFallback;

    /**
     * The parameter order (fallback, state, kind) differs from the field order, so match it when
     * creating one.
     */
    public BackNavigationAction(Function0 onFallback, MutableState mutableState, int i) {
        this.kind = i;
        this.canGoBackState = mutableState;
        this.onFallback = onFallback;
    }

    public final int kind;

	@Override
	public final Object invoke() {
        switch (this.kind) {
            case 0:
                // The state is cleared before the fallback runs, so the fallback already sees
                // false.
                this.canGoBackState.setValue(Boolean.FALSE);
                this.onFallback.invoke();
                return Unit.INSTANCE;
            case 1:
                this.canGoBackState.setValue(Boolean.FALSE);
                this.onFallback.invoke();
                return Unit.INSTANCE;
            case 2:
                WebView webView = (WebView) this.canGoBackState.getValue();
                // A null WebView, or one with no page to go back to, goes to the fallback; for
                // example a view whose canGoBack is false never calls goBack.
                if (webView == null || !webView.canGoBack()) {
                    this.onFallback.invoke();
                } else {
                    webView.goBack();
                }
                return Unit.INSTANCE;
            case 3:
                // Here the fallback runs first and sees the old value; true is set only after it
                // returns.
                this.onFallback.invoke();
                this.canGoBackState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 4:
                this.canGoBackState.setValue(Boolean.FALSE);
                this.onFallback.invoke();
                return Unit.INSTANCE;
            case 5:
                this.canGoBackState.setValue(Boolean.FALSE);
                this.onFallback.invoke();
                return Unit.INSTANCE;
            case 6:
                this.canGoBackState.setValue(Boolean.FALSE);
                this.onFallback.invoke();
                return Unit.INSTANCE;
            case 7:
                this.canGoBackState.setValue(Boolean.FALSE);
                this.onFallback.invoke();
                return Unit.INSTANCE;
            case 8:
                this.onFallback.invoke();
                // Same order as kind 3, but the state ends up null rather than a Boolean.
                this.canGoBackState.setValue(null);
                return Unit.INSTANCE;
            case 9:
                this.canGoBackState.setValue(Boolean.FALSE);
                this.onFallback.invoke();
                return Unit.INSTANCE;
            case 10:
                this.canGoBackState.setValue(Boolean.FALSE);
                this.onFallback.invoke();
                return Unit.INSTANCE;
            case 11:
                this.canGoBackState.setValue(Boolean.FALSE);
                this.onFallback.invoke();
                return Unit.INSTANCE;
            case 12:
                this.canGoBackState.setValue(Boolean.FALSE);
                this.onFallback.invoke();
                return Unit.INSTANCE;
            default:
                // Only kinds not listed above arrive here; the fallback is skipped while the flag
                // is set.
                if (!StateFlags.isSet(this.canGoBackState)) {
                    this.onFallback.invoke();
                }
                return Unit.INSTANCE;
        }
    }
}
