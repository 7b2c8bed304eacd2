/*
 * Resumption object for EventSource2.findFiles. Across the suspension it keeps strings, a Boolean
 * and an Integer in L$1 to L$5.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FileSearchStateMachine extends ContinuationImpl {
    public Object L$0;
    public String L$1;
    public String L$2;
    public Boolean L$3;
    public String L$4;
    public Integer L$5;
    public int $0;
    public final EventSource2 $this;

    public FileSearchStateMachine(EventSource2 owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        this.$0 |= Integer.MIN_VALUE;
        // All five parameters go in as null, and the flagged label and saved fields carry the
        // search state.
        return $this.findFiles(null, null, null, null, null, this);
    }
}
