/*
 * Composable lambda that calls MapOperations.iconTextRow again with the icon, text, colour and
 * click action it captured. It forwards its own stored change and default flags rather than the
 * ones the composer passes in.
 */
package app.ui2;

import collections.MapOperations;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import androidx.compose.ui.graphics.vector.ImageVector;

public final class TextRow implements Function2 {
   public final ImageVector icon;
   public final String text;
   public final long color;
   public final Function0 onClick;
   /**
    * Change flags from the first call; the incoming changedArg is unboxed but not used, so these
    * stored flags, with bit 1 added, decide what iconTextRow receives.
    */
   public final int changed;
   public final int defaults;

   public TextRow(ImageVector icon, String text, long color, Function0 onClick, int changed, int defaults) {
      this.icon = icon;
      this.text = text;
      this.color = color;
      this.onClick = onClick;
      this.changed = changed;
      this.defaults = defaults;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      ((Integer)changedArg).intValue();
      // Recompose the row with the forced-recompose bit set
      int updatedChanged = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
      // defaults is passed unchanged from the constructor, next to the updated change flags.
      MapOperations.iconTextRow(this.icon, this.text, this.color, this.onClick, composer, updatedChanged, this.defaults);
      return Unit.INSTANCE;
   }
}
