/*
 * Resumption object that re-enters EventSource2.summarizeSession after a suspension, keeping three strings in
 * L$1 to L$3.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ForkSessionStateMachine extends ContinuationImpl {
    public Object L$0;
    public String L$1;
    public String L$2;
    public String L$3;
    public int $0;
    public final EventSource2 $this;

    public ForkSessionStateMachine(EventSource2 owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        this.$0 |= Integer.MIN_VALUE;
        // All three parameters go in as null, and the fields of this flagged object hold the saved
        // strings.
        return $this.summarizeSession(null, null, null, this);
    }
}
