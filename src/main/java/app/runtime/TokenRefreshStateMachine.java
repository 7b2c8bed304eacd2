/*
 * Resumption object for SessionRepository.refreshToken. The repository and a string are kept
 * across the suspension.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class TokenRefreshStateMachine extends ContinuationImpl {
    public SessionRepository L$1;
    public String L$2;
    public Object L$0;
    public int $0;
    public final SessionRepository $this;

    public TokenRefreshStateMachine(SessionRepository owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        this.$0 |= Integer.MIN_VALUE;
        // refreshToken is static, so the owner is passed explicitly. The string parameter goes in
        // as null and the saved fields carry the state.
        return SessionRepository.refreshToken($this, null, this);
    }
}
