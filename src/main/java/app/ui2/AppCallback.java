/*
 * Click action for a setting. In mode 1 it switches the option on and saves the settings
 * repository. In mode 0 and in any other mode it only checks that option is not null and then
 * saves the repository unchanged.
 */
package app.ui2;

import app.settings.AppSettingsRepository;
import app.settings.SettingOption;

import com.dalvaro.andcode.AndCodeApplication;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class AppCallback implements Function0 {
   public final int mode;
   public final SettingOption option;
   public final AndCodeApplication application;

   /**
    * The two-argument form always uses mode 1, the branch that writes TRUE to the option.
    */
   public AppCallback(SettingOption option, AndCodeApplication application) {
      this.mode = 1;
      this.option = option;
      this.application = application;
   }

   public AppCallback(AndCodeApplication application, SettingOption option, int mode) {
      this.mode = mode;
      this.application = application;
      this.option = option;
   }

   @Override
   public final Object invoke() {
      switch (this.mode) {
         case 0: {
            AppSettingsRepository repository = this.application.settingsRepository();
            // getClass here only throws a NullPointerException when option is null; the option's
            // value is not used before saving.
            this.option.getClass();
            repository.save();
            return Unit.INSTANCE;
         }
         case 1: {
            // Save runs after update, so if update throws, the settings are not saved.
            AndCodeApplication application = this.application;
            // Enable the option, then persist the settings
            this.option.update.invoke(application.settingsRepository(), Boolean.TRUE);
            application.settingsRepository().save();
            return Unit.INSTANCE;
         }
         default: {
            AppSettingsRepository repository = this.application.settingsRepository();
            this.option.getClass();
            repository.save();
            return Unit.INSTANCE;
         }
      }
   }
}
