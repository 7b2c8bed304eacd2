/*
 * Coroutine body that looks up key in the owner's host (the session's transcript summary) and returns
 * whatever fetchSession gives back.
 */
package app.runtime;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SessionLookupTask2 extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String key;
    public final ClaudeCodeProvider owner;

    public SessionLookupTask2(ClaudeCodeProvider owner, String key, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SessionLookupTask2(owner, key, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // invoke does no scheduling: it makes the copy and runs its body straight away with Unit.
        return ((SessionLookupTask2) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resumption is rethrown here, before any lookup runs.
        ResultKt.throwOnFailure(result);
        return owner.host.fetchSession(key);
    }
}
