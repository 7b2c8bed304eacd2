/*
 * Contract with one method: open a session in cwd within timeoutMs, returning a
 * LocalRuntimeCommandResult.
 */
package app.runtime;

public abstract interface SessionOpener {
    public abstract LocalRuntimeCommandResult openSession(long timeoutMs, String cwd);
}
