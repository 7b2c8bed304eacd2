/*
 * Coroutine body that runs a logout command in a process the owner builds for fileSet. Error
 * output is merged into standard output, and the wait for exit is bounded.
 */
package app.runtime;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class LogoutTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final CodexInstaller owner;
    public final ProotProfile fileSet;

    public LogoutTask(CodexInstaller owner, ProotProfile fileSet, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.fileSet = fileSet;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new LogoutTask(owner, fileSet, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((LogoutTask) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            ResultKt.throwOnFailure(result);
            List<String> args = CollectionsKt.listOf("logout");
            // The result is the boolean from waitFor, boxed: true if the process exited within 15
            // seconds, false if it is still running then.
            // Its input is empty and its output discarded, so no pipe is left open or fills.
            Process process = ProcessRunner.configure(owner.buildProcess(fileSet, args)).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null"))).start();
            try {
                return process.waitFor(15L, TimeUnit.SECONDS);
            } finally {
                process.destroy();
            }
        } catch (Throwable thrown) {
            // Any throwable, including checked process errors, is rethrown as is.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions from the process calls without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked, so the original throwable leaves unchanged.
        // The RuntimeException return type lets the caller write throw rethrow(...).
        throw (T) thrown;
    }
}
