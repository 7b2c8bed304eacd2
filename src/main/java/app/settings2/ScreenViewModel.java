/*
 * Holds a server info screen's state as a ServerInfoUiState in mutableState, exposed read-only
 * through state. Construction seeds it with empty lists and fixed flags, then calls refresh at
 * once. refresh reads the repository's current assistant, works out whether its capabilities are
 * enabled, and launches a RefreshTask to fill the state. resetState clears one field in place.
 */
package app.settings2;

import app.assistant.Assistant;
import app.assistant.AssistantRepository;
import app.assistant.ProviderCapabilities;
import app.chat.ConfigLambda;

public final class ScreenViewModel extends androidx.lifecycle.V_2 {
    public final AssistantRepository repository;
    public final a4.a0_2 mutableState;
    public final a4.I_2 state;
    public final m4.r_2 format;

    public ScreenViewModel(AssistantRepository repository) {
        this.repository = repository;
        z3.u_2 emptyList = z3.u_2.h;
        a4.a0_2 flow = a4.l_2.b(new ServerInfoUiState(null, emptyList, emptyList, emptyList, false, null, null, false, false, true));
        this.mutableState = flow;
        this.state = new a4.I_2(flow);
        this.format = TtsScreenLayout.createFormat(new ConfigLambda(18));
        refresh();
    }

    public final void resetState() {
        a4.a0_2 flow;
        Object value;
        // mask 991 keeps every field except the sixth, which becomes null; retried until the update wins
        do {
            flow = this.mutableState;
            value = flow.getValue();
        } while (!flow.k(value, ServerInfoUiState.copy$default((ServerInfoUiState) value, null, null, null, null, false, null, null, false, false, false, 991)));
    }

    public final void refresh() {
        Object result;
        ProviderCapabilities capabilities;
        AssistantRepository repository = this.repository;
        Assistant assistant = (Assistant) repository.currentAssistant.h.getValue();
        // With no current assistant, refresh does nothing, so the state keeps its previous or
        // initial value.
        if (assistant == null) {
            return;
        }
        try {
            Assistant current = (Assistant) repository.currentAssistant.h.getValue();
            if (current == null || (capabilities = current.getCapabilities()) == null) {
                result = null;
            } else {
                result = capabilities.enabled;
            }
        } catch (Throwable th) {
            result = Results.createFailure(th);
        }
        // Any throw while reading capabilities becomes a failure result, and a y3.k_2 result is
        // mapped to null here. With null, as when the assistant or its capabilities are missing,
        // enabled stays false.
        if (result instanceof y3.k_2) {
            result = null;
        }
        Boolean bool = (Boolean) result;
        boolean enabled = false;
        if (bool != null) {
            enabled = bool.booleanValue();
        }
        // enabled comes from the second read of currentAssistant, while the task is given the
        // assistant from the first read.
        X3.E_2.v(androidx.lifecycle.P_2.k(this), null, null, new RefreshTask(this, enabled, assistant, null), 3);
    }
}
