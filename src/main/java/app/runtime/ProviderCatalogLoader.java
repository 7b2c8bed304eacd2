/*
 * Builds a provider catalog from the accounts in repository.store and exposes them all as models
 * of one provider with id antigravity. Each launch makes a fresh copy through create, and
 * invokeSuspend runs straight through without suspending. It returns the ProviderCatalog directly.
 * With no accounts it returns a one-model catalog keyed by the id default. Otherwise every account
 * becomes one model keyed by its id, and the first account becomes the default model. Either way
 * the provider is listed as connected.
 */
package app.runtime;

import com.dalvaro.andcode.core.api.OpenCodeModel;
import com.dalvaro.andcode.core.api.OpenCodeProvider;
import com.dalvaro.andcode.core.api.ProviderCatalog;

import kotlinx.coroutines.CoroutineScope;
import kotlin.collections.CollectionsKt;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProviderCatalogLoader extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * Source of the account list; every copy made by create shares it unchanged.
     */
    public final AntigravityBackend repository;

    public ProviderCatalogLoader(AntigravityBackend antigravityBackend, Continuation continuation) {
        super(2, continuation);
        this.repository = antigravityBackend;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ProviderCatalogLoader(repository, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The scope argument is only cast, never kept. Each invoke builds a new instance, so
        // repeated launches never share coroutine state.
        return ((ProviderCatalogLoader) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ProviderCatalog fallback;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if this was resumed with a failure, so a failed resume never yields a catalog.
        ResultKt.throwOnFailure(obj);

        List<ProviderModel> accounts = repository.store.loadAccounts();

        if (accounts.isEmpty()) {
            // Fallback: emit a minimal catalog with at least one model for Antigravity
            ProviderCatalog.Companion companion = ProviderCatalog.Companion;
            OpenCodeProvider.Companion companion2 = OpenCodeProvider.Companion;
            OpenCodeModel.Companion companion3 = OpenCodeModel.Companion;
            // The same id is both the model key and the default model, so defaultModels always
            // points at an entry that exists in modelsMap.
            String accountId = "default";
            OpenCodeModel fallbackModel = new OpenCodeModel(accountId, "antigravity", "Account default", MapsKt.emptyMap(), null);
            Map modelsMap = MapsKt.mapOf(new Pair(accountId, fallbackModel));
            List providers = CollectionsKt.listOf(new OpenCodeProvider("antigravity", "Antigravity", modelsMap));
            Map defaultModels = MapsKt.mapOf(new Pair("antigravity", accountId));
            List connected = CollectionsKt.listOf("antigravity");
            fallback = new ProviderCatalog(providers, defaultModels, connected);
        } else {
            // Build models map
            int mapCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(accounts, 10));
            // Floor of 16 buckets: for a short list, such as three accounts, the computed capacity
            // is below 16 and is raised to 16.
            if (mapCapacity < 16) {
                mapCapacity = 16;
            }
            // LinkedHashMap keeps account order. A repeated id overwrites the earlier model but
            // keeps its original position.
            LinkedHashMap modelsMap = new LinkedHashMap(mapCapacity);
            Iterator iterator = accounts.iterator();
            while (iterator.hasNext()) {
                ProviderModel account = (ProviderModel) iterator.next();
                String accountId = account.getId();
                OpenCodeModel.Companion companion3 = OpenCodeModel.Companion;
                String accountName = account.displayName;
                // An account without a display name is shown under its id; for example, id a1 with
                // a null name becomes model name a1.
                if (accountName == null) {
                    accountName = accountId;
                }
                modelsMap.put(accountId, new OpenCodeModel(accountId, "antigravity", accountName, MapsKt.emptyMap(), null));
            }
            ProviderCatalog.Companion companion = ProviderCatalog.Companion;
            List providers = CollectionsKt.listOf(new OpenCodeProvider("antigravity", "Antigravity", modelsMap));
            // Default model = first account
            String defaultAccountId = ((ProviderModel) CollectionsKt.first(accounts)).getId();
            Map defaultModels = MapsKt.mapOf(new Pair("antigravity", defaultAccountId));
            List connected = CollectionsKt.listOf("antigravity");
            fallback = new ProviderCatalog(providers, defaultModels, connected);
        }
        return fallback;
    }
}
