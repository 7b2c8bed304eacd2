/*
 * Supplies the composable content for button labels, icon-plus-label rows, section headers, a
 * note, spacers and a card, all from one class whose integer variant chooses what gets drawn. A
 * caller passes a shared instance where a three-argument lambda is expected, and the composition
 * runtime calls invoke with the composer and a changed-flags number. invoke first checks whether
 * it may skip. Otherwise it dispatches on variant to one of the BasicText, IconText, Spacers,
 * SectionHeader or ContentCard calls, and always returns UnitResult.INSTANCE. The only
 * per-instance state is variant, so the companion instances can be reused from any number of call
 * sites.
 */
package app.adb.discovery

import actionicons.OutlinedButtonIcon
import androidx.compose.foundation.layout.a_2
import androidx.compose.foundation.layout.c_2
import com.google.crypto.tink.shaded.protobuf.q0_2
import common.UnitResult
import dimens.Dimens
import functions.BooleanLambda
import icons.AltOutlinedButtonIcon
import icons.TextButtonIcon
import layout.Spacers
import material.AppColors
import material.AppTypography
import material.BasicText
import material.ColorLocals
import material.IconText
import material.TypographyLocals
import runtime.Composer
import screens.ContentCard
import screens.SectionHeader
import style.TextAlignment
import symbols.ButtonIcon
import ui.Modifier

/** A [BooleanLambda] adapter so callers can pass `ButtonContent.Label` etc. */
class ButtonContent(@JvmField val variant: Int) : BooleanLambda {
  /**
   * The scope argument is never read; the result depends only on variant, the composer and the
   * changed flags.
   */
  override fun invoke(scope: Any?, composerArg: Any?, changedArg: Any?): Any? {
    val composer = composerArg as Composer
    // The casts require a Composer and a Number here; any other argument type throws
    // ClassCastException before anything is drawn.
    val changed = (changedArg as Number).toInt()
    // Nothing changed and the composer may skip: jump to the end of the group.
    if ((changed and 0x11) == 16 && composer.isSkipping()) {
      // Reached only when bit 0x10 of changed is set and bit 0x01 is clear. For example, changed =
      // 0x10 gives 0x10 and 0x11 = 16, so a skipping composer skips. changed = 0x11 gives 17, so
      // the body renders even while the composer is skipping.
      composer.skipToGroupEnd()
      // The skip path returns the same value as the render path, so callers cannot tell whether
      // anything was drawn.
      return UnitResult.INSTANCE
    }
    // Every value outside 0..28, negatives included, falls to the else branch, which the companion
    // reaches through variant 29.
    when (variant) {
      // Button, TextButton and OutlinedButton content (row scope)
      0 -> BasicText.show(
        q0_2.Y(2131756162, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      // Variants 1, 6, 8, 13, 15 and 20 make identical calls, so editing one case leaves the
      // others unchanged.
      1 -> BasicText.show(
        q0_2.Y(2131755251, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      2 -> BasicText.show(
        q0_2.Y(2131755656, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      3 -> BasicText.show(
        q0_2.Y(2131755667, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      4 -> BasicText.show(
        q0_2.Y(2131756233, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      5 -> {
        // The icon and its label sit side by side with no spacer, unlike variants 16 and 17.
        IconText.show(TextButtonIcon.imageVector(), q0_2.Y(2131755275, composer), null, 0L, composer, 0, 12)
        BasicText.show(
          q0_2.Y(2131755554, composer), null, 0L, 0L, null, null,
          null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
        )
      }
      6 -> BasicText.show(
        q0_2.Y(2131755251, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      // The accent colour is read from LocalAppColors each time this runs, so it follows whatever
      // AppColors the enclosing theme provides; the cast throws if that local holds another type.
      // Variant 14 repeats this pattern with a different text.
      7 -> BasicText.show(
        q0_2.Y(2131755554, composer), null,
        (composer.consume(ColorLocals.LocalAppColors) as AppColors).accent, 0L, null, null, null, 0L, null, null, 0L, 0,
        false, 0, 0, null, null, composer, 0, 0, 131066,
      )
      8 -> BasicText.show(
        q0_2.Y(2131755251, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      // Variants 9 and 10 make identical calls.
      9 -> BasicText.show(
        q0_2.Y(2131755104, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      10 -> BasicText.show(
        q0_2.Y(2131755104, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      11 -> BasicText.show(
        q0_2.Y(2131755101, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      12 -> BasicText.show(
        q0_2.Y(2131755106, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      13 -> BasicText.show(
        q0_2.Y(2131755251, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      14 -> BasicText.show(
        q0_2.Y(2131755555, composer), null,
        (composer.consume(ColorLocals.LocalAppColors) as AppColors).accent, 0L, null, null, null, 0L, null, null, 0L, 0,
        false, 0, 0, null, null, composer, 0, 0, 131066,
      )
      15 -> BasicText.show(
        q0_2.Y(2131755251, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      16 -> {
        // This icon gets a null description, while variant 17 passes one; both put a 4f spacer
        // between icon and label.
        IconText.show(ButtonIcon.imageVector(), null, null, 0L, composer, 48, 12)
        Spacers.spacer(composer, a_2.m(Modifier.base, 4f, 0.0f, 2))
        BasicText.show(
          q0_2.Y(2131755752, composer), null, 0L, 0L, null, null,
          null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
        )
      }
      17 -> {
        IconText.show(ButtonIcon.imageVector(), q0_2.Y(2131755313, composer), null, 0L, composer, 0, 12)
        Spacers.spacer(composer, a_2.m(Modifier.base, 4f, 0.0f, 2))
        BasicText.show(
          q0_2.Y(2131756148, composer), null, 0L, 0L, null, null,
          null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
        )
      }
      // Icon of 19 and a gap of 6, then a single-line label
      18 -> {
        val icon = OutlinedButtonIcon.imageVector()
        val description = q0_2.Y(2131755319, composer)
        val base = Modifier.base
        IconText.show(icon, description, c_2.n(base, 19f), 0L, composer, 384, 8)
        Spacers.spacer(composer, c_2.r(base, 6f))
        // Variants 18 and 19 differ only in icon and text, so argument changes for one usually
        // belong in the other too.
        BasicText.show(
          q0_2.Y(2131755122, composer), null, 0L, 0L, null, null,
          null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 0, 3072, 122878,
        )
      }
      19 -> {
        val icon = AltOutlinedButtonIcon.imageVector()
        val description = q0_2.Y(2131755296, composer)
        val base = Modifier.base
        IconText.show(icon, description, c_2.n(base, 19f), 0L, composer, 384, 8)
        Spacers.spacer(composer, c_2.r(base, 6f))
        BasicText.show(
          q0_2.Y(2131755596, composer), null, 0L, 0L, null, null,
          null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 0, 3072, 122878,
        )
      }
      20 -> BasicText.show(
        q0_2.Y(2131755251, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      // The colour comes from Palette.buttonText, not from LocalAppColors, so this label does not
      // change with the provided theme colours.
      21 -> BasicText.show(
        q0_2.Y(2131756494, composer), null, Palette.buttonText, 0L, null,
        null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 384, 0, 131066,
      )
      // Lazy list item content
      22 -> SectionHeader.show(q0_2.Y(2131755824, composer), composer, 0)
      23 -> {
        val text = q0_2.Y(2131755674, composer)
        // Both colour and text style are read from composition locals at call time, so the note
        // follows the enclosing theme; either cast throws if the local holds another type.
        val color = (composer.consume(ColorLocals.LocalAppColors) as AppColors).secondary
        val style = (composer.consume(TypographyLocals.LocalAppTypography) as AppTypography).body
        BasicText.show(
          text, a_2.m(c_2.d(Modifier.base, 1.0f), 0.0f, Dimens.itemVerticalPadding, 1),
          color, 0L, null, null, null, 0L, null, TextAlignment(3), 0L, 0,
          false, 0, 0, null, style, composer, 0, 0, 65016,
        )
      }
      // Variants 24 and 28 draw the same 72f spacer and draw no text.
      24 -> Spacers.spacer(composer, c_2.f(Modifier.base, 72f))
      25 -> BasicText.show(
        q0_2.Y(2131756483, composer), null, 0L, 0L, null, null,
        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
      )
      26 -> SectionHeader.show(q0_2.Y(2131756314, composer), composer, 0)
      // No text is drawn here; the card body comes entirely from DiscoveryItems.cardBody.
      27 -> ContentCard.show(null, DiscoveryItems.cardBody, composer, 48, 1)
      28 -> Spacers.spacer(composer, c_2.f(Modifier.base, 72f))
      else -> SectionHeader.show(q0_2.Y(2131755823, composer), composer, 0)
    }
    // Every variant that renders ends here, so invoke never returns anything but
    // UnitResult.INSTANCE.
    return UnitResult.INSTANCE
  }

  /**
   * Each field wraps a fixed variant from 0 to 29, and 29 is served by the else branch. The
   * constructor is public, so any other number also renders the else header.
   */
  companion object {
    @JvmField val Label = ButtonContent(0)
    @JvmField val OtherLabel = ButtonContent(1)
    @JvmField val HelpLabel = ButtonContent(2)
    @JvmField val AlternateLabel = ButtonContent(3)
    @JvmField val ButtonLabel = ButtonContent(4)
    @JvmField val IconWithText = ButtonContent(5)
    @JvmField val DismissLabel = ButtonContent(6)
    @JvmField val ColorLabel = ButtonContent(7)
    @JvmField val CompactTextButton = ButtonContent(8)
    @JvmField val OutlinedLabel = ButtonContent(9)
    @JvmField val SecondaryOutlinedLabel = ButtonContent(10)
    @JvmField val AlternateOutlinedLabel = ButtonContent(11)
    @JvmField val ExtraLabel = ButtonContent(12)
    @JvmField val Dismiss = ButtonContent(13)
    @JvmField val AccentLabel = ButtonContent(14)
    @JvmField val DismissAction = ButtonContent(15)
    @JvmField val IconWithLabel = ButtonContent(16)
    @JvmField val IconLabelIndent = ButtonContent(17)
    @JvmField val CompactWithIcon = ButtonContent(18)
    @JvmField val CompactWithOtherIcon = ButtonContent(19)
    @JvmField val DismissButtonText = ButtonContent(20)
    @JvmField val ColoredTextButtonLabel = ButtonContent(21)
    @JvmField val SectionHeaderText = ButtonContent(22)
    @JvmField val CenteredNote = ButtonContent(23)
    @JvmField val BottomSpace = ButtonContent(24)
    @JvmField val ActionButtonLabel = ButtonContent(25)
    @JvmField val ListSectionHeader = ButtonContent(26)
    @JvmField val ContentCardItem = ButtonContent(27)
    @JvmField val TrailingSpace = ButtonContent(28)
    @JvmField val LastSectionHeader = ButtonContent(29)
  }
}
