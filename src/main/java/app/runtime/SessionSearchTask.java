/*
 * Runs repository.storage.search for one session id and query as a coroutine body and returns the
 * search result directly, without suspending.
 */
package app.runtime;

import app.context.CoroutineScope;
import app.settings2.ResultKt;
import coroutines.Continuation;
import intrinsics.CoroutineSingletons;
import continuations.SuspendLambda;
import kotlin.jvm.functions.Function2;
import base.Unit;

public final class SessionSearchTask extends SuspendLambda implements Function2 {

    public final AntigravityBackend repository;

    public final String sessionId;

    public final String query;

    public SessionSearchTask(AntigravityBackend antigravityBackend, String str, String str2, Continuation continuation) {
        super(2, continuation);
        this.repository = antigravityBackend;
        this.sessionId = str;
        this.query = str2;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The arguments are copied into the new instance, so each launch searches with the values
        // given to the constructor.
        String str = this.sessionId;
        String str2 = this.query;
        return new SessionSearchTask(repository, str, str2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SessionSearchTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume is rethrown before any search starts.
        ResultKt.throwOnFailure(obj);
        // search runs synchronously on the calling coroutine's thread, so a slow search holds that
        // thread until it returns.
        return repository.storage.search(sessionId, query);
    }
}
