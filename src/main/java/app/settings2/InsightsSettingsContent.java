/*
 * Emits a settings section of three toggle rows and two plain rows by passing the S.q_2 cast from
 * invoke's first argument to LazyHeader calls, with a zero spacer between rows. The three booleans
 * from the constructor become the toggle states and are not used to hide anything. Two icons,
 * Filled.Insights and Filled.PowerSettingsNew, are drawn from path data on first use and stored in
 * the static fields nc.m and nc.o, so later invocations reuse them.
 */
package app.settings2;

import com.google.crypto.tink.shaded.protobuf.q0_2;
import app.runtime.A8;
import app.runtime.nc;

public final class InsightsSettingsContent implements M3.e_2 {
    public final M3.c_2 autoCheckContent;
    public final M3.a_2 insightsIconContent;
    public final M3.a_2 powerIconContent;
    public final M3.c_2 powerCheckContent;
    public final boolean showAutoCheck;
    public final boolean showInsights;
    public final boolean showPowerCheck;
    public final M3.c_2 tooltipBalloonParams;

    /**
     * The parameter order differs from the field order, and the parameter iconContent is stored as
     * insightsIconContent, so callers must pass arguments in this constructor's order.
     */
    public InsightsSettingsContent(boolean showInsights, M3.c_2 tooltipBalloonParams, boolean showPowerCheck, M3.c_2 powerCheckContent, boolean showAutoCheck, M3.c_2 autoCheckContent, M3.a_2 iconContent, M3.a_2 powerIconContent) {
        this.showInsights = showInsights;
        this.tooltipBalloonParams = tooltipBalloonParams;
        this.showPowerCheck = showPowerCheck;
        this.powerCheckContent = powerCheckContent;
        this.showAutoCheck = showAutoCheck;
        this.autoCheckContent = autoCheckContent;
        this.insightsIconContent = iconContent;
        this.powerIconContent = powerIconContent;
    }

    @Override
    public final Object invoke(Object p, Object p2) {
        S.q_2 p1 = (S.q_2) p;
        // The same two-bit test applies here: a second argument of 2 or 6, with p1.E() true, goes
        // straight to p1.U() and emits none of the rows.
        if (((((Number) p2).intValue() & 3) == 2) && p1.E()) {
            p1.U();
        } else {
            // The first two toggles pass null where the third passes a second q0_2.Y result, and
            // they pass 16 rather than 0 as the last argument.
            LazyHeader.toggleItem(v0.c_2.x(), q0_2.Y(2131755990, p1), this.showInsights, this.tooltipBalloonParams, null, p1, 0, 16);
            LazyHeader.spacer(0, p1);
            // The icon is built once and cached in its static field.
            if (nc.m == null) {
                // Stored only after all three paths are added, so a failure part way through
                // leaves nc.m null and the build is retried on the next invocation.
                r0.e_2 builder = new r0.e_2("Filled.Insights", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96);
                int fillType = r0.G_2.a;
                long color = l0.t_2.b;
                l0.P_2 solidColor = new l0.P_2(color);
                S.U0_2 pathBuilder = B.u0_2.c(21.0f, 8.0f);
                pathBuilder.c(-1.45f, 0.0f, -2.26f, 1.44f, -1.93f, 2.51f);
                pathBuilder.g(-3.55f, 3.56f);
                pathBuilder.c(-0.3f, -0.09f, -0.74f, -0.09f, -1.04f, 0.0f);
                pathBuilder.g(-2.55f, -2.55f);
                pathBuilder.b(12.27f, 10.45f, 11.46f, 9.0f, 10.0f, 9.0f);
                pathBuilder.c(-1.45f, 0.0f, -2.27f, 1.44f, -1.93f, 2.52f);
                pathBuilder.g(-4.56f, 4.55f);
                pathBuilder.b(2.44f, 15.74f, 1.0f, 16.55f, 1.0f, 18.0f);
                pathBuilder.c(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f);
                pathBuilder.c(1.45f, 0.0f, 2.26f, -1.44f, 1.93f, -2.51f);
                pathBuilder.g(4.55f, -4.56f);
                pathBuilder.c(0.3f, 0.09f, 0.74f, 0.09f, 1.04f, 0.0f);
                pathBuilder.g(2.55f, 2.55f);
                pathBuilder.b(12.73f, 16.55f, 13.54f, 18.0f, 15.0f, 18.0f);
                pathBuilder.c(1.45f, 0.0f, 2.27f, -1.44f, 1.93f, -2.52f);
                pathBuilder.g(3.56f, -3.55f);
                pathBuilder.b(21.56f, 12.26f, 23.0f, 11.45f, 23.0f, 10.0f);
                pathBuilder.b(23.0f, 8.9f, 22.1f, 8.0f, 21.0f, 8.0f);
                pathBuilder.a();
                r0.e_2.a(builder, pathBuilder.h, 0, solidColor);
                // Each of the three paths gets its own l0.P_2, built from the same color value
                // read once into color.
                l0.P_2 solidColor2 = new l0.P_2(color);
                S.U0_2 pathBuilder2 = B.u0_2.d(15.0f, 9.0f, 0.94f, -2.07f);
                pathBuilder2.g(2.06f, -0.93f);
                pathBuilder2.g(-2.06f, -0.93f);
                pathBuilder2.g(-0.94f, -2.07f);
                pathBuilder2.g(-0.92f, 2.07f);
                pathBuilder2.g(-2.08f, 0.93f);
                pathBuilder2.g(2.08f, 0.93f);
                pathBuilder2.a();
                r0.e_2.a(builder, pathBuilder2.h, 0, solidColor2);
                l0.P_2 solidColor3 = new l0.P_2(color);
                S.U0_2 pathBuilder3 = B.u0_2.d(3.5f, 11.0f, 0.5f, -2.0f);
                pathBuilder3.g(2.0f, -0.5f);
                pathBuilder3.g(-2.0f, -0.5f);
                pathBuilder3.g(-0.5f, -2.0f);
                pathBuilder3.g(-0.5f, 2.0f);
                pathBuilder3.g(-2.0f, 0.5f);
                pathBuilder3.g(2.0f, 0.5f);
                pathBuilder3.a();
                r0.e_2.a(builder, pathBuilder3.h, 0, solidColor3);
                nc.m = builder.b();
            }
            // The Filled.Insights vector cached above is the icon for the row driven by
            // showPowerCheck.
            LazyHeader.toggleItem(nc.m, q0_2.Y(2131755155, p1), this.showPowerCheck, this.powerCheckContent, null, p1, 0, 16);
            LazyHeader.spacer(0, p1);
            // Cached the same way as nc.m, but here the path builder is made directly with new
            // S.U0_2(1) and its first point is set through h rather than through a B.u0_2 factory.
            if (nc.o == null) {
                r0.e_2 builder2 = new r0.e_2("Filled.PowerSettingsNew", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96);
                int fillType2 = r0.G_2.a;
                l0.P_2 solidColor4 = new l0.P_2(l0.t_2.b);
                S.U0_2 pathBuilder4 = new S.U0_2(1);
                pathBuilder4.h(13.0f, 3.0f);
                pathBuilder4.e(-2.0f);
                pathBuilder4.l(10.0f);
                pathBuilder4.e(2.0f);
                pathBuilder4.f(13.0f, 3.0f);
                pathBuilder4.a();
                pathBuilder4.h(17.83f, 5.17f);
                pathBuilder4.g(-1.42f, 1.42f);
                pathBuilder4.b(17.99f, 7.86f, 19.0f, 9.81f, 19.0f, 12.0f);
                pathBuilder4.c(0.0f, 3.87f, -3.13f, 7.0f, -7.0f, 7.0f);
                pathBuilder4.j(-7.0f, -3.13f, -7.0f, -7.0f);
                pathBuilder4.c(0.0f, -2.19f, 1.01f, -4.14f, 2.58f, -5.42f);
                pathBuilder4.f(6.17f, 5.17f);
                pathBuilder4.b(4.23f, 6.82f, 3.0f, 9.26f, 3.0f, 12.0f);
                pathBuilder4.c(0.0f, 4.97f, 4.03f, 9.0f, 9.0f, 9.0f);
                pathBuilder4.j(9.0f, -4.03f, 9.0f, -9.0f);
                pathBuilder4.c(0.0f, -2.74f, -1.23f, -5.18f, -3.17f, -6.83f);
                pathBuilder4.a();
                r0.e_2.a(builder2, pathBuilder4.h, 0, solidColor4);
                nc.o = builder2.b();
            }
            // Once nc.o is filled in, it becomes the icon of the toggle driven by showAutoCheck.
            LazyHeader.toggleItem(nc.o, q0_2.Y(2131755828, p1), this.showAutoCheck, this.autoCheckContent, q0_2.Y(2131755829, p1), p1, 0, 0);
            LazyHeader.spacer(0, p1);
            LazyHeader.item(O3.a_2.j(), q0_2.Y(2131755573, p1), null, null, this.insightsIconContent, p1, 0, 12);
            LazyHeader.spacer(0, p1);
            // The last row has no trailing spacer, and every path of invoke ends by returning
            // y3.y_2.a.
            LazyHeader.item(A8.f0(), q0_2.Y(2131755812, p1), null, null, this.powerIconContent, p1, 0, 12);
        }
        return y3.y_2.a;
    }

}
