/*
 * Single-argument coroutine body that runs "adb disconnect" through the client's commandRunner. It
 * passes 10 as run's first argument and returns run's result unchanged.
 */
package app.runtime;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

public final class AdbDisconnectTask extends SuspendLambda implements Function1<Object, Object> {
    public final AdbClient adb;

    public AdbDisconnectTask(AdbClient adbClient, Continuation continuation) {
        super(1, continuation);
        this.adb = adbClient;
    }

    @Override
    public final Continuation create(Continuation continuation) {
        return new AdbDisconnectTask(this.adb, continuation);
    }

    @Override
    public final Object invoke(Object obj) {
        return ((AdbDisconnectTask) create((Continuation) obj)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // No target is named, so the adb tool drops every connected TCP device, not just one
        // opened by AdbConnectTask.
        return this.adb.commandRunner.run(10L, "adb disconnect");
    }
}
