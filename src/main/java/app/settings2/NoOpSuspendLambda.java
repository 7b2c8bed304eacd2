/*
 * A three-argument suspend callback that does no work. Each call builds a fresh instance with the
 * given continuation and the same kind, runs its body at once and returns a fixed value. Kind 0
 * yields z3.u_2.h, the value ScreenViewModel uses as an empty list; every other kind yields unit.
 */
package app.settings2;

public final class NoOpSuspendLambda extends F3.i_2 implements M3.f_2 {
    public final int kind;

    public NoOpSuspendLambda() {
        // The no-argument form uses arity 3, no continuation and kind 0.
        this(3, null, 0);
    }

    public NoOpSuspendLambda(int arity, D3.d_2 continuation, int kind) {
        super(arity, continuation);
        this.kind = kind;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        y3.y_2 unit = y3.y_2.a;
        Results.throwOnFailure(obj);
        switch (this.kind) {
            case 0:
                return z3.u_2.h;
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
                new NoOpSuspendLambda(3, (D3.d_2) obj3, 0).invokeSuspend(y3.y_2.a);
                return z3.u_2.h;
            case 1:
                new NoOpSuspendLambda(3, (D3.d_2) obj3, 1).invokeSuspend(y3.y_2.a);
                return y3.y_2.a;
            case 2:
                ((Number) obj2).floatValue();
                new NoOpSuspendLambda(3, (D3.d_2) obj3, 2).invokeSuspend(y3.y_2.a);
                return y3.y_2.a;
            default:
                new NoOpSuspendLambda(3, (D3.d_2) obj3, 3).invokeSuspend(y3.y_2.a);
                return y3.y_2.a;
        }
    }
}
