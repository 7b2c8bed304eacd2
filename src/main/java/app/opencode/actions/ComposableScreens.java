/*
 * A set of small drawing callbacks, each picked by index and called with a Composer and an int
 * flag value. Each case first tests whether the flag's low two bits equal 2 and composer.E()
 * returns true; if both hold it calls composer.U() and draws nothing. Otherwise it draws one fixed
 * piece: an icon through IconText.draw or a text through BasicText.draw. The text or label comes
 * from q0_2.Y with a fixed number, and some pieces take colours from the AppColors found with
 * LocalAppColors.local. The seventeen static instances cover indexes 0 to 16 and are shared, so
 * ScreenKeys can wrap each one once.
 */
package app.opencode.actions;

import com.google.crypto.tink.shaded.protobuf.q0_2;

import account.AccountScreen;
import kotlin.jvm.functions.Function2;
import app.runtime.ButtonsKt;
import app.runtime.ColorsKt;
import app.runtime.IconsKt;
import app.runtime.MathClamp;
import lang.Unit;
import material.AppColors;
import material.BasicText;
import material.IconText;
import material.LocalAppColors;
import runtime.Composer;
import spacing.Spacing;
import ui.Modifier;

public final class ComposableScreens implements Function2 {
    /**
     * Set once in the constructor; 0 to 15 have their own case, and 16 or any other value draws
     * the default case.
     */
    public final int index;
    /**
     * Go by index, not by the field name: for example deleteConfirmDialog, index 3, draws only a
     * text, and switchRow, index 11, draws a toggle icon.
     */
    public static final ComposableScreens topBarLogo = new ComposableScreens(0);
    public static final ComposableScreens emptyState = new ComposableScreens(1);
    public static final ComposableScreens projectLabelRow = new ComposableScreens(2);
    public static final ComposableScreens deleteConfirmDialog = new ComposableScreens(3);
    public static final ComposableScreens shareSheet = new ComposableScreens(4);
    public static final ComposableScreens searchField = new ComposableScreens(5);
    public static final ComposableScreens sessionListItem = new ComposableScreens(6);
    public static final ComposableScreens footer = new ComposableScreens(7);
    public static final ComposableScreens errorBanner = new ComposableScreens(8);
    public static final ComposableScreens loadingIndicator = new ComposableScreens(9);
    public static final ComposableScreens sectionHeader = new ComposableScreens(10);
    public static final ComposableScreens switchRow = new ComposableScreens(11);
    public static final ComposableScreens noticeCard = new ComposableScreens(12);
    public static final ComposableScreens dividerLine = new ComposableScreens(13);
    public static final ComposableScreens iconButtonRow = new ComposableScreens(14);
    public static final ComposableScreens actionChip = new ComposableScreens(15);
    public static final ComposableScreens placeholderText = new ComposableScreens(16);

    public ComposableScreens(int index) {
        this.index = index;
    }

	@Override
	public final Object invoke(Object obj, Object obj2) {
        switch (this.index) {
            case 0:
                Composer composer = (Composer) obj;
                // The flag's low two bits are tested: 6 gives 6 & 3 = 2, so composer.E() is asked,
                // while 3 or 0 give values other than 2 and always draw.
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer.E()) {
                        composer.U();
                        return Unit.INSTANCE;
                    }
                }
                // An icon together with a q0_2.Y value as its second argument; the unused third
                // and fourth arguments stay null and 0L.
                IconText.draw(IconsKt.logo(), q0_2.Y(2131755251, composer), null, 0L, composer, 0, 12);
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer2.E()) {
                        composer2.U();
                        return Unit.INSTANCE;
                    }
                }
                // A text only. Every argument after the first is left null, 0, 0L or false, and
                // the trailing numbers match cases 3, 7 and 15.
                BasicText.draw(q0_2.Y(2131755198, composer2), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer2, 0, 0, 131070);
                return Unit.INSTANCE;
            case 2:
                Composer composer3 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer3.E()) {
                        composer3.U();
                        return Unit.INSTANCE;
                    }
                }
                // Unlike the other icon cases, this one passes a modifier, Modifier.b run through
                // a_2.k with Spacing.iconPadding and then c_2.n with 32, plus the primary colour;
                // the numbers after the composer are 432 and 0.
                IconText.draw(MathClamp.projectIcon(), null, androidx.compose.foundation.layout.c_2.n(androidx.compose.foundation.layout.a_2.k(Modifier.b, Spacing.iconPadding), 32), ((AppColors) composer3.k(LocalAppColors.local)).primary, composer3, 432, 0);
                return Unit.INSTANCE;
            case 3:
                Composer composer4 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer4.E()) {
                        composer4.U();
                        return Unit.INSTANCE;
                    }
                }
                BasicText.draw(q0_2.Y(2131755208, composer4), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer4, 0, 0, 131070);
                return Unit.INSTANCE;
            case 4:
                Composer composer5 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer5.E()) {
                        composer5.U();
                        return Unit.INSTANCE;
                    }
                }
                // No second argument, so the number after the composer is 48 instead of the 0 used
                // where one is given.
                IconText.draw(ButtonsKt.shareIcon(), null, null, 0L, composer5, 48, 12);
                return Unit.INSTANCE;
            case 5:
                Composer composer6 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer6.E()) {
                        composer6.U();
                        return Unit.INSTANCE;
                    }
                }
                // Same shape as case 0 but with the search icon and a different number passed to
                // q0_2.Y.
                IconText.draw(ColorsKt.searchIcon(), q0_2.Y(2131755619, composer6), null, 0L, composer6, 0, 12);
                return Unit.INSTANCE;
            case 6:
                Composer composer7 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer7.E()) {
                        composer7.U();
                        return Unit.INSTANCE;
                    }
                }
                // Draws exactly what case 14 draws: the same icon and the same q0_2.Y number.
                IconText.draw(ColorsKt.closeIcon(), q0_2.Y(2131755204, composer7), null, 0L, composer7, 0, 12);
                return Unit.INSTANCE;
            case 7:
                Composer composer8 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer8.E()) {
                        composer8.U();
                        return Unit.INSTANCE;
                    }
                }
                // Uses the same q0_2.Y number as the icon in case 12.
                BasicText.draw(q0_2.Y(2131755206, composer8), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer8, 0, 0, 131070);
                return Unit.INSTANCE;
            case 8:
                Composer composer9 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer9.E()) {
                        composer9.U();
                        return Unit.INSTANCE;
                    }
                }
                // Same shape as case 0, with the error icon from AccountScreen.
                IconText.draw(AccountScreen.errorIcon(), q0_2.Y(2131755939, composer9), null, 0L, composer9, 0, 12);
                return Unit.INSTANCE;
            case 9:
                Composer composer10 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer10.E()) {
                        composer10.U();
                        return Unit.INSTANCE;
                    }
                }
                // The progress icon with no second argument, matching case 4's numbers.
                IconText.draw(MathClamp.progressIcon(), null, null, 0L, composer10, 48, 12);
                return Unit.INSTANCE;
            case 10:
                Composer composer11 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer11.E()) {
                        composer11.U();
                        return Unit.INSTANCE;
                    }
                }
                // The only text that sets a colour, textSecondary; its last number is 131066 where
                // the plain text cases use 131070, so the two change together.
                BasicText.draw(q0_2.Y(2131755200, composer11), null, ((AppColors) composer11.k(LocalAppColors.local)).textSecondary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer11, 0, 0, 131066);
                return Unit.INSTANCE;
            case 11:
                Composer composer12 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer12.E()) {
                        composer12.U();
                        return Unit.INSTANCE;
                    }
                }
                // The toggle icon in textSecondary with no second argument; the last number is 4
                // here instead of 12.
                IconText.draw(ButtonsKt.toggleIcon(), null, null, ((AppColors) composer12.k(LocalAppColors.local)).textSecondary, composer12, 48, 4);
                return Unit.INSTANCE;
            case 12:
                Composer composer13 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer13.E()) {
                        composer13.U();
                        return Unit.INSTANCE;
                    }
                }
                // The same progress icon as case 9, but with a q0_2.Y value and the 0 and 12
                // numbers.
                IconText.draw(MathClamp.progressIcon(), q0_2.Y(2131755206, composer13), null, 0L, composer13, 0, 12);
                return Unit.INSTANCE;
            case 13:
                Composer composer14 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer14.E()) {
                        composer14.U();
                        return Unit.INSTANCE;
                    }
                }
                // Toggle icon with the same q0_2.Y number that case 10 uses for its text.
                IconText.draw(ButtonsKt.toggleIcon(), q0_2.Y(2131755200, composer14), null, 0L, composer14, 0, 12);
                return Unit.INSTANCE;
            case 14:
                Composer composer15 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer15.E()) {
                        composer15.U();
                        return Unit.INSTANCE;
                    }
                }
                IconText.draw(ColorsKt.closeIcon(), q0_2.Y(2131755204, composer15), null, 0L, composer15, 0, 12);
                return Unit.INSTANCE;
            case 15:
                Composer composer16 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer16.E()) {
                        composer16.U();
                        return Unit.INSTANCE;
                    }
                }
                // Plain text like cases 1, 3 and 7, with its own q0_2.Y number.
                BasicText.draw(q0_2.Y(2131755196, composer16), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer16, 0, 0, 131070);
                return Unit.INSTANCE;
            // Reached by index 16 and by any index above 16 or below 0: a bare toggle icon with
            // the same numbers as case 4.
            default:
                Composer composer17 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2) {
                    if (composer17.E()) {
                        composer17.U();
                        return Unit.INSTANCE;
                    }
                }
                IconText.draw(ButtonsKt.toggleIcon(), null, null, 0L, composer17, 48, 12);
                return Unit.INSTANCE;
        }
    }
}
