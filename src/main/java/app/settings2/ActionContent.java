/*
 * Captures every argument of WorkspaceState.showScreenWithBack. When invoked with a composer, it
 * makes that call again, passing changed with its lowest bit set and defaults unchanged.
 */
package app.settings2;

public final class ActionContent implements M3.e_2 {
    public final String title;
    public final M3.a_2 onBack;
    public final R0.z_2 style;
    public final M3.f_2 actions;
    public final M3.e_2 leading;
    public final M3.e_2 trailing;
    public final M3.f_2 content;
    public final int changed;
    public final int defaults;

    public ActionContent(String title, M3.a_2 onBack, R0.z_2 style, M3.f_2 actions, M3.e_2 leading, M3.e_2 trailing, a0.b_2 content, int changed, int defaults) {
        this.title = title;
        this.onBack = onBack;
        this.style = style;
        this.actions = actions;
        this.leading = leading;
        this.trailing = trailing;
        this.content = content;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        S.q_2 composer = (S.q_2) obj;
        ((Integer) obj2).intValue();
        // content is kept as M3.f_2, but the constructor only accepts a0.b_2, so this cast back
        // cannot fail.
        WorkspaceState.showScreenWithBack(this.title, this.onBack, this.style, this.actions, this.leading, this.trailing, (a0.b_2) this.content, composer, S.d_2.g0(this.changed | 1), this.defaults);

        return y3.y_2.a;
    }
}
