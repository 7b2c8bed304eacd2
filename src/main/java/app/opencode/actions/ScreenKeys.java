/*
 * Static ComposableLambda wrappers, each pairing a fixed int with one shared drawing callback and
 * false. Every one of the seventeen ComposableScreens instances is wrapped exactly once, and five
 * SessionScreens instances fill the rest. The fields start when the class loads, and that in turn
 * loads the ComposableScreens instances they point to.
 */
package app.opencode.actions;

import lambdas.ComposableLambda;

public abstract class ScreenKeys {
    /**
     * The first argument is a fixed number kept as it stands; the second is the callback run when
     * the lambda is drawn.
     */
    public static final ComposableLambda topBarLogoKey = new ComposableLambda(-1179954950, ComposableScreens.topBarLogo, false);
    public static final ComposableLambda errorBannerKey = new ComposableLambda(715269713, ComposableScreens.errorBanner, false);
    public static final ComposableLambda noticeCardKey = new ComposableLambda(-1509433759, ComposableScreens.noticeCard, false);
    public static final ComposableLambda dividerLineKey = new ComposableLambda(-1876241000, ComposableScreens.dividerLine, false);
    public static final ComposableLambda iconButtonRowKey = new ComposableLambda(-393913456, ComposableScreens.iconButtonRow, false);
    public static final ComposableLambda actionChipKey = new ComposableLambda(300453256, ComposableScreens.actionChip, false);
    public static final ComposableLambda placeholderTextKey = new ComposableLambda(1507596005, ComposableScreens.placeholderText, false);
    /**
     * The next two, and 536, 537 and 540, wrap SessionScreens instances instead of
     * ComposableScreens ones.
     */
    public static final ComposableLambda sessionKey = new ComposableLambda(-1853470253, SessionScreens.session, false);
    public static final ComposableLambda archiveKey = new ComposableLambda(-713399689, SessionScreens.archive, false);
    public static final ComposableLambda projectKey = new ComposableLambda(-1854130902, SessionScreens.project, false);
    public static final ComposableLambda settingsKey = new ComposableLambda(-1468268500, SessionScreens.settings, false);
    public static final ComposableLambda emptyStateKey = new ComposableLambda(-837317198, ComposableScreens.emptyState, false);
    /**
     * From here on field names and wrapped callbacks differ: this wraps projectLabelRow, index 2,
     * which draws a tinted project icon.
     */
    public static final ComposableLambda deleteDialogKey = new ComposableLambda(1932223397, ComposableScreens.projectLabelRow, false);
    public static final ComposableLambda workspaceKey = new ComposableLambda(-588288676, SessionScreens.workspace, false);
    /**
     * Wraps deleteConfirmDialog, index 3, which draws a text only.
     */
    public static final ComposableLambda footerKey = new ComposableLambda(1925312782, ComposableScreens.deleteConfirmDialog, false);
    public static final ComposableLambda shareKey = new ComposableLambda(1960136719, ComposableScreens.shareSheet, false);
    public static final ComposableLambda searchKey = new ComposableLambda(95156488, ComposableScreens.searchField, false);
    public static final ComposableLambda sessionItemKey = new ComposableLambda(-1891778427, ComposableScreens.sessionListItem, false);
    /**
     * Wraps footer, index 7, a text; the next three wrap indexes 9, 10 and 11 (loadingIndicator,
     * sectionHeader, switchRow).
     */
    public static final ComposableLambda loadingKey = new ComposableLambda(1682046349, ComposableScreens.footer, false);
    public static final ComposableLambda sectionKey = new ComposableLambda(2134135248, ComposableScreens.loadingIndicator, false);
    public static final ComposableLambda switchRowKey = new ComposableLambda(650022788, ComposableScreens.sectionHeader, false);
    public static final ComposableLambda pinnedKey = new ComposableLambda(1315757831, ComposableScreens.switchRow, false);
}
