package app.runtime;

import app.context.CoroutineScope;
import app.settings2.ResultKt;
import coroutines.Continuation;
import intrinsics.CoroutineSingletons;
import continuations.SuspendLambda;
import kotlin.jvm.functions.Function2;
import base.Unit;

public final class SessionLookupTask extends SuspendLambda implements Function2 {

    public final AntigravityBackend repository;

    public final String sessionId;

    public final String name;

    public SessionLookupTask(AntigravityBackend antigravityBackend, String str, String str2, Continuation continuation) {
        super(2, continuation);
        this.repository = antigravityBackend;
        this.sessionId = str;
        this.name = str2;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        String str = this.sessionId;
        String str2 = this.name;
        return new SessionLookupTask(repository, str, str2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SessionLookupTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        return repository.storage.lookup(sessionId, name);
    }
}
