/*
 * Suspension frame for CodexInstaller.addMcpServer. It has an owner slot kept across suspension,
 * separate from the installer it resumes into.
 */
package app.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class OperationContinuation extends ContinuationImpl {
    public final CodexInstaller installer;
    public int label;
    public CodexInstaller owner;
    public Object result;

    public OperationContinuation(CodexInstaller codexInstaller, Continuation continuation) {
        super(continuation);
        this.installer = codexInstaller;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit on label lets addMcpServer tell a resume from a first call.
        this.label |= Integer.MIN_VALUE;
        return this.installer.addMcpServer(null, null, null, this);
    }
}
