/*
 * Runs one navigation step as a suspending block: it pops the back stack of the captured
 * NavHostController once and completes without ever suspending.
 */
package app.ui2;

import androidx.navigation.NavHostController;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class NavigationRefreshCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final NavHostController navigator;

    public NavigationRefreshCoroutine(NavHostController navHostController, Continuation continuation) {
        super(2, continuation);
        this.navigator = navHostController;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each call returns a new instance bound to the same navigator and the given continuation,
        // so every launch gets its own continuation.
        return new NavigationRefreshCoroutine(this.navigator, continuation);
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        // invoke builds a fresh copy through create and runs its body directly with Unit, then
        // returns Unit. The body also returns Unit, so the two results are the same.
        NavigationRefreshCoroutine coroutine =
                (NavigationRefreshCoroutine) create((CoroutineScope) object, (Continuation) object2);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        CoroutineSingletons co = CoroutineSingletons.COROUTINE_SUSPENDED;
        // throwOnFailure is applied to the incoming value first, so a failure stops before the pop. The COROUTINE_SUSPENDED local is never returned.
        ResultKt.throwOnFailure(object);
        this.navigator.popBackStack();
        return Unit.INSTANCE;
    }
}
