/*
 * Composable lambda that shows one of two fixed string resources as plain text. Mode 0 picks one
 * resource and every other mode picks the other. option is only checked for null and never read,
 * and both branches skip, like the other lambdas here, when the low two change bits equal 2 and
 * the composer allows skipping.
 */
package app.ui2;

import com.dalvaro.andcode.R;
import app.settings.SettingOption;

import androidx.compose.ui.res.StringResources_androidKt;

import androidx.compose.runtime.Composer;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import app.ui.text.BasicText;

public final class ResourceTextContent implements Function2 {
   public final int mode;
   public final SettingOption option;

   public ResourceTextContent(SettingOption option, int mode) {
      this.mode = mode;
      this.option = option;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      switch (this.mode) {
         case 0: {
            Composer composer = (Composer)composerArg;
            if ((((Number)changedArg).intValue() & 3) == 2 && composer.getSkipping()) {
               composer.skipToGroupEnd();
            } else {
               this.option.getClass();
               // The string is looked up through stringResource with the current composer and passed
               // straight to BasicText.Text; only the resource id differs from the other branch.
               BasicText.Text(StringResources_androidKt.stringResource(R.string.setting_option_not_now, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
            }
            return Unit.INSTANCE;
         }
         // Every mode other than 0, not only 1, lands here.
         default: {
            Composer composer = (Composer)composerArg;
            if ((((Number)changedArg).intValue() & 3) == 2 && composer.getSkipping()) {
               composer.skipToGroupEnd();
            } else {
               this.option.getClass();
               BasicText.Text(StringResources_androidKt.stringResource(R.string.setting_option_enable, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
            }
            return Unit.INSTANCE;
         }
      }
   }
}
