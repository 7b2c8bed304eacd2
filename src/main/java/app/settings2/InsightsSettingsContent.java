/*
 * Emits a settings section of three toggle rows and two plain rows by passing the Composer cast from
 * invoke's first argument to LazyHeader calls, with a zero spacer between rows. The three booleans
 * from the constructor become the toggle states and are not used to hide anything. Two icons are
 * the library's Filled.Insights and Filled.PowerSettingsNew.
 */
package app.settings2;

import com.dalvaro.andcode.R;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.AssistantKt;
import androidx.compose.material.icons.filled.InsightsKt;
import androidx.compose.material.icons.filled.MenuKt;
import androidx.compose.material.icons.filled.NotificationsKt;
import androidx.compose.material.icons.filled.PowerSettingsNewKt;
import androidx.compose.runtime.Composer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import static androidx.compose.ui.res.StringResources_androidKt.stringResource;

public final class InsightsSettingsContent implements Function2 {
    public final Function1 autoCheckContent;
    public final Function0 insightsIconContent;
    public final Function0 powerIconContent;
    public final Function1 powerCheckContent;
    public final boolean showAutoCheck;
    public final boolean showInsights;
    public final boolean showPowerCheck;
    public final Function1 tooltipBalloonParams;

    /**
     * The parameter order differs from the field order, and the parameter iconContent is stored as
     * insightsIconContent, so callers must pass arguments in this constructor's order.
     */
    public InsightsSettingsContent(boolean showInsights, Function1 tooltipBalloonParams, boolean showPowerCheck, Function1 powerCheckContent, boolean showAutoCheck, Function1 autoCheckContent, Function0 iconContent, Function0 powerIconContent) {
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
        Composer p1 = (Composer) p;
        // The same two-bit test applies here: a second argument of 2 or 6, with p1.getSkipping() true,
        // goes straight to p1.skipToGroupEnd() and emits none of the rows.
        if (((((Number) p2).intValue() & 3) == 2) && p1.getSkipping()) {
            p1.skipToGroupEnd();
        } else {
            // The first two toggles pass null where the third passes a second stringResource result, and
            // they pass 16 rather than 0 as the last argument.
            LazyHeader.toggleItem(NotificationsKt.getNotifications(Icons.Filled.INSTANCE), stringResource(R.string.settings_notifications, p1, 0), this.showInsights, this.tooltipBalloonParams, null, p1, 0, 16);
            LazyHeader.spacer(0, p1);
            // Filled.Insights is the icon for the row driven by showPowerCheck.
            LazyHeader.toggleItem(InsightsKt.getInsights(Icons.Filled.INSTANCE), stringResource(R.string.settings_analytics, p1, 0), this.showPowerCheck, this.powerCheckContent, null, p1, 0, 16);
            LazyHeader.spacer(0, p1);
            // Filled.PowerSettingsNew is the icon of the toggle driven by showAutoCheck.
            LazyHeader.toggleItem(PowerSettingsNewKt.getPowerSettingsNew(Icons.Filled.INSTANCE), stringResource(R.string.settings_idle_stop, p1, 0), this.showAutoCheck, this.autoCheckContent, stringResource(R.string.settings_idle_stop_summary, p1, 0), p1, 0, 0);
            LazyHeader.spacer(0, p1);
            LazyHeader.item(MenuKt.getMenu(Icons.Filled.INSTANCE), stringResource(R.string.settings_chats, p1, 0), null, null, this.insightsIconContent, p1, 0, 12);
            LazyHeader.spacer(0, p1);
            // The last row has no trailing spacer, and every path of invoke ends by returning
            // Unit.INSTANCE.
            LazyHeader.item(AssistantKt.getAssistant(Icons.Filled.INSTANCE), stringResource(R.string.settings_assistant, p1, 0), null, null, this.powerIconContent, p1, 0, 12);
        }
        return Unit.INSTANCE;
    }

}
