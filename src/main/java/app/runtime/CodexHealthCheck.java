/*
 * Probes for Codex and records the outcome in client.stateSource, returning an OpenCodeHealth on
 * success or a failure Result. A version from detectVersion moves the state to CodexConnected.
 * ServerConnected is emitted only when the state changes into CodexConnected. Any throwable from
 * detection, the state update or the emit is caught and turns the state into CodexUnavailable. The
 * method never rethrows and never suspends.
 */
package app.runtime;

import com.dalvaro.andcode.core.api.OpenCodeEvent;
import com.dalvaro.andcode.core.api.OpenCodeHealth;

import app.context.CoroutineScope;
import app.settings2.ResultKt;
import flow.StateFlowImpl;
import coroutines.Continuation;
import intrinsics.CoroutineSingletons;
import continuations.SuspendLambda;
import functions.Function2;
import agent.CodexConnected;
import agent.CodexUnavailable;
import base.Result;
import base.Unit;

public final class CodexHealthCheck extends SuspendLambda implements Function2 {
    public final OpenCodeBackend client;
    /**
     * Scope handed to create; invokeSuspend only reads it back as a cast.
     */
    public Object scope;

    public CodexHealthCheck(OpenCodeBackend openCodeBackend, Continuation continuation) {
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
                StateFlowImpl stateSource = client.stateSource;
                // Read before the update, so a second successful check while already connected
                // emits nothing.
                boolean wasConnected = stateSource.getValue() instanceof CodexConnected;
                CodexConnected connectedState = new CodexConnected(version);
                stateSource.getClass();
                stateSource.updateState(null, (Object) connectedState);
                if (!wasConnected) {
                    client.server.events.emit(OpenCodeEvent.ServerConnected.INSTANCE);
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
        Throwable t = Result.exceptionOrNull(result);
        if (t != null) {
            StateFlowImpl stateSource = client.stateSource;
            String message = t.getMessage();
            // A throwable without a message, such as a bare NullPointerException, still gets the
            // text Codex unavailable.
            if (message == null) {
                message = "Codex unavailable";
            }
            CodexUnavailable unavailableState = new CodexUnavailable(message);
            stateSource.getClass();
            stateSource.updateState(null, (Object) unavailableState);
        }
        return new Result(result);
    }
}
