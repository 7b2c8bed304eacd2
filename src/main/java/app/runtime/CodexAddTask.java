/*
 * Coroutine body that registers a server through CodexInstaller.addServer and turns a non-zero
 * exit code into an exception. The call does not suspend, so it blocks the thread the coroutine
 * runs on.
 */
package app.runtime;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class CodexAddTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final CodexInstaller installer;
    public final String name;

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new CodexAddTask(this.installer, this.name, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The body's return value is discarded and invoke always returns Unit; failures still
        // surface as thrown exceptions.
        CodexAddTask codexAddTask = (CodexAddTask) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        codexAddTask.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        LocalRuntimeCommandResult localRuntimeCommandResultAddServer = this.installer.addServer(this.name);
        // Only exit code 0 counts as success; any other code, negative included, fails.
        if (localRuntimeCommandResultAddServer.getExitCode() != 0) {
            String string = StringsKt.trim(localRuntimeCommandResultAddServer.getOutput()).toString();
            // Output of " error: exists\n" with exit code 1 becomes the message "error: exists".
            // Blank or whitespace-only output falls back to the fixed text "codex mcp add failed".
            if (StringsKt.isBlank(string)) {
                string = "codex mcp add failed";
            }
            // The IllegalStateException propagates to whoever launched or awaited this coroutine.
            throw new IllegalStateException(string.toString());
        }
        return Unit.INSTANCE;
    }

    public CodexAddTask(CodexInstaller codexInstaller, String str, Continuation continuation) {
        super(2, continuation);
        this.installer = codexInstaller;
        this.name = str;
    }
}
