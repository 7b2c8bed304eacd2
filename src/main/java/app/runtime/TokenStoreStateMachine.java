/*
 * Resumption object for SessionRepository.storeToken. It keeps a string in L$3 and a g4.a_2 value
 * in L$2 across the suspension.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class TokenStoreStateMachine extends ContinuationImpl {
    public Object L$0;
    public String L$3;
    public g4.a_2 L$2;
    public Object L$1;
    public int $0;
    public final SessionRepository $this;

    public TokenStoreStateMachine(SessionRepository owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Here the delivered result goes into L$1, not L$0, before the label is flagged and
        // storeToken is re-entered.
        this.L$1 = result;
        this.$0 |= Integer.MIN_VALUE;
        return $this.storeToken(null, this);
    }
}
