/*
 * Probes for Codex and records the outcome in client.stateSource, returning an OpenCodeHealth on
 * success, or rethrows the failure. A version from detectVersion moves the state to CodexConnected.
 * ServerConnected is emitted only when the state changes into CodexConnected. Any throwable from
 * detection, the state update or the emit is caught and turns the state into CodexUnavailable
 * before it is rethrown. The method never suspends.
 */
package app.runtime;

import com.dalvaro.andcode.core.api.OpenCodeEvent;
import com.dalvaro.andcode.core.api.OpenCodeHealth;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.Result;
import kotlin.Unit;

public final class CodexHealthCheck extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ProjectContext client;
    /**
     * Scope handed to create; invokeSuspend only reads it back as a cast.
     */
    public Object scope;

    public CodexHealthCheck(ProjectContext openCodeBackend, Continuation continuation) {
        super(2, continuation);
        this.client = openCodeBackend;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        CodexHealthCheck codexHealthCheck = new CodexHealthCheck(client, continuation);
        codexHealthCheck.scope = obj;
        return codexHealthCheck;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((CodexHealthCheck) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Object result;
        try {
            String version = client.server.detectVersion();
            // A missing version is thrown and caught by the outer handler, so its message ends up
            // in the unavailable state.
            if (version == null) {
                throw new IllegalStateException("Codex is not installed or incompatible with this ABI".toString());
            }
            try {
                MutableStateFlow stateSource = client.stateSource;
                // Read before the update, so a second successful check while already connected
                // emits nothing.
                boolean wasConnected = stateSource.getValue() instanceof CodexConnected;
                CodexConnected connectedState = new CodexConnected(version);
                stateSource.getClass();
                stateSource.setValue(connectedState);
                if (!wasConnected) {
                    client.server.events.tryEmit(OpenCodeEvent.ServerConnected.INSTANCE);
                }
                result = new OpenCodeHealth(true, version);
            } catch (Throwable e) {
                result = ResultKt.createFailure(e);
            }
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // Both catch blocks land here. If emit fails after the state was set to connected, this
        // step replaces it with unavailable.
        Throwable t = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (t != null) {
            MutableStateFlow stateSource = client.stateSource;
            String message = t.getMessage();
            // A throwable without a message, such as a bare NullPointerException, still gets the
            // text Codex unavailable.
            if (message == null) {
                message = "Codex unavailable";
            }
            CodexUnavailable unavailableState = new CodexUnavailable(message);
            stateSource.getClass();
            stateSource.setValue(unavailableState);
        }
        // The failure is rethrown, after the state was set, for the caller to capture.
        ResultKt.throwOnFailure(result);
        return result;
    }
}
