/*
 * Continuation for AccountSection.refresh. On resume it keeps the result in refreshLiveData, sets
 * the highest bit of refreshCount, and calls refresh again with null, null, zero and itself.
 */
package app.ui2;

import app.settings2.AccountSection;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RefreshContinuation extends ContinuationImpl {
    public Object refreshLiveData;
    public int refreshCount;

    public RefreshContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.refreshLiveData = obj;
        this.refreshCount |= 0x80000000;
        return AccountSection.refresh(null, null, 0L, this);
    }
}
