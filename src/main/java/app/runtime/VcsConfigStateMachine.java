/*
 * Resumption object for VcsCoordinator.updateConfig. While the update is suspended, L$1 keeps the
 * coordinator and L$2 keeps an m4.y_2 value.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VcsConfigStateMachine extends ContinuationImpl {
    public VcsCoordinator L$1;
    public m4.y_2 L$2;
    public int $0;
    public Object L$0;
    public final VcsCoordinator $this;

    public VcsConfigStateMachine(VcsCoordinator owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        // The sign bit marks a resumption, and updateConfig receives null plus this object, whose
        // fields hold the saved state.
        this.$0 |= Integer.MIN_VALUE;
        return $this.updateConfig(null, this);
    }
}
