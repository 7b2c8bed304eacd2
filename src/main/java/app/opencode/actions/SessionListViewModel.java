/*
 * The archive: the archived sessions of every runtime (onNavigate gives the runtimes), newest
 * first (SessionRecencyComparator), loaded at start (LoadSessionsBlock), and the bulk restore or
 * delete of a set of them (RunBatchActionBlock; onResult does one session's step). onRefresh hears
 * the ids a bulk action changed; onError turns a failure into the message the screen shows.
 */
package app.opencode.actions;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import java.util.Collection;

public final class SessionListViewModel extends androidx.lifecycle.ViewModel {
    public final Function0 onNavigate;
    public final Function1 onRefresh;
    public final Function1 onError;

    public final MutableStateFlow<SettingsState> uiStateFlow;
    public final StateFlow<SettingsState> uiState;

    public SessionListViewModel(Function0 onNavigate, Function1 onRefresh, Function1 onError) {
        this.onNavigate = onNavigate;
        this.onRefresh = onRefresh;
        this.onError = onError;
        this.uiStateFlow = StateFlowKt.MutableStateFlow(new SettingsState(CollectionsKt.emptyList(), true, false, null));
        this.uiState = FlowKt.asStateFlow(this.uiStateFlow);
        BuildersKt.launch(androidx.lifecycle.ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoadSessionsBlock(this, null));
    }

    public final void runBulkAction(SessionAction action, Collection collection, Object onResult) {
        if (collection.isEmpty() || ((SettingsState) this.uiStateFlow.getValue()).isExtractingIcon()) {
            return;
        }
        MutableStateFlow<SettingsState> mutableStateFlow = this.uiStateFlow;
        SettingsState value;
        SettingsState kodeContask;
        do {
            value = mutableStateFlow.getValue();
            kodeContask = ((SettingsState) value).copy(((SettingsState) value).getSessions(), ((SettingsState) value).isLoading(), true, ((SettingsState) value).getError());
        } while (!mutableStateFlow.compareAndSet(value, kodeContask));
        BuildersKt.launch(androidx.lifecycle.ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RunBatchActionBlock(this, collection, onResult, action, null));
    }
}
