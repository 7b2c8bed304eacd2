/*
 * Resume frame for nc.L: invokeSuspend stores the incoming value in result, flags label, and calls
 * nc.L again with this object so the suspended call can continue.
 */
package app.settings2;

import app.assistant.Assistant;
import app.runtime.nc;

public final class StateContinuation extends F3.c_2 {
    public Assistant assistant;
    public Object result;
    public int label;

    public StateContinuation(D3.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // high bit marks a resumption for the suspend function
        this.label |= Integer.MIN_VALUE;
        return nc.L(null, this);
    }
}
