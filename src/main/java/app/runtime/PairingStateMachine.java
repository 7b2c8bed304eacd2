/*
 * Resumption object for pairing. It keeps a PairingService, a string and a boolean flag across the
 * suspension, then re-enters through the static PairingService.startPairing.
 */
package app.runtime;

import app.common.PairingService;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PairingStateMachine extends ContinuationImpl {
    public Object L$0;
    public PairingService L$1;
    public String L$2;
    public int $0;
    public boolean Z$0;
    public final PairingService $this;

    public PairingStateMachine(PairingService owner, Continuation completion) {
        super(completion);
        this.$this = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.L$0 = result;
        this.$0 |= Integer.MIN_VALUE;
        // startPairing is static, so the owner goes in as an explicit first argument, with this
        // object as the continuation.
        return PairingService.startPairing($this, this);
    }
}
