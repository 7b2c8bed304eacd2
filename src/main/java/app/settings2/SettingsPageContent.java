/*
 * Emits the settings screen as a fixed column of rows. invoke casts its first argument to Composer
 * and hands it to every LazyHeader item, toggleItem and spacer call, pairing each row with a
 * content object from the constructor. The showAutoUpdate flag also gates a nested group of extra
 * rows that share one AccountScreenState, and one of those rows needs API level 30 or higher. The
 * router icon is the library's Filled.Router.
 */
package app.settings2;

import com.dalvaro.andcode.R;
import android.os.Build;

import app.account.AccountScreen;
import app.model.AccountScreenState;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.BuildKt;
import androidx.compose.material.icons.filled.CodeKt;
import androidx.compose.material.icons.filled.FolderKt;
import androidx.compose.material.icons.filled.MenuKt;
import androidx.compose.material.icons.filled.NotificationsKt;
import androidx.compose.material.icons.filled.PublicKt;
import androidx.compose.material.icons.filled.RecordVoiceOverKt;
import androidx.compose.material.icons.filled.RouterKt;
import androidx.compose.material.icons.filled.TerminalKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import static androidx.compose.ui.res.StringResources_androidKt.stringResource;

public final class SettingsPageContent implements Function2 {
    public final Function0 headerContent;
    public final Function0 gitHubOperationsContent;
    public final Function0 sshKeysContent;
    public final Function0 packagesContent;
    public final Function0 accountContent;

    /**
     * Passed straight through as the toggle state of the notifications row; it does not hide or
     * show any other row.
     */
    public final boolean showNotifications;
    public final Function1 notificationsContent;
    
    /**
     * Used twice in invoke: as the toggle state of the auto-update row, and as the gate for the
     * advancedContentOne, advancedContentTwo, API 30 and power-option rows.
     */
    public final boolean showAutoUpdate;
    public final Function1 autoUpdateContent;
    
    public final Function0 advancedContentOne;
    public final Function0 advancedContentTwo;
    /**
     * Read only inside the showAutoUpdate block, so when showAutoUpdate is false neither this flag
     * nor the power-option row has any effect.
     */
    public final boolean showPowerOption;
    public final Function1 powerOptionContent;
    
    public final Function0 routerContent;
    public final Function0 lastContent;

    public SettingsPageContent(Function0 headerContent, Function0 gitHubOperationsContent, Function0 sshKeysContent, Function0 packagesContent, Function0 accountContent, boolean showNotifications, Function1 notificationsContent, boolean showAutoUpdate, Function1 autoUpdateContent, Function0 advancedContentOne, Function0 advancedContentTwo, boolean showPowerOption, Function1 powerOptionContent, Function0 routerContent, Function0 lastContent) {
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
        Composer p1 = (Composer) p;
        // Only the low two bits of the second argument count: 6 & 3 = 2 takes this branch if
        // p1.getSkipping() is also true and emits no rows, while 7 & 3 = 3 always builds them.
        if (((((Number) p2).intValue() & 3) == 2) && p1.getSkipping()) {
            p1.skipToGroupEnd();
        } else {
            LazyHeader.item(RecordVoiceOverKt.getRecordVoiceOver(Icons.Filled.INSTANCE), stringResource(R.string.settings_voice, p1, 0), null, null, this.headerContent, p1, 0, 12);
            LazyHeader.spacer(0, p1);
            // Unlike the other titles, this one is a literal string rather than the result of
            // stringResource, and the call passes 48 instead of 0 as its seventh argument.
            LazyHeader.item(CodeKt.getCode(Icons.Filled.INSTANCE), "GitHub / Git Operations", null, null, this.gitHubOperationsContent, p1, 48, 12);
            LazyHeader.spacer(0, p1);
            LazyHeader.item(BuildKt.getBuild(Icons.Filled.INSTANCE), stringResource(R.string.settings_agent_opencode, p1, 0), null, null, this.sshKeysContent, p1, 0, 12);
            LazyHeader.spacer(0, p1);
            LazyHeader.item(TerminalKt.getTerminal(Icons.Filled.INSTANCE), stringResource(R.string.settings_local_runtime, p1, 0), null, null, this.packagesContent, p1, 0, 12);
            LazyHeader.spacer(0, p1);
            LazyHeader.item(PublicKt.getPublic(Icons.Filled.INSTANCE), stringResource(R.string.settings_guest_browser, p1, 0), null, null, this.accountContent, p1, 0, 12);
            LazyHeader.spacer(0, p1);
            LazyHeader.toggleItem(MenuKt.getMenu(Icons.Filled.INSTANCE), stringResource(R.string.settings_guest_browser_control, p1, 0), this.showNotifications, this.notificationsContent, stringResource(R.string.settings_guest_browser_control_summary, p1, 0), p1, 0, 0);
            LazyHeader.spacer(0, p1);
            LazyHeader.toggleItem(TerminalKt.getTerminal(Icons.Filled.INSTANCE), stringResource(R.string.settings_device_control, p1, 0), this.showAutoUpdate, this.autoUpdateContent, stringResource(R.string.settings_device_control_summary, p1, 0), p1, 0, 0);
            
            // This startReplaceGroup is closed by the endReplaceGroup after the if, and the inner one by
            // the endReplaceGroup right after its own if; both closing calls run whether or not the condition
            // held, so the pairs match on every path.
            p1.startReplaceGroup(1533746072);
            if (this.showAutoUpdate) {
                // Obtained only when the auto-update block runs; the same state object feeds all
                // three SettingsItemLambda instances below, which are told apart by their second
                // argument 0, 1 and 2.
                AccountScreenState accountScreenState = AccountScreen.rememberAccountState(p1);
                LazyHeader.spacer(0, p1);
                LazyHeader.item(BuildKt.getBuild(Icons.Filled.INSTANCE), stringResource(R.string.settings_device_control_system, p1, 0), null, (Function2) ComposableLambdaKt.rememberComposableLambda(2057048392, true, new SettingsItemLambda(accountScreenState, 0), p1, 54), this.advancedContentOne, p1, 3072, 4);
                LazyHeader.spacer(0, p1);
                LazyHeader.item(NotificationsKt.getNotifications(Icons.Filled.INSTANCE), stringResource(R.string.settings_install_system, p1, 0), null, (Function2) ComposableLambdaKt.rememberComposableLambda(1268994623, true, new SettingsItemLambda(accountScreenState, 1), p1, 54), this.advancedContentTwo, p1, 3072, 4);
                LazyHeader.spacer(0, p1);
                // Build.VERSION.SDK_INT is the running device's API level, so on an API 29 device
                // atLeastApi30 is 0 and the row below is skipped, while the power-option toggle
                // still follows.
                int atLeastApi30 = (Build.VERSION.SDK_INT >= 30) ? 1 : 0;
                p1.startReplaceGroup(1533814396);
                if (atLeastApi30 != 0) {
                    // Reuses packagesContent, the same object already given to the packages row
                    // above, with its own title and SettingsItemLambda index 2.
                    LazyHeader.item(TerminalKt.getTerminal(Icons.Filled.INSTANCE), stringResource(R.string.settings_all_files_access, p1, 0), null, (Function2) ComposableLambdaKt.rememberComposableLambda(-330230429, true, new SettingsItemLambda(accountScreenState, 2), p1, 54), this.packagesContent, p1, 3072, 4);
                    LazyHeader.spacer(0, p1);
                }
                p1.endReplaceGroup();
                LazyHeader.toggleItem(BuildKt.getBuild(Icons.Filled.INSTANCE), stringResource(R.string.settings_apk_install, p1, 0), this.showPowerOption, this.powerOptionContent, stringResource(R.string.settings_apk_install_summary, p1, 0), p1, 0, 0);
            }
            p1.endReplaceGroup();
            LazyHeader.spacer(0, p1);
            LazyHeader.item(RouterKt.getRouter(Icons.Filled.INSTANCE), stringResource(R.string.settings_remote_connection, p1, 0), null, null, this.routerContent, p1, 0, 12);
            LazyHeader.spacer(0, p1);
            // The last row has no trailing spacer; both branches of invoke return the same
            // Unit.INSTANCE value.
            LazyHeader.item(FolderKt.getFolder(Icons.Filled.INSTANCE), stringResource(R.string.settings_workspaces, p1, 0), null, null, this.lastContent, p1, 0, 12);
        }
        return Unit.INSTANCE;
    }
}
