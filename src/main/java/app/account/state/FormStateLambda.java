/*
 * Merges the local form state with a session and a profile into one AccountUiState; FormViewModel
 * uses it as the combining function for CombinedFlow, receiving the values in the order stateFlow,
 * sessionState, statusState. invoke builds a fresh instance for each call, stores the three values
 * in it and runs invokeSuspend at once. As a result, the instance the view model holds carries
 * only viewModel and never keeps values of its own.
 */
package app.account.state;

import app.account.LlmcodeAccountProfile;
import app.account.LlmcodeSession;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function4;

import java.util.List;

public final class FormStateLambda extends SuspendLambda implements Function4<Object, Object, Object, Object, Object> {
    public AccountUiState state;
    public LlmcodeSession session;
    public LlmcodeAccountProfile profile;
    public final FormViewModel viewModel;

    public FormStateLambda(FormViewModel formViewModel, Continuation continuation) {
        super(4, continuation);
        this.viewModel = formViewModel;
    }

    @Override
    public final Object invoke(Object stateArg, Object sessionArg, Object profileArg, Object continuationArg) {
        AccountUiState accountUiState = (AccountUiState) stateArg;
        LlmcodeSession llmcodeSession = (LlmcodeSession) sessionArg;
        LlmcodeAccountProfile accountProfile = (LlmcodeAccountProfile) profileArg;
        Continuation continuation = (Continuation) continuationArg;
        // A new instance for each call gives every invocation its own state, session and profile
        // fields instead of overwriting a shared set.
        FormStateLambda formStateLambda = new FormStateLambda(this.viewModel, continuation);
        formStateLambda.state = accountUiState;
        formStateLambda.session = llmcodeSession;
        formStateLambda.profile = accountProfile;
        return formStateLambda.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        AccountUiState accountUiState = this.state;
        LlmcodeSession llmcodeSession = this.session;
        LlmcodeAccountProfile accountProfile = this.profile;
        this.viewModel.getClass();
        int modelCount = 0;
        // signedIn depends only on whether a session exists; a profile with no session still
        // yields false.
        boolean signedIn = llmcodeSession != null;
        String none = null;
        // profile values win over session values
        String email;
        if (accountProfile == null || (email = accountProfile.getEmail()) == null) {
            email = llmcodeSession != null ? llmcodeSession.getEmail() : null;
        }
        String nickname;
        if (accountProfile == null || (nickname = accountProfile.getNickname()) == null) {
            nickname = llmcodeSession != null ? llmcodeSession.getNickname() : null;
        }
        // Unlike email and nickname, emailVerified takes the profile value whenever a profile
        // exists, even over a session; it falls back to the session, and is true when both are
        // null.
        boolean emailVerified = accountProfile != null ? accountProfile.getEmailVerified() : llmcodeSession != null ? llmcodeSession.getEmailVerified() : true;
        // balanceUsd, deviceKeyMask and the model count come only from the profile; with no
        // profile they are null, null and 0, and a profile whose models list is null also gives 0.
        String balanceUsd = accountProfile != null ? accountProfile.getBalanceUsd() : null;
        String deviceKeyMask = accountProfile != null ? accountProfile.getDeviceKeyMask() : none;
        if (accountProfile != null) {
            List models = accountProfile.getModels();
            if (models != null) {
                modelCount = models.size();
            }
        }
        // runtimeApplied is true when there is no profile. For example, a session with no profile
        // gives signedIn true, the session's email, nickname and emailVerified, a null balance and
        // 0 models.
        return AccountUiState.copy(accountUiState, signedIn, email, nickname, emailVerified, balanceUsd, deviceKeyMask, modelCount, accountProfile != null ? accountProfile.getRuntimeApplied() : true, null, null, null, null, false, false, null, null, 65280);
    }
}
