/*
 * Coroutine body that records timestamp for the session id that the owner's idSource reports when
 * the task actually runs.
 */
package app.runtime;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SessionTimestampTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final long timestamp;
    public final SessionInternals owner;

    public SessionTimestampTask(SessionInternals owner, long timestamp, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.timestamp = timestamp;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SessionTimestampTask(owner, timestamp, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SessionTimestampTask) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The id is read at run time, not at construction, so a change of current id before the
        // task starts is picked up.
        String id = owner.idSource.currentId();
        SessionInternals.updateTimestamp(owner, timestamp, id);
        // Returns Unit, so the launching side gets no value back.
        return Unit.INSTANCE;
    }
}
