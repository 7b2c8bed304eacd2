/*
 * Draws part of a screen from a model, ten click callbacks and one text value, all captured at
 * construction. When invoked with a composer and a changed-flags number, it does one of two
 * things. It may emit two pieces in order: first a block built from SessionErrorInfo, then a
 * LazyHeader.SettingsSection fed by a ChatContentLambda. Otherwise it emits nothing and calls
 * composer.U().
 */
package app.settings2;

import a0.g_2;
import app.chat.ui.ChatContentLambda;
import app.runtime.p4;

public final class ComposableContent implements M3.e_2 {
    public final SettingsModel model;
    public final M3.a_2 onFirstItem;
    public final M3.a_2 onSecondItem;
    public final M3.a_2 onThirdItem;
    public final M3.a_2 onFourthItem;
    public final M3.a_2 onFifthItem;
    public final M3.a_2 onSixthItem;
    public final M3.a_2 onSeventhItem;
    public final M3.a_2 onServiceClick;
    public final String serviceText;
    public final M3.a_2 onServiceSecondClick;
    public final M3.a_2 onServiceThirdClick;

    public ComposableContent(SettingsModel model, M3.a_2 onFirstItem, M3.a_2 onSecondItem, M3.a_2 onThirdItem, M3.a_2 onFourthItem, M3.a_2 onFifthItem, M3.a_2 onSixthItem, M3.a_2 onSeventhItem, M3.a_2 onServiceClick, String serviceText, M3.a_2 onServiceSecondClick, M3.a_2 onServiceThirdClick) {
        this.model = model;
        this.onFirstItem = onFirstItem;
        this.onSecondItem = onSecondItem;
        this.onThirdItem = onThirdItem;
        this.onFourthItem = onFourthItem;
        this.onFifthItem = onFifthItem;
        this.onSixthItem = onSixthItem;
        this.onSeventhItem = onSeventhItem;
        this.onServiceClick = onServiceClick;
        this.serviceText = serviceText;
        this.onServiceSecondClick = onServiceSecondClick;
        this.onServiceThirdClick = onServiceThirdClick;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        S.q_2 composer = (S.q_2) obj;
        // skip only when the changed flags allow it and the composer is skipping
        if ((((Number) obj2).intValue() & 3) != 2 || !composer.E()) {
            // SessionErrorInfo receives the model and the seven item callbacks; the service fields
            // are held back for the section below.
            p4.b(g_2.b(-1971441685, new SessionErrorInfo(this.model, this.onFirstItem, this.onSecondItem, this.onThirdItem, this.onFourthItem, this.onFifthItem, this.onSixthItem, this.onSeventhItem), composer), composer, 6);

            // The section title comes from q0_2.Y with the composer. Its body is a
            // ChatContentLambda over the three service callbacks, the service text and the
            // constant 3.
            LazyHeader.SettingsSection(com.google.crypto.tink.shaded.protobuf.q0_2.Y(2131756354, composer), g_2.b(-1578630574, new ChatContentLambda(this.onServiceClick, this.serviceText, this.onServiceSecondClick, this.onServiceThirdClick, 3), composer), composer, 48);
        } else {
            composer.U();
        }
        return y3.y_2.a;
    }
}
