/*
 * Wraps one blocking operation on a child process, chosen by kind: closing its standard input, or
 * waiting for it to exit.
 */
package app.runtime;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class ProcessTask implements Function0 {
    public final int kind;
    public final Process process;

    public ProcessTask(Process process, int i) {
        this.kind = i;
        this.process = process;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    // Closing standard input sends end-of-input to the child.
                    this.process.getOutputStream().close();
                    return Unit.INSTANCE;
                default:
                    // Blocks until the process exits and returns its exit code boxed as an
                    // Integer. An interruption propagates as InterruptedException, not wrapped.
                    return Integer.valueOf(this.process.waitFor());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from close() and waitFor() without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
