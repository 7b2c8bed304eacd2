/*
 * Coroutine body that forwards two strings to the lookup on OpenCodeBackend's storage and returns
 * whatever it yields, without suspending.
 */
package app.runtime;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class DelegateTask extends SuspendLambda implements Function2 {
    public final OpenCodeBackend backend;
    public final String first;
    public final String second;

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        String str = this.first;
        String str2 = this.second;
        return new DelegateTask(this.backend, str, str2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((DelegateTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // A failure delivered on resume is rethrown before the lookup runs.
        return this.backend.storage.lookup(this.first, this.second);
    }

    public DelegateTask(OpenCodeBackend openCodeBackend, String str, String str2, Continuation continuation) {
        super(2, continuation);
        this.backend = openCodeBackend;
        this.first = str;
        this.second = str2;
    }
}
