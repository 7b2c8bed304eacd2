/*
 * Resume point for ProviderClient.lookupConfig. It records the resume value, flags state, and
 * re-enters lookupConfig on provider2 with null arguments and itself as continuation. The answer
 * is returned without wrapping.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConfigLookupContinuation extends ContinuationImpl {
    public final ProviderClient provider2;
    public String command;
    public String name;
    public Object result;
    public int state;
    public ProviderClient provider;
    public String url;

    public ConfigLookupContinuation(ProviderClient providerClient, Continuation continuation) {
        super(continuation);
        // provider2 is the fixed receiver set here; the separate provider field starts null.
        this.provider2 = providerClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return provider2.lookupConfig(null, null, null, this);
    }
}
