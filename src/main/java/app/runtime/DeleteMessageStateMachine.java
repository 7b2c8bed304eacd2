/*
 * Resumption object for EventSource2.deleteMessage. L$1 and L$2 hold two strings that must survive
 * the suspension.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class DeleteMessageStateMachine extends ContinuationImpl {
    public int $0;
    public Object L$0;
    public String L$1;
    public String L$2;
    public final EventSource2 $this;

    public DeleteMessageStateMachine(EventSource2 owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        this.$0 |= Integer.MIN_VALUE;
        // Both parameters go in as null, so only this object's fields carry state across the
        // suspension.
        return $this.deleteMessage(null, null, this);
    }
}
