/*
 * Emits the settings screen as a fixed column of rows. invoke casts its first argument to S.q_2
 * and hands it to every LazyHeader item, toggleItem and spacer call, pairing each row with a
 * content object from the constructor. The showAutoUpdate flag also gates a nested group of extra
 * rows that share one AccountScreenState, and one of those rows needs API level 30 or higher. The
 * router icon is drawn from path data on first use and kept in a static field.
 */
package app.settings2;

import android.os.Build;

import app.account.AccountScreen;
import app.model.AccountScreenState;
import com.google.crypto.tink.shaded.protobuf.q0_2;
import app.runtime.nc;
import app.runtime.w8;

public final class SettingsPageContent implements M3.e_2 {
    public final M3.a_2 headerContent;
    public final M3.a_2 gitHubOperationsContent;
    public final M3.a_2 sshKeysContent;
    public final M3.a_2 packagesContent;
    public final M3.a_2 accountContent;

    /**
     * Passed straight through as the toggle state of the notifications row; it does not hide or
     * show any other row.
     */
    public final boolean showNotifications;
    public final M3.c_2 notificationsContent;
    
    /**
     * Used twice in invoke: as the toggle state of the auto-update row, and as the gate for the
     * advancedContentOne, advancedContentTwo, API 30 and power-option rows.
     */
    public final boolean showAutoUpdate;
    public final M3.c_2 autoUpdateContent;
    
    public final M3.a_2 advancedContentOne;
    public final M3.a_2 advancedContentTwo;
    /**
     * Read only inside the showAutoUpdate block, so when showAutoUpdate is false neither this flag
     * nor the power-option row has any effect.
     */
    public final boolean showPowerOption;
    public final M3.c_2 powerOptionContent;
    
    public final M3.a_2 routerContent;
    public final M3.a_2 lastContent;

    public SettingsPageContent(M3.a_2 headerContent, M3.a_2 gitHubOperationsContent, M3.a_2 sshKeysContent, M3.a_2 packagesContent, M3.a_2 accountContent, boolean showNotifications, M3.c_2 notificationsContent, boolean showAutoUpdate, M3.c_2 autoUpdateContent, M3.a_2 advancedContentOne, M3.a_2 advancedContentTwo, boolean showPowerOption, M3.c_2 powerOptionContent, M3.a_2 routerContent, M3.a_2 lastContent) {
        this.headerContent = headerContent;
        this.gitHubOperationsContent = gitHubOperationsContent;
        this.sshKeysContent = sshKeysContent;
        this.packagesContent = packagesContent;
        this.accountContent = accountContent;
        this.showNotifications = showNotifications;
        this.notificationsContent = notificationsContent;
        this.showAutoUpdate = showAutoUpdate;
        this.autoUpdateContent = autoUpdateContent;
        this.advancedContentOne = advancedContentOne;
        this.advancedContentTwo = advancedContentTwo;
        this.showPowerOption = showPowerOption;
        this.powerOptionContent = powerOptionContent;
        this.routerContent = routerContent;
        this.lastContent = lastContent;
    }

    @Override
    public final Object invoke(Object p, Object p2) {
        S.q_2 p1 = (S.q_2) p;
        // Only the low two bits of the second argument count: 6 & 3 = 2 takes this branch if
        // p1.E() is also true and emits no rows, while 7 & 3 = 3 always builds them.
        if (((((Number) p2).intValue() & 3) == 2) && p1.E()) {
            p1.U();
        } else {
            LazyHeader.item(O3.a_2.o(), q0_2.Y(2131756353, p1), null, null, this.headerContent, p1, 0, 12);
            LazyHeader.spacer(0, p1);
            // Unlike the other titles, this one is a literal string rather than the result of
            // q0_2.Y, and the call passes 48 instead of 0 as its seventh argument.
            LazyHeader.item(v0.c_2.q(), "GitHub / Git Operations", null, null, this.gitHubOperationsContent, p1, 48, 12);
            LazyHeader.spacer(0, p1);
            LazyHeader.item(P4.c_2.y(), q0_2.Y(2131756340, p1), null, null, this.sshKeysContent, p1, 0, 12);
            LazyHeader.spacer(0, p1);
            LazyHeader.item(w8.N(), q0_2.Y(2131756356, p1), null, null, this.packagesContent, p1, 0, 12);
            LazyHeader.spacer(0, p1);
            LazyHeader.item(P4.c_2.E(), q0_2.Y(2131755712, p1), null, null, this.accountContent, p1, 0, 12);
            LazyHeader.spacer(0, p1);
            LazyHeader.toggleItem(O3.a_2.j(), q0_2.Y(2131755697, p1), this.showNotifications, this.notificationsContent, q0_2.Y(2131755696, p1), p1, 0, 0);
            LazyHeader.spacer(0, p1);
            LazyHeader.toggleItem(w8.N(), q0_2.Y(2131755170, p1), this.showAutoUpdate, this.autoUpdateContent, q0_2.Y(2131755169, p1), p1, 0, 0);
            
            // This a0 is closed by the q(false) after the if, and the inner a0 is closed by the
            // q(false) right after its own if; both closing calls run whether or not the condition
            // held, so the pairs match on every path.
            p1.a0(1533746072);
            if (this.showAutoUpdate) {
                // Obtained only when the auto-update block runs; the same state object feeds all
                // three SettingsItemLambda instances below, which are told apart by their second
                // argument 0, 1 and 2.
                AccountScreenState accountScreenState = AccountScreen.rememberAccountState(p1);
                LazyHeader.spacer(0, p1);
                LazyHeader.item(P4.c_2.y(), q0_2.Y(2131755158, p1), null, a0.g_2.b(2057048392, new SettingsItemLambda(accountScreenState, 0), p1), this.advancedContentOne, p1, 3072, 4);
                LazyHeader.spacer(0, p1);
                LazyHeader.item(v0.c_2.x(), q0_2.Y(2131755171, p1), null, a0.g_2.b(1268994623, new SettingsItemLambda(accountScreenState, 1), p1), this.advancedContentTwo, p1, 3072, 4);
                LazyHeader.spacer(0, p1);
                // Build.VERSION.SDK_INT is the running device's API level, so on an API 29 device
                // atLeastApi30 is 0 and the row below is skipped, while the power-option toggle
                // still follows.
                int atLeastApi30 = (Build.VERSION.SDK_INT >= 30) ? 1 : 0;
                p1.a0(1533814396);
                if (atLeastApi30 != 0) {
                    // Reuses packagesContent, the same object already given to the packages row
                    // above, with its own title and SettingsItemLambda index 2.
                    LazyHeader.item(w8.N(), q0_2.Y(2131755159, p1), null, a0.g_2.b(-330230429, new SettingsItemLambda(accountScreenState, 2), p1), this.packagesContent, p1, 3072, 4);
                    LazyHeader.spacer(0, p1);
                }
                p1.q(false);
                LazyHeader.toggleItem(P4.c_2.y(), q0_2.Y(2131755161, p1), this.showPowerOption, this.powerOptionContent, q0_2.Y(2131755160, p1), p1, 0, 0);
            }
            p1.q(false);
            LazyHeader.spacer(0, p1);
            // The icon is built once and cached in its static field.
            if (app.chat.ui.S_2.i == null) {
                r0.e_2 builder = new r0.e_2("Filled.Router", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96);
                int fillType = r0.G_2.a;
                l0.P_2 solidColor = new l0.P_2(l0.t_2.b);
                S.U0_2 pathBuilder = B.u0_2.d(20.2f, 5.9f, 0.8f, -0.8f);
                pathBuilder.b(19.6f, 3.7f, 17.8f, 3.0f, 16.0f, 3.0f);
                pathBuilder.j(-3.6f, 0.7f, -5.0f, 2.1f);
                pathBuilder.g(0.8f, 0.8f);
                pathBuilder.b(13.0f, 4.8f, 14.5f, 4.2f, 16.0f, 4.2f);
                pathBuilder.j(3.0f, 0.6f, 4.2f, 1.7f);
                pathBuilder.a();
                pathBuilder.h(19.3f, 6.7f);
                pathBuilder.c(-0.9f, -0.9f, -2.1f, -1.4f, -3.3f, -1.4f);
                pathBuilder.j(-2.4f, 0.5f, -3.3f, 1.4f);
                pathBuilder.g(0.8f, 0.8f);
                pathBuilder.c(0.7f, -0.7f, 1.6f, -1.0f, 2.5f, -1.0f);
                pathBuilder.c(0.9f, 0.0f, 1.8f, 0.3f, 2.5f, 1.0f);
                pathBuilder.g(0.8f, -0.8f);
                pathBuilder.a();
                pathBuilder.h(19.0f, 13.0f);
                pathBuilder.e(-2.0f);
                pathBuilder.f(17.0f, 9.0f);
                pathBuilder.e(-2.0f);
                pathBuilder.l(4.0f);
                pathBuilder.f(5.0f, 13.0f);
                pathBuilder.c(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f);
                pathBuilder.l(4.0f);
                pathBuilder.c(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f);
                pathBuilder.e(14.0f);
                pathBuilder.c(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f);
                pathBuilder.l(-4.0f);
                pathBuilder.c(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f);
                pathBuilder.a();
                pathBuilder.h(8.0f, 18.0f);
                pathBuilder.f(6.0f, 18.0f);
                pathBuilder.l(-2.0f);
                pathBuilder.e(2.0f);
                pathBuilder.l(2.0f);
                pathBuilder.a();
                pathBuilder.h(11.5f, 18.0f);
                pathBuilder.e(-2.0f);
                pathBuilder.l(-2.0f);
                pathBuilder.e(2.0f);
                pathBuilder.l(2.0f);
                pathBuilder.a();
                pathBuilder.h(15.0f, 18.0f);
                pathBuilder.e(-2.0f);
                pathBuilder.l(-2.0f);
                pathBuilder.e(2.0f);
                pathBuilder.l(2.0f);
                pathBuilder.a();
                // The path is attached with the solid color before builder.b() is called, and the
                // static field is assigned last, so if any step above throws the field stays null
                // and the next invocation builds the icon again.
                r0.e_2.a(builder, pathBuilder.h, 0, solidColor);
                app.chat.ui.S_2.i = builder.b();
            }
            LazyHeader.item(app.chat.ui.S_2.i, q0_2.Y(2131756130, p1), null, null, this.routerContent, p1, 0, 12);
            LazyHeader.spacer(0, p1);
            // The last row has no trailing spacer; both branches of invoke return the same
            // y3.y_2.a value.
            LazyHeader.item(nc.G(), q0_2.Y(2131756359, p1), null, null, this.lastContent, p1, 0, 12);
        }
        return y3.y_2.a;
    }
}
