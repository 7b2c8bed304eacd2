/*
 * Builds the app's root screen content. It is a two-argument function object holding twenty-one
 * captured values: navigation and host state, tabs, two coroutine scopes, the chat session model,
 * the application, the context, a URL, a PendingIdTracker and several mutable states. Each time it
 * is invoked with a composer and an int flag word, it builds an AppRootBody from those same
 * values. It hands that body, wrapped by a0.g_2.b, to G3_2.b with a modifier. Nothing is mutated
 * here; the states are only forwarded.
 */
package app.ui2;

import P.G3_2;
import P.e5;

import android.content.Context;

import app.chat.ChatSessionViewModel;

import com.dalvaro.andcode.AndCodeApplication;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class AppRootContent implements Function2 {

    public final P.Y1_2 navState;
    public final List tabs;
    public final CoroutineScope repository;
    public final ChatSessionViewModel dialogHost;
    public final F1.I_2 navigator;
    public final S.V0_2 pendingState;
    public final AndCodeApplication application;
    public final List entries;
    public final PendingIdTracker screenState;
    public final CoroutineScope scope;
    public final Context context;
    public final S.Y_2 selectedState;
    public final String url;
    public final S.V0_2 loadingState;
    public final S.V0_2 errorState;
    public final S.V0_2 enabledState;
    public final S.V0_2 contentState;
    public final S.Y_2 footerState;
    public final S.Y_2 headerState;
    public final e5 bindings;
    public final S.Y_2 prefsState;

    /**
     * Six parameters arrive as S.Y_2 or ArrayList but are stored in fields typed S.V0_2 or List.
     * invoke casts exactly those six back, so passing any other implementation would fail there
     * with ClassCastException.
     */
    public AppRootContent(P.Y1_2 navState, List tabs, CoroutineScope repository, ChatSessionViewModel dialogHost,
            F1.I_2 navigator, S.Y_2 pendingState, AndCodeApplication application, ArrayList entries,
            PendingIdTracker screenState, CoroutineScope scope, Context context, S.Y_2 selectedState, String url,
            S.Y_2 loadingState, S.Y_2 errorState, S.Y_2 enabledState, S.Y_2 contentState, S.Y_2 footerState,
            S.Y_2 headerState, e5 bindings, S.Y_2 prefsState) {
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
        S.q_2 composer = (S.q_2) obj;
        // When the flag word's low two bits equal 2 and composer.E() returns true, only U() is
        // called and nothing is built. Unit is returned either way.
        if ((((Number) obj2).intValue() & 3) == 2 && composer.E()) {
            composer.U();
        } else {
            e0.q_2 modifier = y.e_2.h(e0.n_2.b);
            S.Y_2 pendingState = (S.Y_2) this.pendingState;
            ArrayList entries = (ArrayList) this.entries;
            S.Y_2 loadingState = (S.Y_2) this.loadingState;
            S.Y_2 errorState = (S.Y_2) this.errorState;
            S.Y_2 enabledState = (S.Y_2) this.enabledState;
            S.Y_2 contentState = (S.Y_2) this.contentState;
            // AppRootBody takes the same twenty-one values in this constructor's order, so a field
            // added or reordered here must change in both.
            AppRootBody body = new AppRootBody(navState, tabs, repository, dialogHost, navigator, pendingState,
                    application, entries, screenState, scope, context, selectedState, url, loadingState, errorState,
                    enabledState, contentState, footerState, headerState, bindings, prefsState);
            // The body goes through a0.g_2.b with a fixed key before reaching G3_2.b with the
            // modifier. The remaining arguments are constants.
            G3_2.b(0.0F, 1572864, 0L, 0L, composer,
                    a0.g_2.b(1103580901, body, composer),
                    modifier, null, null);
        }
        return Unit.INSTANCE;
    }
}
