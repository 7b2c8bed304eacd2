/*
 * A no-argument callback that writes one fixed value into a shared state holder, picked by
 * variant. Most variants set Boolean.TRUE or Boolean.FALSE directly. Some go through
 * LazyHeader.setOpen, setExpanded or setVisible, or through TtsScreenLayout.setActive, and two
 * store null. Every variant returns unit.
 */
package app.settings2;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FlagSetter implements Function0 {
    public final int variant;
    public final MutableState state;

    public FlagSetter(MutableState state, int variant) {
        this.variant = variant;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MutableState state = this.state;
        // Several numbers share one effect. FALSE is written for 0, 2, 3, 6, 16, 17, 19, 20, 21
        // and 26. TRUE is written for 9, 10, 12, 13, 24 and 25.
        switch (this.variant) {
            case 0:
                state.setValue(Boolean.FALSE);
                break;
            case 1:
                // Open is set false by 1 and 18, and true only by 11.
                LazyHeader.setOpen(state, false);
                break;
            case 2:
                state.setValue(Boolean.FALSE);
                break;
            case 3:
                state.setValue(Boolean.FALSE);
                break;
            case 4:
                // Expanded is set false by 4 and 14, and true by 7.
                LazyHeader.setExpanded(state, false);
                break;
            case 5:
                // Visible is set false by 5 and 15, and true by 8.
                LazyHeader.setVisible(state, false);
                break;
            case 6:
                state.setValue(Boolean.FALSE);
                break;
            case 7:
                LazyHeader.setExpanded(state, true);
                break;
            case 8:
                LazyHeader.setVisible(state, true);
                break;
            case 9:
                state.setValue(Boolean.TRUE);
                break;
            case 10:
                state.setValue(Boolean.TRUE);
                break;
            case 11:
                LazyHeader.setOpen(state, true);
                break;
            case 12:
                state.setValue(Boolean.TRUE);
                break;
            case 13:
                state.setValue(Boolean.TRUE);
                break;
            case 14:
                LazyHeader.setExpanded(state, false);
                break;
            case 15:
                LazyHeader.setVisible(state, false);
                break;
            case 16:
                state.setValue(Boolean.FALSE);
                break;
            case 17:
                state.setValue(Boolean.FALSE);
                break;
            case 18:
                LazyHeader.setOpen(state, false);
                break;
            case 19:
                state.setValue(Boolean.FALSE);
                break;
            case 20:
                state.setValue(Boolean.FALSE);
                break;
            case 21:
                state.setValue(Boolean.FALSE);
                break;
            case 22:
                // Variants 22 and 23 clear the holder to null rather than writing a Boolean, so
                // its readers can see null.
                state.setValue(null);
                break;
            case 23:
                state.setValue(null);
                break;
            case 24:
                state.setValue(Boolean.TRUE);
                break;
            case 25:
                state.setValue(Boolean.TRUE);
                break;
            case 26:
                state.setValue(Boolean.FALSE);
                break;
            case 27:
                // 27 turns active on and 28 turns it off, through TtsScreenLayout rather than
                // LazyHeader.
                TtsScreenLayout.setActive(state, true);
                break;
            case 28:
                TtsScreenLayout.setActive(state, false);
                break;
            default:
                // Any variant above 28 or below 0 lands here and sets FALSE.
                state.setValue(Boolean.FALSE);
                break;
        }
        return unit;
    }
}
