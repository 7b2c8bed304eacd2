/*
 * The account screen's fixed contents that ComposableKeys wraps, one shared instance each, chosen by
 * switchId: the top bar's title (0) and back icon (1), the sign-out (2), cancel (3) and Telegram
 * sign-in (4) button labels and the footer's site link label (any other id). Like
 * ResourceTextLambda, each skips when the composer allows it and always returns Unit.INSTANCE.
 */
package app.account.state;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.res.StringResources_androidKt;
import app.ui.common.AccountScreen;
import app.ui.text.BasicText;
import com.dalvaro.andcode.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CatalogRepository implements Function2 {
   public static final CatalogRepository FIRST = new CatalogRepository(0);
   public static final CatalogRepository SECOND = new CatalogRepository(1);
   public static final CatalogRepository THIRD = new CatalogRepository(2);
   public static final CatalogRepository FOURTH = new CatalogRepository(3);
   public static final CatalogRepository FIFTH = new CatalogRepository(4);
   public static final CatalogRepository SIXTH = new CatalogRepository(5);
   public final int switchId;

   public CatalogRepository(int switchId) {
      this.switchId = switchId;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer) composerArg;
      int changed = ((Number) changedArg).intValue();
      if ((changed & 3) == 2 && composer.getSkipping()) {
         composer.skipToGroupEnd();
         return Unit.INSTANCE;
      }
      int text;
      switch (this.switchId) {
         case 0: text = R.string.account_title; break;
         case 1:
            AccountScreen.AccountBackIcon(composer, 0);
            return Unit.INSTANCE;
         case 2: text = R.string.account_sign_out; break;
         case 3: text = R.string.account_cancel; break;
         case 4: text = R.string.account_telegram_sign_in; break;
         default: text = R.string.account_open_site; break;
      }
      BasicText.Text(StringResources_androidKt.stringResource(text, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
      return Unit.INSTANCE;
   }
}
