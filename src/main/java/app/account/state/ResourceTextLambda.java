/*
 * Three shared instances each draw one fixed text with BasicText.Text, choosing the integer passed
 * to stringResource by switchId: ids 0 and 1 each have their own value, and any other id uses a third.
 * Each branch first checks whether it may skip instead of drawing, and every path returns
 * Unit.INSTANCE.
 */
package app.account.state;

import com.dalvaro.andcode.R;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.res.StringResources_androidKt;
import app.ui.text.BasicText;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ResourceTextLambda implements Function2 {
   public static final ResourceTextLambda FIRST = new ResourceTextLambda(0);
   public static final ResourceTextLambda SECOND = new ResourceTextLambda(1);
   public static final ResourceTextLambda THIRD = new ResourceTextLambda(2);
   public final int switchId;

   public ResourceTextLambda(int switchId) {
      this.switchId = switchId;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      int id = this.switchId;
      Composer composer = (Composer)composerArg;
      int changed = ((Number)changedArg).intValue();
      if (id != 0) {
         if (id != 1) {
            // Drawing is skipped only when the low two bits of changed equal 2 and the composer
            // reports skipping; for example, changed 6 gives 6 & 3 = 2 and may skip, while 3 or 0
            // always draws.
            if ((changed & 3) == 2 && composer.getSkipping()) {
               composer.skipToGroupEnd();
            } else {
               BasicText.Text(StringResources_androidKt.stringResource(R.string.account_totp_code, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
            }
         } else if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
         } else {
            BasicText.Text(StringResources_androidKt.stringResource(R.string.account_password, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
         }
      } else if ((changed & 3) == 2 && composer.getSkipping()) {
         composer.skipToGroupEnd();
      } else {
         BasicText.Text(StringResources_androidKt.stringResource(R.string.account_email, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
      }

      return Unit.INSTANCE;
   }
}
