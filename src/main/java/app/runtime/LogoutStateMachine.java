/*
 * Resumption object for CodexInstaller.logout. It stores the delivered result, flags the label,
 * and re-enters logout with itself as the continuation.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LogoutStateMachine extends ContinuationImpl {
    public CodexInstaller L$1;
    public Object L$0;
    public int $0;
    public final CodexInstaller $this;

    public LogoutStateMachine(CodexInstaller owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        // The sign bit tells a resumption apart from a first call without disturbing the saved
        // step.
        this.$0 |= Integer.MIN_VALUE;
        return $this.logout(this);
    }
}
