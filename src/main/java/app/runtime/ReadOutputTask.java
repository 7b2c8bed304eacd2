/*
 * Builds a diff command from timeout, runs it through the host's runCommand, and parses the text
 * with GitUtils.parseDiffFiles.
 */
package app.runtime;

import kotlinx.coroutines.CoroutineScope;
import app.settings2.GitUtils;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;

public final class ReadOutputTask extends SuspendLambda implements Function2<Object, Object, Object> {

    public final ClaudeCodeProvider executor;

    public final String command;

    public final Integer timeout;

    public ReadOutputTask(ClaudeCodeProvider claudeCodeProvider, String str, Integer num, Continuation continuation) {
        super(2, continuation);
        this.executor = claudeCodeProvider;
        this.command = str;
        this.timeout = num;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        String str = this.command;
        Integer num = this.timeout;
        return new ReadOutputTask(executor, str, num, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ReadOutputTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        SessionRepository questionStore = executor.host;
        // The timeout value only shapes the command text built by buildDiffCommand. The limit
        // given to runCommand is a fixed 60.
        String str2 = GitUtils.buildDiffCommand(timeout);
        // command goes in the same argument position that GitBranchTask uses for its directory.
        String output = questionStore.runCommand(60L, command, str2);
        // A null output is parsed as an empty string instead of failing, unlike GitBranchTask,
        // which throws on null.
        if (output == null) {
            output = "";
        }
        return GitUtils.parseDiffFiles(output);
    }
}
