/*
 * A three-argument suspend callback that does no work. Each call builds a fresh instance with the
 * given continuation and the same kind, runs its body at once and returns a fixed value. Kind 0
 * yields EmptyList.INSTANCE, the value ScreenViewModel uses as an empty list; every other kind yields unit.
 */
package app.settings2;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function3;

public final class NoOpSuspendLambda extends SuspendLambda implements Function3<Object, Object, Object, Object> {
    public final int kind;

    public NoOpSuspendLambda() {
        // The no-argument form uses arity 3, no continuation and kind 0.
        this(3, null, 0);
    }

    public NoOpSuspendLambda(int arity, Continuation continuation, int kind) {
        super(arity, continuation);
        this.kind = kind;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Unit unit = Unit.INSTANCE;
        ResultKt.throwOnFailure(obj);
        switch (this.kind) {
            case 0:
                return EmptyList.INSTANCE;
            case 1:
                return unit;
            case 2:
                return unit;
            default:
                return unit;
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.kind) {
            case 0:
                new NoOpSuspendLambda(3, (Continuation) obj3, 0).invokeSuspend(Unit.INSTANCE);
                return EmptyList.INSTANCE;
            case 1:
                new NoOpSuspendLambda(3, (Continuation) obj3, 1).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            case 2:
                ((Number) obj2).floatValue();
                new NoOpSuspendLambda(3, (Continuation) obj3, 2).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            default:
                new NoOpSuspendLambda(3, (Continuation) obj3, 3).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
        }
    }
}
