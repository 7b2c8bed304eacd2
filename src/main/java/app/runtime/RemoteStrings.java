/*
 * Source of display text. The format methods fill given values into labels, and the getters return
 * fixed labels, hints, button texts, state messages and header titles.
 */
package app.runtime;

public interface RemoteStrings {
    /**
     * Takes two strings, version and type, and returns one combined label.
     */
    String formatPairLabel(String version, String type);
    String formatNameLabel(String name);
    String formatPathLabel(String path);
    /**
     * Takes a pair of long bounds, from and to, and returns a single label for both.
     */
    String formatRangeLabel(long from, long to);
    String formatCountLabel(int count);
    String formatTypeLabel(String type);
    String getAppName();
    String getVersionLabel();
    String getConnectLabel();
    String getDisconnectLabel();
    String getSettingsLabel();
    String getSearchHint();
    String getFilterLabel();
    String getSortLabel();
    String getRefreshLabel();
    String getOpenLabel();
    String getCloseLabel();
    String getBackLabel();
    String getNextLabel();
    String getPrevLabel();
    String getStatusLabel();
    String getTimeLabel();
    String getSizeLabel();
    String getTypeLabel();
    String getNoneLabel();
    String getAllLabel();
    String getHelpLabel();
    String getLoadingText();
    String getEmptyStateText();
    String getErrorTitle();
    String getRetryText();
    String getCancelText();
    String getSaveText();
    String getDeleteText();
    String getCopyText();
    String getDoneText();

    /**
     * Unlike the other plain getters, this one takes count, so the returned text can depend on the
     * number.
     */
    String getQuantityLabel(int count);

    String getHeaderTitle();

    String getHeaderSubtitle();
}
