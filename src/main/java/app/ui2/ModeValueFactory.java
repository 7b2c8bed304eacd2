/*
 * Produces a value on demand. Variant 0 returns a new mutable state (structural equality) holding
 * REPOS when flag is true or URL when false. Any other variant returns the flag itself, boxed.
 */
package app.ui2;

import androidx.compose.runtime.SnapshotStateKt;

import kotlin.jvm.functions.Function0;

public final class ModeValueFactory implements Function0 {

    public final int variant;
    public final boolean flag;

    public ModeValueFactory(int variant, boolean bl) {
        this.variant = variant;
        this.flag = bl;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return SnapshotStateKt.mutableStateOf(this.flag ? RepoInputMode.REPOS : RepoInputMode.URL,
                        SnapshotStateKt.structuralEqualityPolicy());
            default:
                return this.flag;
        }
    }
}
