package app.opencode.actions;

import collections.EmptyList;
import app.context.CoroutineLauncher;
import flow.MutableStateFlow;
import flow.StateFlow;
import flow.StateFlows;
import functions.Action;
import functions.BooleanLambda;
import functions.Callback1;
import app.actions.AppLambda;
import app.ui2.ServiceFactory;

import java.util.Collection;

public final class SessionListViewModel extends androidx.lifecycle.ViewModel {
    public final Action onNavigate;
    public final Callback1 onRefresh;
    public final Callback1 onError;

    public final MutableStateFlow uiStateFlow;
    public final StateFlow uiState;

    public SessionListViewModel(ServiceFactory onNavigate, AppLambda onRefresh, AppLambda onError) {
        this.onNavigate = onNavigate;
        this.onRefresh = onRefresh;
        this.onError = onError;
        this.uiStateFlow = StateFlows.create(new SettingsState(EmptyList.INSTANCE, true, false, null));
        this.uiState = new StateFlow(this.uiStateFlow);
        CoroutineLauncher.launch(androidx.lifecycle.P_2.k(this), null, null, new LoadSessionsBlock(this, null), 3);
    }

    public final void runBatchAction(BatchAction action, Collection collection, BooleanLambda onResult) {
        if (collection.isEmpty() || ((SettingsState) this.uiStateFlow.getValue()).isExtractingIcon) {
            return;
        }
        MutableStateFlow mutableStateFlow = this.uiStateFlow;
        Object value;
        SettingsState kodeContask;
        do {
            value = mutableStateFlow.getValue();
            kodeContask = SettingsState.copy((SettingsState) value, null, true, null, 11);
        } while (!mutableStateFlow.compareAndSet(value, kodeContask));
        CoroutineLauncher.launch(androidx.lifecycle.P_2.k(this), null, null, new RunBatchActionBlock(this, collection, onResult, action, null), 3);
    }
}
