/*
 * Holds the editable account form in stateFlow and exposes combinedState, which CombinedFlow
 * builds from stateFlow, the repository's sessionState and its statusState through
 * FormStateLambda, started eagerly in the view model scope. Each user action reads stateFlow and
 * returns early if the state is busy or its input fails a check. Otherwise it writes a new copy
 * with a compare-and-set loop and, only after that write succeeds, launches the coroutine that
 * does the work. handleError is the shared failure path, and clear and onCleared cancel whatever
 * job holds.
 */
package app.account.state;

import app.account.ApiException;
import app.account.AuthRepository;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.SharingStarted;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import java.util.concurrent.CancellationException;

public final class FormViewModel extends ViewModel {
    public Job job;
    public final AuthRepository repository;
    public final Function1 onError;
    public final MutableStateFlow<AccountUiState> stateFlow;
    public final StateFlow<AccountUiState> combinedState;

    public FormViewModel(AuthRepository authRepository, Function1 callback1) {
        this.repository = authRepository;
        this.onError = callback1;
        this.stateFlow = StateFlowKt.MutableStateFlow(new AccountUiState(65535, false));
        FormStateLambda formStateLambda = new FormStateLambda(this, null);
        StateFlow sessionState = authRepository.getSessionState();
        StateFlow statusState = authRepository.getStatusState();
        // combinedState's initial value is built with the repository's isLoggedIn() result, while
        // stateFlow's own starting value passes false.
        this.combinedState = FlowKt.stateIn(FlowKt.combine(this.stateFlow, sessionState, statusState, formStateLambda), ViewModelKt.getViewModelScope(this), SharingStarted.Companion.getEagerly(), new AccountUiState(65534, authRepository.isLoggedIn()));
        // When the user is already logged in but statusState holds no value yet, the constructor
        // calls setBusy(false), which launches RefreshAccounts.
        if (authRepository.isLoggedIn() && statusState.getValue() == null) {
            setBusy(false);
        }
    }

    public final void handleError(Throwable error) {
        FormViewModel formViewModel = this;
        // Cancellation is rethrown rather than recorded, so a cancelled coroutine stops instead of
        // writing an error into the state.
        if (error instanceof CancellationException) {
            throw (CancellationException) error;
        }
        ApiException apiException = error instanceof ApiException ? (ApiException) error : null;
        // The loop retries until compareAndSet succeeds, so if another write lands between the
        // read and the write, the state is read again instead of being overwritten.
        while (true) {
            MutableStateFlow mutableStateFlow = formViewModel.stateFlow;
            Object value = mutableStateFlow.getValue();
            AccountUiState accountUiState = (AccountUiState) value;
            // An ApiException supplies its own code; any other Throwable, or an ApiException whose
            // code is null, is recorded as "network".
            String errorCode = apiException != null ? apiException.getCode() : null;
            if (errorCode == null) {
                errorCode = "network";
            }
            // A null or blank message is stored as null, so only text with content reaches the
            // state.
            String message = error.getMessage();
            // the last argument is the copy mask: set bits keep the current values
            if (mutableStateFlow.compareAndSet(value, AccountUiState.copy(accountUiState, false, null, null, false, null, null, 0, false, null, null, null, null, false, false, errorCode, message == null || StringsKt.isBlank(message) ? null : message, 4095))) {
                return;
            }
        }
    }

    @Override
    public final void onCleared() {
        // Unlike clear, this neither resets job nor writes to stateFlow.
        Job currentJob = this.job;
        if (currentJob != null) {
            currentJob.cancel(null);
        }
    }

    public final void clear() {
        Job currentJob = this.job;
        if (currentJob != null) {
            currentJob.cancel(null);
        }
        // Nulling job after cancelling it means a later clear or onCleared skips the cancel call.
        this.job = null;
        while (true) {
            MutableStateFlow mutableStateFlow = this.stateFlow;
            Object value = mutableStateFlow.getValue();
            if (mutableStateFlow.compareAndSet(value, AccountUiState.copy((AccountUiState) value, false, null, null, false, null, null, 0, false, null, null, null, null, false, false, null, null, 57343))) {
                return;
            }
        }
    }

    public final void update(Function1 callback1) {
        while (true) {
            MutableStateFlow mutableStateFlow = this.stateFlow;
            Object value = mutableStateFlow.getValue();
            // callback1 runs again on each retry against the freshly read value, so it may run
            // more than once and should only compute a new state.
            AccountUiState updated = (AccountUiState) callback1.invoke((AccountUiState) value);
            if (mutableStateFlow.compareAndSet(value, AccountUiState.copy(updated, false, null, null, false, null, null, 0, false, null, null, null, null, false, false, null, null, 16383))) {
                return;
            }
        }
    }

    public final void verifyCode() {
        MutableStateFlow mutableStateFlow = this.stateFlow;
        AccountUiState accountUiState = (AccountUiState) mutableStateFlow.getValue();
        String challenge = accountUiState.getTotpChallenge();
        // All three guards must pass: a challenge exists, the state is not busy and totpInput is
        // exactly 6 characters long; for example, "12345" or "1234567" returns with no change.
        if (challenge == null || accountUiState.getBusy() || accountUiState.getTotpInput().length() != 6) {
            return;
        }
        while (true) {
            Object value = mutableStateFlow.getValue();
            if (mutableStateFlow.compareAndSet(value, AccountUiState.copy((AccountUiState) value, false, null, null, false, null, null, 0, false, null, null, null, null, true, false, null, null, 12287))) {
                // SubmitLoginCode receives the challenge and the state read before the loop, not
                // the value the loop replaced.
                BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new SubmitLoginCode(this, challenge, accountUiState));
                return;
            }
        }
    }

    public final void setBusy(boolean z) {
        MutableStateFlow mutableStateFlow = this.stateFlow;
        // A call made while the state is busy returns without writing anything or launching
        // RefreshAccounts.
        if (((AccountUiState) mutableStateFlow.getValue()).getBusy()) {
            return;
        }
        while (true) {
            Object value = mutableStateFlow.getValue();
            if (mutableStateFlow.compareAndSet(value, AccountUiState.copy((AccountUiState) value, false, null, null, false, null, null, 0, false, null, null, null, null, true, false, null, null, 12287))) {
                BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new RefreshAccounts(this, z));
                return;
            }
        }
    }

    public final void submit() {
        MutableStateFlow mutableStateFlow = this.stateFlow;
        AccountUiState accountUiState = (AccountUiState) mutableStateFlow.getValue();
        if (accountUiState.getBusy()) {
            return;
        }
        // Only the email goes through StringUtils.trim before the emptiness check; the password is
        // checked and sent exactly as stored.
        String email = StringsKt.trim((CharSequence) accountUiState.getEmailInput()).toString();
        String password = accountUiState.getPasswordInput();
        if (email.length() == 0 || password.length() == 0) {
            while (true) {
                Object value = mutableStateFlow.getValue();
                // Missing input records the "fields_required" code and launches nothing.
                if (mutableStateFlow.compareAndSet(value, AccountUiState.copy((AccountUiState) value, false, null, null, false, null, null, 0, false, null, null, null, null, false, false, "fields_required", null, 16383))) {
                    return;
                }
            }
        } else {
            while (true) {
                Object value2 = mutableStateFlow.getValue();
                if (mutableStateFlow.compareAndSet(value2, AccountUiState.copy((AccountUiState) value2, false, null, null, false, null, null, 0, false, null, null, null, null, true, false, null, null, 4095))) {
                    // CheckLoginCode gets the trimmed email, not emailInput as stored.
                    BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new CheckLoginCode(this, email, password));
                    return;
                }
            }
        }
    }

    public final void resend() {
        MutableStateFlow mutableStateFlow = this.stateFlow;
        if (((AccountUiState) mutableStateFlow.getValue()).getBusy()) {
            return;
        }
        // clear() runs before the loop, so the job is cancelled and the state rewritten before the
        // new copy is written and ClearLoginState starts.
        clear();
        while (true) {
            Object value = mutableStateFlow.getValue();
            if (mutableStateFlow.compareAndSet(value, AccountUiState.copy((AccountUiState) value, false, null, null, false, null, null, 0, false, null, null, null, null, true, false, null, null, 12287))) {
                BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new ClearLoginState(this));
                return;
            }
        }
    }

    public final void clearMessage() {
        MutableStateFlow mutableStateFlow = this.stateFlow;
        AccountUiState accountUiState = (AccountUiState) mutableStateFlow.getValue();
        // A pending telegramPending blocks this action as well as busy.
        if (accountUiState.getBusy() || accountUiState.getTelegramPending()) {
            return;
        }
        while (true) {
            Object value = mutableStateFlow.getValue();
            // Unlike the other actions, this copy passes "" in one of its string slots before
            // StartLogin is launched.
            if (mutableStateFlow.compareAndSet(value, AccountUiState.copy((AccountUiState) value, false, null, null, false, null, null, 0, false, null, null, null, "", true, false, null, null, 9215))) {
                BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new StartLogin(this));
                return;
            }
        }
    }
}
