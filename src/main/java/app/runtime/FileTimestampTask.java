/*
 * Zero-argument action whose kind picks one of two jobs on owner: reading the state file's
 * modification time, or setting owner.flag.
 */
package app.runtime;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.io.File;

public final class FileTimestampTask implements Function0 {
    public final int kind;
    public final SessionRepository.ModelCatalog owner;

    public FileTimestampTask(SessionRepository.ModelCatalog questionStoreVar, int i) {
        this.kind = i;
        this.owner = questionStoreVar;
    }

    @Override
    public final Object invoke() {
        Long timestamp;
        switch (this.kind) {
            case 0:
                File file = owner.stateFile;
                // A missing path or a directory yields null rather than a zero timestamp.
                if (!file.isFile()) {
                    file = null;
                }
                timestamp = file != null ? Long.valueOf(file.lastModified()) : null;
                return timestamp;
            // Any kind other than 0 sets the flag to true and returns Unit.
            default:
                owner.flag.set(true);
                return Unit.INSTANCE;
        }
    }
}
