/*
 * Coroutine body that saves one message for sessionId through the owner backend's storage. Its
 * kind, body and extra strings are captured at construction and passed unchanged to saveMessage.
 */
package app.runtime;

import app.adb.discovery.ProviderStorage;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class RemoteMessageTask extends SuspendLambda implements Function2 {
    public final String kind;
    public final String body;
    public final String extra;
    public final String sessionId;
    public final OpenCodeBackend owner;

    public RemoteMessageTask(OpenCodeBackend owner, String sessionId, String kind, String body, String extra, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.sessionId = sessionId;
        this.kind = kind;
        this.body = body;
        this.extra = extra;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new RemoteMessageTask(owner, sessionId, kind, body, extra, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((RemoteMessageTask) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resumption is rethrown before anything is saved.
        ResultKt.throwOnFailure(result);
        // storage is read from the owner when the body runs, not when the task is built, so it
        // uses whichever store the backend holds at that moment.
        ProviderStorage provider = owner.storage;
        provider.saveMessage(sessionId, kind, body, extra);
        return Unit.INSTANCE;
    }
}
