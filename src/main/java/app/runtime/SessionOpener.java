/*
 * Contract with one method: run a shell command (in the implementation's working folder) within
 * timeoutMs, returning a LocalRuntimeCommandResult.
 */
package app.runtime;

public abstract interface SessionOpener {
    public abstract LocalRuntimeCommandResult openSession(long timeoutMs, String command);
}
