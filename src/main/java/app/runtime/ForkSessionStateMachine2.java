/*
 * Resumption object for EventSource2.forkSession. The step label is kept in resumeLabel and two
 * strings in L$1 and L$2.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ForkSessionStateMachine2 extends ContinuationImpl {
    public Object L$0;
    public String L$1;
    public String L$2;

    public final EventSource2 owner;
    public int resumeLabel;

    public ForkSessionStateMachine2(EventSource2 owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        // Setting the sign bit of resumeLabel marks a resumption before forkSession is re-entered
        // with null arguments.
        this.resumeLabel |= Integer.MIN_VALUE;
        return owner.forkSession(null, null, this);
    }
}
