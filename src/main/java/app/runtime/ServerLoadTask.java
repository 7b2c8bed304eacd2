/*
 * Hands a StoreAction built with 4 to the store's dispatcher and returns whatever submit yields,
 * without suspending itself.
 */
package app.runtime;

import kotlinx.coroutines.CoroutineScope;
import app.settings2.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;

public final class ServerLoadTask extends SuspendLambda implements Function2 {

    public final ServerStore store;

    public ServerLoadTask(ServerStore serverStore, Continuation continuation) {
        super(2, continuation);
        this.store = serverStore;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each launch gets a fresh copy that shares the same store.
        return new ServerLoadTask(store, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ServerLoadTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        ServerStore store = this.store;
        // ReloadServersTask follows the same path with 3; that number is the only difference
        // between the two tasks.
        Object result = store.dispatcher.submit(new StoreAction(store, 4));
        return result;
    }
}
