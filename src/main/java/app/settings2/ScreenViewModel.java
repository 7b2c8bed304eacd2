/*
 * Holds a server info screen's state as a ServerInfoUiState in mutableState, exposed read-only
 * through state. Construction seeds it with empty lists and fixed flags, then calls refresh at
 * once. refresh reads the repository's current assistant, works out whether its capabilities are
 * enabled, and launches a RefreshTask to fill the state. resetState clears one field in place.
 */
package app.settings2;

import app.agent.AgentController;
import app.runtime.AgentRuntime;
import app.runtime.ProviderCapabilities;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import kotlinx.serialization.json.Json;
import app.chat.ConfigLambda;

public final class ScreenViewModel extends androidx.lifecycle.ViewModel {
    public final AgentController repository;
    public final MutableStateFlow<ServerInfoUiState> mutableState;
    public final StateFlow<ServerInfoUiState> state;
    public final Json format;

    public ScreenViewModel(AgentController repository) {
        this.repository = repository;
        java.util.List<String> emptyList = CollectionsKt.emptyList();
        MutableStateFlow<ServerInfoUiState> flow = StateFlowKt.MutableStateFlow(new ServerInfoUiState(null, emptyList, emptyList, emptyList, false, null, null, false, false, true));
        this.mutableState = flow;
        this.state = FlowKt.asStateFlow(flow);
        this.format = TtsScreenLayout.createFormat((kotlin.jvm.functions.Function1) new ConfigLambda(18));
        refresh();
    }

    public final void resetState() {
        MutableStateFlow<ServerInfoUiState> flow;
        ServerInfoUiState value;
        // keeps every field except the sixth (the error), which becomes null; retried until the update wins
        do {
            flow = this.mutableState;
            value = flow.getValue();
        } while (!flow.compareAndSet(value, value.withoutError()));
    }

    public final void refresh() {
        Object result;
        ProviderCapabilities capabilities;
        AgentController repository = this.repository;
        AgentRuntime assistant = repository.getActiveRuntime().getValue();
        // With no current assistant, refresh does nothing, so the state keeps its previous or
        // initial value.
        if (assistant == null) {
            return;
        }
        try {
            AgentRuntime current = repository.getActiveRuntime().getValue();
            if (current == null || (capabilities = current.getCapabilities()) == null) {
                result = null;
            } else {
                result = capabilities.getSupportsConfigApi();
            }
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        // Any throw while reading capabilities becomes a failure result, and a Result.Failure result is
        // mapped to null here. With null, as when the assistant or its capabilities are missing,
        // enabled stays false.
        if (result instanceof Result.Failure) {
            result = null;
        }
        Boolean bool = (Boolean) result;
        boolean enabled = false;
        if (bool != null) {
            enabled = bool.booleanValue();
        }
        // enabled comes from the second read of currentAssistant, while the task is given the
        // assistant from the first read.
        BuildersKt.launch(androidx.lifecycle.ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RefreshTask(this, enabled, assistant));
    }
}
