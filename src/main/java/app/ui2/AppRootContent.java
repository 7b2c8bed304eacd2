/*
 * Builds the app's root screen content. It is a two-argument function object holding twenty-one
 * captured values: navigation and host state, tabs, two coroutine scopes, the chat session model,
 * the application, the context, a URL, a PendingIdTracker and several mutable states. Each time it
 * is invoked with a composer and an int flag word, it builds an AppRootBody from those same
 * values. It hands that body, wrapped by rememberComposableLambda, to the drawer sheet
 * (AppDrawerSheet) with a fill-height modifier. Nothing is mutated
 * here; the states are only forwarded.
 */
package app.ui2;

import android.content.Context;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.DrawerState;
import androidx.compose.material3.SnackbarHostState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.navigation.NavHostController;

import app.chat.ChatSessionViewModel;

import com.dalvaro.andcode.AndCodeApplication;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class AppRootContent implements Function2 {

    public final DrawerState navState;
    public final List tabs;
    public final CoroutineScope repository;
    public final ChatSessionViewModel dialogHost;
    public final NavHostController navigator;
    public final State pendingState;
    public final AndCodeApplication application;
    public final List entries;
    public final PendingIdTracker screenState;
    public final CoroutineScope scope;
    public final Context context;
    public final MutableState selectedState;
    public final String url;
    public final State loadingState;
    public final State errorState;
    public final State enabledState;
    public final State contentState;
    public final MutableState footerState;
    public final MutableState headerState;
    public final SnackbarHostState bindings;
    public final MutableState prefsState;

    /**
     * Six parameters arrive as MutableState or ArrayList but are stored in fields typed State or List.
     * invoke casts exactly those six back, so passing any other implementation would fail there
     * with ClassCastException.
     */
    public AppRootContent(DrawerState navState, List tabs, CoroutineScope repository, ChatSessionViewModel dialogHost,
            NavHostController navigator, MutableState pendingState, AndCodeApplication application, ArrayList entries,
            PendingIdTracker screenState, CoroutineScope scope, Context context, MutableState selectedState, String url,
            MutableState loadingState, MutableState errorState, MutableState enabledState, MutableState contentState, MutableState footerState,
            MutableState headerState, SnackbarHostState bindings, MutableState prefsState) {
        this.navState = navState;
        this.tabs = tabs;
        this.repository = repository;
        this.dialogHost = dialogHost;
        this.navigator = navigator;
        this.pendingState = pendingState;
        this.application = application;
        this.entries = entries;
        this.screenState = screenState;
        this.scope = scope;
        this.context = context;
        this.selectedState = selectedState;
        this.url = url;
        this.loadingState = loadingState;
        this.errorState = errorState;
        this.enabledState = enabledState;
        this.contentState = contentState;
        this.footerState = footerState;
        this.headerState = headerState;
        this.bindings = bindings;
        this.prefsState = prefsState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // When the flag word's low two bits equal 2 and the composer is skipping, only
        // skipToGroupEnd() is called and nothing is built. Unit is returned either way.
        if ((((Number) obj2).intValue() & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            Modifier modifier = SizeKt.fillMaxHeight(Modifier.Companion, 1.0F);
            MutableState pendingState = (MutableState) this.pendingState;
            ArrayList entries = (ArrayList) this.entries;
            MutableState loadingState = (MutableState) this.loadingState;
            MutableState errorState = (MutableState) this.errorState;
            MutableState enabledState = (MutableState) this.enabledState;
            MutableState contentState = (MutableState) this.contentState;
            // AppRootBody takes the same twenty-one values in this constructor's order, so a field
            // added or reordered here must change in both.
            AppRootBody body = new AppRootBody(navState, tabs, repository, dialogHost, navigator, pendingState,
                    application, entries, screenState, scope, context, selectedState, url, loadingState, errorState,
                    enabledState, contentState, footerState, headerState, bindings, prefsState);
            // The body goes through rememberComposableLambda with a fixed key before reaching the
            // drawer sheet with the modifier.
            AppDrawerSheetKt.AppDrawerSheet(modifier,
                    (kotlin.jvm.functions.Function3) ComposableLambdaKt.rememberComposableLambda(1103580901, true, body, composer, 48),
                    composer, 0);
        }
        return Unit.INSTANCE;
    }
}
