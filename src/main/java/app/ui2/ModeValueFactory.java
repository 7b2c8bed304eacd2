/*
 * Produces a value on demand. Variant 0 returns S.d_2.S applied to REPOS when flag is true or URL
 * when false, together with S.S_2.m. Any other variant returns the flag itself, boxed.
 */
package app.ui2;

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
                return S.d_2.S(this.flag ? RepoInputMode.REPOS : RepoInputMode.URL, S.S_2.m);
            default:
                return this.flag;
        }
    }
}
