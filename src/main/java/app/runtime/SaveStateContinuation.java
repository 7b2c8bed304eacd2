/*
 * Suspension frame for RuntimeEnvironment.saveState. It keeps previousState and a g4.c_2 value
 * across suspension and calls saveState again with itself.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SaveStateContinuation extends ContinuationImpl {
    public int label;
    public Object previousState;
    public g4.c_2 result;
    public final RuntimeEnvironment runtime;
    public Object value;

    public SaveStateContinuation(RuntimeEnvironment runtimeEnvironment, Continuation continuation) {
        super(continuation);
        this.runtime = runtimeEnvironment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // The resumed value goes into value, because the result field here holds the g4.c_2
        // object.
        this.value = obj;
        this.label |= Integer.MIN_VALUE;
        return this.runtime.saveState(this);
    }
}
