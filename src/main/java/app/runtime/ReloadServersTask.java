/*
 * Submits a StoreAction built with 3 to the ServerStore's dispatcher and returns the submit result
 * as is.
 */
package app.runtime;

import kotlinx.coroutines.CoroutineScope;
import app.settings2.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;

public final class ReloadServersTask extends SuspendLambda implements Function2 {

    public final ServerStore store;

    public ReloadServersTask(ServerStore serverStore, Continuation continuation) {
        super(2, continuation);
        this.store = serverStore;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReloadServersTask(store, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ReloadServersTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows a failed resume before any action is queued.
        ResultKt.throwOnFailure(obj);
        ServerStore store = this.store;
        // The same store is both the owner of dispatcher and the target passed into the action.
        Object result = store.dispatcher.submit(new StoreAction(store, 3));
        return result;
    }
}
