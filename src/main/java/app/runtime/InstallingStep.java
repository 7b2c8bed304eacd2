/*
 * An install-progress state that carries a single step number. It has value equality, so two
 * instances for the same step compare equal and hash alike.
 */
package app.runtime;

import app.util.StringUtils;

public final class InstallingStep implements InstallStep {
    public final int step;

    public InstallingStep(int i) {
        this.step = i;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstallingStep)) {
            return false;
        }
        return this.step == ((InstallingStep) obj).step;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.step);
    }

    @Override
    public final String toString() {
        // For step 3 this renders as Installing(step=3).
        return StringUtils.appendAndBuild(new StringBuilder("Installing(step="), this.step, ")");
    }
}
