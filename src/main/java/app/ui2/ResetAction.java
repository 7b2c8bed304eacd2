/*
 * Navigation action with two modes that share one NavHostController and one MutableState. Mode 0
 * sets the state to false and navigates to the local runtime management route. Any other mode
 * clears the state with RemoteScreenKeys.setKey(state, null) and navigates to the route that
 * WakeWordNormalizer.normalize returns for an empty string.
 */
package app.ui2;

import app.runtime.actions.WakeWordNormalizer;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import androidx.navigation.NavHostController;

public final class ResetAction implements Function0 {
   public final int mode;
   public final NavHostController navController;
   public final MutableState state;

   /**
    * mode is stored as given; nothing limits it to 0 or 1.
    */
   public ResetAction(NavHostController navController, MutableState state, int mode) {
      this.mode = mode;
      this.navController = navController;
      this.state = state;
   }

   @Override
   public final Object invoke() {
      Unit unit = Unit.INSTANCE;
      NavHostController navController = this.navController;
      MutableState state = this.state;
      switch (this.mode) {
         case 0: {
            // The state is written before navigate is called, so the flag has already changed when
            // navigation starts.
            state.setValue(Boolean.FALSE);
            navController.navigate("local-runtime-management", new HandleEventContinuation(20));
            return unit;
         }
         // Every mode other than 0 takes this branch; here the state is cleared through
         // RemoteScreenKeys rather than written directly.
         default:
            RemoteScreenKeys.setKey(state, null);
            navController.navigate(WakeWordNormalizer.normalize(""), new HandleEventContinuation(10));
            return unit;
      }
   }
}
