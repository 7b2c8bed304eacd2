/*
 * Coroutine body that writes one message for sessionId into a ProviderStorage captured at
 * construction, rather than one looked up when the body runs.
 */
package app.runtime;

import app.adb.discovery.ProviderStorage;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class RemoteMessageSendTask extends SuspendLambda implements Function2 {
    public final String kind;
    public final String body;
    public final String extra;
    public final String sessionId;
    public final ProviderStorage sink;

    public RemoteMessageSendTask(ProviderStorage sink, String sessionId, String kind, String body, String extra, Continuation completion) {
        super(2, completion);
        this.sink = sink;
        this.sessionId = sessionId;
        this.kind = kind;
        this.body = body;
        this.extra = extra;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // create copies every captured value, sink included, so every copy writes to the same
        // store.
        return new RemoteMessageSendTask(sink, sessionId, kind, body, extra, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((RemoteMessageSendTask) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resumption is rethrown before saveMessage is reached, so nothing is stored on
        // failure.
        ResultKt.throwOnFailure(result);
        sink.saveMessage(sessionId, kind, body, extra);
        // The result is Unit, and any value from saveMessage is dropped.
        return Unit.INSTANCE;
    }
}
