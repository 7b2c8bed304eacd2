/*
 * Coroutine body that runs one lookup on ProviderStorage with two strings and returns its result.
 * Nothing in it suspends, so the lookup blocks whatever thread the coroutine was launched on.
 * create copies the fields into a new instance, and invoke starts that instance with Unit.
 */
package app.runtime;

import app.adb.discovery.ProviderStorage;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class PairLookupTask extends SuspendLambda implements Function2 {
    public final ProviderStorage store;
    public final String first;
    public final String second;

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        String str = this.first;
        String str2 = this.second;
        return new PairLookupTask(this.store, str, str2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((PairLookupTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // A failure delivered on resume is rethrown first. Otherwise the value of
        // lookupPair(first, second) becomes the coroutine's result.
        return this.store.lookupPair(this.first, this.second);
    }

    public PairLookupTask(ProviderStorage providerStorage, String str, String str2, Continuation continuation) {
        super(2, continuation);
        this.store = providerStorage;
        this.first = str;
        this.second = str2;
    }
}
