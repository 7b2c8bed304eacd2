/*
 * Suspension frame for CodexInstaller.disconnectMcpServer. It keeps name and url across suspension and calls
 * disconnectMcpServer again with itself on resume.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetrieveContinuation extends ContinuationImpl {
    public int label;
    public String name;
    public final CodexInstaller owner;
    public Object result;
    public String url;

    public RetrieveContinuation(CodexInstaller codexInstaller, Continuation continuation) {
        super(continuation);
        this.owner = codexInstaller;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Marking label with the sign bit lets disconnectMcpServer continue from its saved step.
        this.label |= Integer.MIN_VALUE;
        return this.owner.disconnectMcpServer(null, this);
    }
}
